/*
 * Drives three flows under Robolectric. A file shared into ShareImportActivity is copied into a
 * folder of the phone library. Music that ProfileActivity finds through the media index is
 * imported into the library. FormActivity's view tree is checked for its control kinds and
 * attributes. shared() writes a file to the cache and offers it through the app's FileProvider,
 * share() hands that URI to the activity, and chooseFolder() answers the folder dialog that
 * follows. Results are read from toasts, from the folder on disk and from TrackListActivity's
 * phone source, and each step waits with awaitTrue while the main looper runs.
 */
package com.velritra.native421

import android.app.AlertDialog
import android.app.AppOpsManager
import android.content.ContentProvider
import android.content.ContentValues
import android.database.MatrixCursor
import android.os.Environment
import android.provider.MediaStore
import android.provider.Settings
import android.graphics.Typeface
import android.view.Gravity
import android.content.Intent
import android.net.Uri
import android.widget.CheckBox
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.RadioButton
import android.widget.SeekBar
import android.widget.TextView
import androidx.core.content.FileProvider
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** FileProvider keeps each authority's roots in a static map, while every test has its own data directory. */
fun forgetFileProviderRoots() = (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()

/** Files shared into the app (ShareImportActivity), music found on the phone (profile), and the form screen (FormActivity). */
@RunWith(RobolectricTestRunner::class)
@Config(application = PianoApplication::class)
class ShareImportTest {
    private val app = RuntimeEnvironment.getApplication() as PianoApplication

    /** A file in the app's shared cache, offered as content:// through the app's FileProvider. */
    private fun shared(name: String, bytes: ByteArray): Uri {
        // Called on every share so the FileProvider roots are rebuilt from the current test's
        // cache directory before the provider is created again.
        forgetFileProviderRoots()
        // Creates the provider from the manifest entry for this authority. GET_META_DATA is needed
        // so the provider info carries its paths meta-data, and the !! throws if no provider is
        // declared under this authority.
        Robolectric.buildContentProvider(FileProvider::class.java)
            .create(app.packageManager.resolveContentProvider("com.velritra.native421.scorefiles", android.content.pm.PackageManager.GET_META_DATA)!!)
        // The scores subdirectory is created first, and writeBytes replaces any earlier file of
        // the same name.
        val file = File(app.cacheDir, "scores/$name").apply { parentFile!!.mkdirs(); writeBytes(bytes) }
        // getUriForFile throws IllegalArgumentException when the file lies outside the provider's
        // configured roots.
        return FileProvider.getUriForFile(app, "com.velritra.native421.scorefiles", file)
    }

    /** One file shared by ACTION_SEND (this host adds no clip data; with clip data the hidden share-code check takes every share). */
    private fun share(uri: Uri): ShareImportActivity {
        // The MIME type is audio/midi even for the text file shared later, so its failure comes
        // from the file's content, not from the intent.
        val intent = Intent(app, ShareImportActivity::class.java).setAction(Intent.ACTION_SEND)
            .setType("audio/midi").putExtra(Intent.EXTRA_STREAM, uri)
        // setup() runs the create, start and resume steps. The activity is returned so callers can
        // wait for it to finish.
        return Robolectric.buildActivity(ShareImportActivity::class.java, intent).setup().get()
    }

    // Idles the looper so the folder dialog is showing, then clicks the item at the index the
    // caller computes from PhoneLibraryScanner.directories(). The items follow that list with one
    // extra entry after it, so it.size picks the new-folder entry and 0 picks the first directory.
    private fun chooseFolder(which: (List<File>) -> Int) {
        org.robolectric.shadows.ShadowLooper.idleMainLooper()
        shadowOf(ShadowDialog.getLatestDialog() as AlertDialog).clickOnItem(which(PhoneLibraryScanner.directories()))
    }

    @Test
    fun sharedMidiFilesLandInANewFolderAndTheSameFileAgainIsSkipped() {
        // Fourteen bytes starting with the MThd tag. The same bytes are reused for every MIDI
        // file, so the second Prelude.mid matches the first in both name and content.
        val midi = "MThd".toByteArray() + byteArrayOf(0, 0, 0, 6, 0, 0, 0, 1, 0, 96)
        val first = share(shared("Prelude.mid", midi))
        chooseFolder { it.size }   // "+ New folder"
        // Choosing the new-folder entry opens a name prompt whose view is a single EditText.
        val prompt = ShadowDialog.getLatestDialog() as AlertDialog
        (shadowOf(prompt).view as EditText).setText("Shared")
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // The summary toast is read only after the activity finishes, since the finish marks the
        // end of the import.
        awaitTrue { first.isFinishing }
        assertEquals("Import done: 1 copied, 0 skipped, 0 failed", ShadowToast.getTextOfLatestToast())
        val folder = File(PhoneLibraryScanner.libraryRoot(), "Shared")
        // Opens a fresh track list, switches it to the phone source and idles so the list reloads,
        // then returns the names sorted so listing order does not matter.
        fun phoneTracks() = Robolectric.buildActivity(TrackListActivity::class.java).setup().get()
            .apply { findViewById<android.view.View>(R.id.library_source_phone).performClick(); org.robolectric.shadows.ShadowLooper.idleMainLooper() }.visibleItems.map { it.name }.sorted()
        assertEquals(listOf("Prelude.mid"), phoneTracks())

        // Each pass shares one file into the existing Shared folder. A new MIDI file is copied,
        // Prelude.mid with the same name and bytes is skipped, and the text file fails.
        for ((name, result) in listOf("Gavotte.mid" to "1 copied, 0 skipped, 0 failed", "Prelude.mid" to "0 copied, 1 skipped, 0 failed",
                                      "notes.txt" to "0 copied, 0 skipped, 1 failed")) {
            val next = share(shared(name, if (name == "notes.txt") "text".toByteArray() else midi))
            // indexOfFirst gives -1 if Shared were missing, and the click would then fail instead
            // of creating a folder.
            chooseFolder { dirs -> dirs.indexOfFirst { it.name == "Shared" } }
            awaitTrue { next.isFinishing }
            assertEquals("Import done: $result", ShadowToast.getTextOfLatestToast())
        }
        // The failed text file leaves nothing behind, so the folder holds only the two MIDI files.
        assertEquals(listOf("Gavotte.mid", "Prelude.mid"), folder.list()!!.sorted())
        assertEquals(listOf("Gavotte.mid", "Prelude.mid"), phoneTracks())

        // A new folder under a name that exists is refused.
        share(shared("Minuet.mid", midi))
        chooseFolder { it.size }
        val again = ShadowDialog.getLatestDialog() as AlertDialog
        (shadowOf(again).view as EditText).setText("Shared")
        again.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // There is no finish to wait on here; the refusal shows only as this toast.
        awaitTrue { ShadowToast.getTextOfLatestToast() == "A folder with this name already exists" }
    }

    /** Android's media index, which this host lacks: every music file on the shared storage, the library's included. */
    class MediaIndex : ContentProvider() {
        override fun onCreate() = true
        /**
         * Ignores the URI, projection, selection and order. Every query walks the whole external
         * storage tree and returns one row of path and display name for each .mid file.
         */
        override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, order: String?) =
            MatrixCursor(arrayOf(MediaStore.Audio.Media.DATA, MediaStore.Audio.Media.DISPLAY_NAME)).apply {
                Environment.getExternalStorageDirectory().walk().filter { it.extension == "mid" }.forEach { addRow(arrayOf(it.path, it.name)) }
            }
        override fun getType(uri: Uri) = null
        override fun insert(uri: Uri, values: ContentValues?) = null
        override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0
    }

    @Test
    fun musicFoundOnThePhoneIsImportedOnceAfterTheAllFilesStep() {
        // Set before ProfileActivity is built, under the key as stored.
        app.state.prefs.edit().putBoolean("APP注册完成", true).commit()
        // Queries to the media store authority now reach MediaIndex.
        Robolectric.setupContentProvider(MediaIndex::class.java, MediaStore.AUTHORITY)
        org.robolectric.shadows.ShadowEnvironment.addExternalDir("storage")
        // Sets the all-files app-op for the app's own uid and package name.
        fun allFiles(mode: Int) = shadowOf(app.getSystemService(AppOpsManager::class.java))
            .setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, app.applicationInfo.uid, app.packageName, mode)
        // Gives the app's uid its package name, matching the uid and package pair that allFiles
        // sets the app-op for.
        shadowOf(app.packageManager).setPackagesForUid(app.applicationInfo.uid, app.packageName)
        // Without all-files access the probe opens the system's all-files settings page instead of
        // scanning.
        allFiles(AppOpsManager.MODE_ERRORED)
        val profile = Robolectric.buildActivity(ProfileActivity::class.java).setup().get()
        val probe = profile.findViewById<android.widget.Button>(R.id.profile_music_probe)
        // Clears earlier launches so the next started activity is the one the click caused.
        shadowOf(app).clearNextStartedActivities()
        probe.performClick()
        assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, shadowOf(app).nextStartedActivity.action)

        allFiles(AppOpsManager.MODE_ALLOWED)
        probe.performClick()
        // Access is granted but no .mid file exists yet, so the scan finds nothing.
        awaitTrue { ShadowToast.getTextOfLatestToast() == "No music files found" }

        // Only the four-byte tag is written, and the import still takes the file.
        File(Environment.getExternalStorageDirectory(), "Music/Etude.mid").apply { parentFile!!.mkdirs(); writeBytes("MThd".toByteArray()) }
        // The same file is imported twice: the first round copies it into the library root and the
        // second skips it.
        for (result in listOf("1 copied, 0 skipped", "0 copied, 1 skipped")) {
            probe.performClick()
            // Waits for both the found dialog and the probe button being enabled again, which
            // together mark the end of the scan.
            awaitTrue { ShadowDialog.getLatestDialog()?.isShowing == true && probe.isEnabled }
            val found = ShadowDialog.getLatestDialog() as AlertDialog
            assertEquals("Found 1 music file(s). Import them into the phone library?", shadowOf(found).message.toString())
            found.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
            chooseFolder { 0 }   // the library itself
            awaitTrue { ShadowToast.getTextOfLatestToast() == "Import done: $result, 0 failed" }
            // Forgets the shown dialogs so the next round reads its own dialog and not this one.
            ShadowDialog.reset()
        }
        // After the import the player type is Phone/Pad and the copied path is among the phone
        // library paths.
        assertEquals("Phone/Pad", app.state.playerType)
        assertTrue(app.state.phoneLibraryPaths.any { it.endsWith("VELRITRA/Library/Etude.mid") })
    }

    @Test
    fun theFormScreenShowsOneControlOfEachKind() {
        val activity = Robolectric.buildActivity(FormActivity::class.java).setup().get()
        // The content view's first child is a FrameLayout, and that layout's first child is the
        // canvas holding the controls.
        val canvas = (activity.findViewById<FrameLayout>(android.R.id.content).getChildAt(0) as FrameLayout).getChildAt(0) as FrameLayout
        // Exact classes are compared, so a Button does not count as a TextView; each listed kind
        // needs a control of exactly that class.
        val kinds = (0 until canvas.childCount).map { canvas.getChildAt(it).javaClass }
        listOf(android.widget.Button::class.java, CheckBox::class.java, RadioButton::class.java, TextView::class.java, EditText::class.java,
            ImageView::class.java, ListView::class.java, ProgressBar::class.java, SeekBar::class.java, FrameLayout::class.java)
            .forEach { assertTrue("$it", it in kinds) }
        // Controls are found by their tags as given. The label of the control with this tag is
        // expected to read OK.
        assertEquals("OK", (canvas.findViewWithTag<TextView>("确定")).text.toString())
        // The attributes as the asset writes them.
        assertTrue(canvas.findViewWithTag<CheckBox>("开关1").isChecked)
        assertEquals(50, canvas.findViewWithTag<SeekBar>("滑块").progress)
        val title = canvas.findViewWithTag<TextView>("标题")
        assertEquals(listOf(20f, Typeface.BOLD, Gravity.CENTER), listOf(title.textSize, title.typeface.style, title.gravity))
    }
}
