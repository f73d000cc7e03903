/*
 * Drives the score studio, the draft store and the draft library under Robolectric, with the test
 * standing in for the engraving web page. scoreMidi builds the MIDI bytes the studio opens, and
 * studio launches the activity on a cached copy. renderedStudio takes it through page load,
 * calibration and engrave, which answers each evaluated script until finishScore and reports the
 * render with the token of beginScore. The e-mail export feeds the PDF back through the bridge's
 * start, chunk and complete calls. Dialogs are answered through confirm, which idles the main
 * looper after each button.
 */
package com.velritra.native421

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.util.Base64
import android.view.View
import android.webkit.WebView
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import stubs.StandInFiles
import stubs.StandIns

/**
 * A two-hand MIDI (format 0, 96 ticks a quarter, 120 bpm): each quarter a melody key over a bass key.
 * With no keys it is a file without notes. src/test/web/check-engraver.sh engraves TUNE's MusicXML in Chromium.
 */
fun scoreMidi(melody: IntArray, bass: IntArray): ByteArray {
    // Track events in order; the first is the tempo meta event (FF 51, three data bytes) that
    // gives the 120 bpm of the doc comment.
    val events = ByteArrayOutputStream()
    events.write(byteArrayOf(0, 0xFF.toByte(), 0x51, 3, 0x07, 0xA1.toByte(), 0x20))
    // Each index also reads bass, so bass must be at least as long as melody, or bass[i] throws.
    // For example, one melody key 73 over bass 48 gives one quarter holding two notes.
    for (i in melody.indices) {
        // Delta 0 for both note-ons, so melody (velocity 80) and bass (velocity 64) start
        // together; each event repeats its 0x90 status byte instead of using running status.
        events.write(byteArrayOf(0, 0x90.toByte(), melody[i].toByte(), 80, 0, 0x90.toByte(), bass[i].toByte(), 64))
        // Delta 0x60 is 96 ticks, one quarter at this file's division, before the melody's
        // note-off. The bass note-off follows at delta 0, so each pair ends together and the next
        // pair starts at once.
        events.write(byteArrayOf(0x60, 0x80.toByte(), melody[i].toByte(), 0, 0, 0x80.toByte(), bass[i].toByte(), 0))
    }
    // End-of-track meta event; with empty arrays the track holds only this and the tempo event,
    // which is the file without notes.
    events.write(byteArrayOf(0, 0xFF.toByte(), 0x2F, 0))
    val track = events.toByteArray()
    // Header chunk: length 6, format 0, one track, 96 ticks a quarter. The track length field
    // carries only its low two bytes, so the track must stay under 65536 bytes; each quarter adds
    // 16 event bytes.
    return "MThd".toByteArray() + byteArrayOf(0, 0, 0, 6, 0, 0, 0, 1, 0, 96) + "MTrk".toByteArray() +
        byteArrayOf(0, 0, (track.size shr 8).toByte(), track.size.toByte()) + track
}

/**
 * Eight quarters of melody over bass make 16 notes, which at four quarters a measure is the "2
 * measures · 16 notes" the studio tests wait for.
 */
val TUNE = scoreMidi(intArrayOf(72, 74, 76, 77, 79, 77, 76, 72), intArrayOf(48, 55, 52, 55, 53, 55, 48, 48))

/** The score studio and the draft library, with the test playing the engraving page's part. */
@RunWith(RobolectricTestRunner::class)
@Config(application = PianoApplication::class)
class ScoreStudioTest {
    private val app = RuntimeEnvironment.getApplication() as PianoApplication
    // A PDF header line followed by 1500 filler bytes, 1509 in all; the emailed, shared and saved
    // bytes are compared against it exactly.
    private val pdf = "%PDF-1.4\n".toByteArray() + ByteArray(1500) { 'x'.code.toByte() }

    @Before
    fun resetPrefs() {
        // Runs before each test, so no preference stored by an earlier test reaches this one.
        app.state.prefs.edit().clear().commit()
        forgetFileProviderRoots()
    }

    // Writes the MIDI to tune.mid in the cache and starts the studio on its path with the title
    // "Little Tune", which later names the PDF; each call overwrites the same file.
    private fun studio(midi: ByteArray): PianoScoreStudioActivity {
        val file = File(app.cacheDir, "tune.mid").apply { writeBytes(midi) }
        val intent = Intent(app, PianoScoreStudioActivity::class.java)
            .putExtra(PianoScoreStudioActivity.EXTRA_MIDI_PATH, file.path)
            .putExtra(PianoScoreStudioActivity.EXTRA_TITLE, "Little Tune")
        // setup() takes the activity through create, start and resume before it is returned.
        return Robolectric.buildActivity(PianoScoreStudioActivity::class.java, intent).setup().get()
    }

    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()
    private val Activity.web get() = findViewById<WebView>(R.id.score_studio_web)
    // The bridge object the studio registered on its WebView under this name; calls on it play the
    // page's replies to the activity.
    private val Activity.bridge get() = shadowOf(web).getJavascriptInterface("VelriTraScoreBridge") as PianoScoreStudioActivity.ScoreBridge

    /** As the page: takes clearScore/beginScore and the chunks up to finishScore, reports the render; returns the MusicXML. */
    private fun Activity.engrave(): String {
        val page = shadowOf(web)
        // The render number from the latest beginScore(n) call; it must be present, or the !!
        // throws.
        val token = Regex("beginScore\\((\\d+)\\)").find(page.lastEvaluatedJavascript)!!.groupValues[1].toInt()
        val chunks = StringBuilder()
        // Each answered callback lets the activity evaluate its next script, so the loop walks
        // through every appendScoreChunk until a script mentions finishScore, which must arrive
        // for the loop to end.
        while ("finishScore" !in page.lastEvaluatedJavascript) {
            // Only scripts of the form appendScoreChunk('...') add text, and the chunks are joined
            // in arrival order.
            Regex("appendScoreChunk\\('(.*)'\\)").find(page.lastEvaluatedJavascript)?.let { chunks.append(it.groupValues[1]) }
            // Answers the evaluation as the page would, with the string "null".
            page.lastEvaluatedJavascriptCallback.onReceiveValue("null")
        }
        // Reports the render back with the same token that beginScore carried.
        bridge.onRendered(800, 1131, 1, token)
        // The joined chunks are Base64 of the MusicXML, decoded here with the default flags.
        return String(Base64.decode(chunks.toString(), Base64.DEFAULT))
    }

    /** The tune opened from its MIDI file, the page loaded, calibrated and engraved. */
    private fun renderedStudio(): PianoScoreStudioActivity {
        val activity = studio(TUNE)
        // The metadata line appears once the MIDI has become a score; TUNE gives 2 measures and 16
        // notes.
        awaitTrue { activity.text(R.id.score_studio_meta) == "2 measures · 16 notes" }
        // Acts as the WebView finishing the engraver page loaded from the app's assets.
        shadowOf(activity.web).webViewClient.onPageFinished(activity.web, "file:///android_asset/verovio/index.html")
        // Calibration leads to the engrave scripts that engrave() then answers.
        activity.findViewById<View>(R.id.score_studio_calibrate).performClick()
        assertTrue("<score-partwise" in activity.engrave())
        // After the reported render the export buttons are visible.
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.score_studio_actions).visibility)
        return activity
    }

    /** A dialog's buttons answer through the main looper. */
    private fun confirm(dialog: AlertDialog = ShadowAlertDialog.getLatestAlertDialog()) {
        // Clicks the positive button, then runs the main looper so the answer the button posts
        // takes effect before the test goes on.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        ShadowLooper.idleMainLooper()
    }

    private fun typeEmail(address: String) {
        // The latest dialog is the e-mail prompt; its view is an EditText that takes the address.
        val prompt = ShadowAlertDialog.getLatestAlertDialog()
        (shadowOf(prompt).view as EditText).setText(address)
        confirm(prompt)
    }

    @Test
    fun aMidiBecomesADraftThatIsCalibratedEngravedEmailedSharedAndSaved() {
        // A rendered studio has already stored one draft; its counts match TUNE and its refined
        // copy is marked calibrated.
        val activity = renderedStudio()
        val draft = PianoScoreDraftStore.list(app).single()
        assertEquals(2 to 16, draft.measureCount to draft.noteCount)
        assertEquals("calibrated", PianoScoreDraftStore.findRefined(app, draft.id)!!.status)

        StandIns.start("PAD000000000001").use { standIns ->
            activity.findViewById<View>(R.id.score_studio_email).performClick()
            typeEmail("pianist@example.com")
            // After the address prompt a second dialog appears; confirming it starts the PDF
            // export.
            confirm()
            // The studio asks the page for the PDF. The three bridge calls below answer as the
            // page would: the size first, then the whole PDF as one Base64 chunk, then completion.
            awaitTrue { shadowOf(activity.web).lastEvaluatedJavascript == "window.generateScorePdf();" }
            activity.bridge.onPdfStart(pdf.size)
            activity.bridge.onPdfChunk(Base64.encodeToString(pdf, Base64.NO_WRAP))
            activity.bridge.onPdfComplete()
            awaitTrue { ShadowToast.getTextOfLatestToast() == "Score sent to pianist@example.com" }
            val email = standIns.cloud.emails.single()
            assertEquals("pianist@example.com" to "Little Tune.pdf", email.recipient to email.fileName)
            assertArrayEquals(pdf, email.pdf)
            // The address is also stored on the single user record.
            assertEquals("pianist@example.com", standIns.cloud.users.values.single().email)
        }

        // No bridge calls follow this share tap in this test; the bytes checked below are still
        // the PDF given for the e-mail.
        activity.findViewById<View>(R.id.score_studio_wechat).performClick()
        awaitTrue { shadowOf(activity).peekNextStartedActivityForResult() != null }
        // The started intent is a chooser that wraps the share intent in EXTRA_INTENT; the file
        // goes out as a content Uri of the app's own provider.
        val share = shadowOf(activity).nextStartedActivityForResult.intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        val shared = share.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertEquals("${app.packageName}.scorefiles", shared.authority)
        // The PDF is also kept under the cache's scores folder, named after the title.
        assertArrayEquals(pdf, File(app.cacheDir, "scores/Little Tune.pdf").readBytes())

        activity.findViewById<View>(R.id.score_studio_save).performClick()
        awaitTrue { shadowOf(activity).peekNextStartedActivityForResult() != null }
        val picker = shadowOf(activity).nextStartedActivityForResult.intent
        // Saving asks the system picker to create a document, with the title as the suggested
        // name.
        assertEquals(Intent.ACTION_CREATE_DOCUMENT to "Little Tune.pdf", picker.action to picker.getStringExtra(Intent.EXTRA_TITLE))
        val saved = File(app.filesDir, "saved.pdf")
        // Plays the picker's answer, a file Uri to write to; the PDF then appears in that file.
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, Intent().setData(Uri.fromFile(saved)))
        assertArrayEquals(pdf, saved.readBytes())
    }

    @Test
    fun aSecondExportWhileTheFirstRunsIsRefusedAndTheFirstFinishes() {
        val activity = renderedStudio()
        activity.findViewById<View>(R.id.score_studio_wechat).performClick()
        // The share export is now waiting on the page for its PDF.
        awaitTrue { shadowOf(activity.web).lastEvaluatedJavascript == "window.generateScorePdf();" }
        activity.findViewById<View>(R.id.score_studio_save).performClick()
        // While that export runs, a save tap only shows the "generating" toast.
        assertEquals(activity.getString(R.string.score_studio_pdf_generating), ShadowToast.getTextOfLatestToast())
        activity.bridge.onPdfStart(pdf.size)
        activity.bridge.onPdfChunk(Base64.encodeToString(pdf, Base64.NO_WRAP))
        activity.bridge.onPdfComplete()
        awaitTrue { shadowOf(activity).peekNextStartedActivityForResult() != null }
        // The chooser that starts belongs to the first export's share, finished by the bridge
        // calls above.
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(activity).nextStartedActivityForResult.intent.action)
    }

    @Test
    fun aSharpIsExportedWithItsAlterBeforeTheOctave() {
        // One quarter, key 73 over key 48. Key 73 is C sharp, and with 60 as middle C (C4) it
        // falls in octave 5.
        val score = PianoScoreBuilder.build("Sharp", MidiSongParser.parse(scoreMidi(intArrayOf(73), intArrayOf(48))))
        // MusicXML places alter between step and octave within a pitch.
        assertTrue("<step>C</step><alter>1</alter><octave>5</octave>" in PianoScoreMusicXmlExporter.export(score))
    }

    @Test
    fun anInvalidEmailIsRefusedAndNothingIsSent() {
        val activity = renderedStudio()
        activity.findViewById<View>(R.id.score_studio_email).performClick()
        // This address is refused at the prompt.
        typeEmail("pianist-at-example")
        assertEquals(activity.getString(R.string.score_email_invalid), ShadowToast.getTextOfLatestToast())
        // The last script is still the engrave's finishScore, so no PDF export was asked of the
        // page.
        assertTrue(shadowOf(activity.web).lastEvaluatedJavascript.contains("finishScore"))
    }

    @Test
    fun aMidiWithoutNotesMakesNoDraft() {
        // Both arrays are empty, so the file has only the tempo and end-of-track events.
        val activity = studio(scoreMidi(IntArray(0), IntArray(0)))
        awaitTrue { activity.text(R.id.score_studio_message) == "MIDI contains no playable events" }
        assertEquals(View.GONE, activity.findViewById<View>(R.id.score_studio_actions).visibility)
        // With no playable events, no draft is stored and the export buttons stay hidden.
        assertTrue(PianoScoreDraftStore.list(app).isEmpty())
    }

    @Test
    fun aRenderThatNeverAnswersRebuildsThePageThriceThenTimesOutAndATapRetries() {
        val activity = studio(TUNE)
        // Waits until the MIDI is read; in this test the page never reports a render.
        awaitTrue { activity.text(R.id.score_studio_meta).isNotEmpty() }
        val first = activity.web
        // Four rounds: each runs 9 seconds of the main looper's clock and answers the latest
        // evaluation with "false", as a page that has not rendered.
        repeat(4) {
            ShadowLooper.idleMainLooper(9, TimeUnit.SECONDS)
            shadowOf(activity.web).lastEvaluatedJavascriptCallback.onReceiveValue("false")
        }
        // A rebuild replaced the WebView, so activity.web now finds a new instance.
        assertNotSame(first, activity.web)
        assertEquals(activity.getString(R.string.score_studio_render_timeout), activity.text(R.id.score_studio_message))
        // A tap on the timeout message retries, and the message switches to the rendering text.
        activity.findViewById<View>(R.id.score_studio_message).performClick()
        assertEquals(activity.getString(R.string.piano_score_rendering_professional), activity.text(R.id.score_studio_message))
    }

    @Test
    fun theLibraryRefinesTheCheckedDraftsReportsThemAndOpensOneInTheStudio() {
        // Two drafts are made straight from the store, without the studio: the two-hand TUNE and a
        // melody-only tune.
        PianoScoreDraftStore.create(app, "Two hands", TUNE, PianoScoreBuilder.build("Two hands", MidiSongParser.parse(TUNE)))
        // Only a melody: the bass staff is missing, so its quality stays below 90.
        val melody = StandInFiles.midi(72, 74, 76, 77)
        PianoScoreDraftStore.create(app, "Melody", melody, PianoScoreBuilder.build("Melody", MidiSongParser.parse(melody)))
        val activity = Robolectric.buildActivity(PianoScoreDraftLibraryActivity::class.java).setup().get()
        val list = activity.findViewById<ListView>(R.id.score_drafts_list)
        assertEquals(2, list.count)
        // Checks both rows; the status line counts the checked drafts.
        list.performItemClick(null, 0, 0)
        list.performItemClick(null, 1, 1)
        assertEquals("2 selected", activity.text(R.id.score_drafts_status))

        // Refining runs over the checked drafts and reports in a dialog when done, so the test
        // waits for that dialog to show.
        activity.findViewById<View>(R.id.score_drafts_calibrate).performClick()
        awaitTrue { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true }
        // The two-hand draft passes and the melody-only one needs editing.
        assertEquals("Refining done: 1 passed, 1 need editing", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message)
        // Both drafts get a refined copy, whether they passed or not.
        assertEquals(2, PianoScoreDraftStore.listRefined(app).size)

        // Open shows a list dialog of the refined drafts, in the order listRefined returns.
        activity.findViewById<View>(R.id.score_drafts_open).performClick()
        // Drafts made in the same millisecond keep no fixed order, so the row is found by its title.
        val twoHands = PianoScoreDraftStore.listRefined(app).indexOfFirst { it.title == "Two hands" }
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(twoHands)
        val opened = shadowOf(activity).nextStartedActivity
        assertEquals(PianoScoreStudioActivity::class.java.name, opened.component!!.className)
        // The chosen draft's id travels as the "scoreDraftId" extra.
        assertEquals(PianoScoreDraftStore.listRefined(app)[twoHands].id, opened.getStringExtra("scoreDraftId"))
        // The studio opened with that intent shows the draft's title and TUNE's counts.
        val studio = Robolectric.buildActivity(PianoScoreStudioActivity::class.java, opened).setup().get()
        awaitTrue { studio.text(R.id.score_studio_meta) == "2 measures · 16 notes" }
        assertEquals("Two hands", studio.text(R.id.score_studio_title))
    }

    @Test
    fun leavingTheLibraryWhileABatchRunsShowsNoResultOnIt() {
        PianoScoreDraftStore.create(app, "Two hands", TUNE, PianoScoreBuilder.build("Two hands", MidiSongParser.parse(TUNE)))
        val activity = Robolectric.buildActivity(PianoScoreDraftLibraryActivity::class.java).setup().get()
        // One draft is checked, refining starts, and the library is left at once.
        activity.findViewById<ListView>(R.id.score_drafts_list).performItemClick(null, 0, 0)
        activity.findViewById<View>(R.id.score_drafts_calibrate).performClick()
        activity.findViewById<View>(R.id.score_drafts_back).performClick()
        // Waits for the batch thread, found by its name, to end; if it has already ended, the
        // filter finds none and nothing is joined.
        Thread.getAllStackTraces().keys.filter { it.name == "VelriTra-Batch-Score-Calibration" }.forEach { it.join() }
        // Runs whatever the batch posted to the main thread, so a result dialog would exist by now
        // if the left screen still showed one.
        ShadowLooper.idleMainLooper()
        assertEquals(null, ShadowAlertDialog.getLatestAlertDialog())
    }
}
