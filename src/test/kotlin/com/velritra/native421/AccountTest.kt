package com.velritra.native421

import android.app.AlertDialog
import android.app.AppOpsManager
import android.content.Intent
import android.provider.Settings
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.RadioGroup
import android.widget.TextView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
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
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import stubs.CloudStandIn
import stubs.StandIns

/** Sign-in, registration, profile and guest gates against the cloud stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(application = PianoApplication::class)
class AccountTest {
    private val app = RuntimeEnvironment.getApplication() as PianoApplication
    private val standIns = StandIns.start("PAD000000000001")
    /**
     * Getters rather than stored values, so each access reads the current object, including the
     * prefs that `clearPrefs` installs after construction.
     */
    private val cloud get() = standIns.cloud
    private val prefs get() = app.state.prefs

    /** E4AState is one per JVM: its prefs are pointed at this test's file, the one AppSocialClient reads. */
    @Before
    fun clearPrefs() {
        // Setting `isAccessible` lifts the field's access check so the instance on `app.state` can
        // be replaced in place.
        E4AState::class.java.getDeclaredField("prefs").apply { isAccessible = true }
            .set(app.state, app.getSharedPreferences("velritra", android.content.Context.MODE_PRIVATE))
        // `commit` writes synchronously, so the cleared state is in place before the test body
        // runs.
        prefs.edit().clear().commit()
    }

    @After
    fun stop() {
        app.connection.disconnect()
        standIns.close()
    }

    private fun android.app.Activity.type(id: Int, text: String) = findViewById<EditText>(id).setText(text)
    private fun android.app.Activity.click(id: Int) = findViewById<android.view.View>(id).performClick()

    /**
     * `peek` only looks, so this waits until some start is recorded; `nextStartedActivity` then
     * removes it, and a later call sees the following start.
     */
    private fun started(): Intent {
        awaitTrue { shadowOf(app).peekNextStartedActivity() != null }
        return shadowOf(app).nextStartedActivity
    }

    private fun allFilesAccess(granted: Boolean) {
        // Mapping the app's uid to its package lets the AppOpsManager shadow take a mode for it.
        // `MODE_ERRORED` stands for refused access.
        ShadowEnvironment.addExternalDir("storage")
        shadowOf(app.packageManager).setPackagesForUid(app.applicationInfo.uid, app.packageName)
        shadowOf(app.getSystemService(AppOpsManager::class.java)).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE,
            app.applicationInfo.uid, app.packageName, if (granted) AppOpsManager.MODE_ALLOWED else AppOpsManager.MODE_ERRORED)
    }

    /** Opens the login screen and has the stand-in send a code to [email]; returns the screen and the code it issued. */
    private fun requestCode(email: String): Pair<LoginActivity, String> {
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        login.type(R.id.login_email, email)
        login.click(R.id.login_send_code)
        val send = login.findViewById<Button>(R.id.login_send_code)
        // The "Resend in" countdown and the disabled button are the screen's signs that the send
        // went through.
        awaitTrue { send.text.startsWith("Resend in") }
        assertFalse(send.isEnabled)
        assertEquals("Code sent to $email", login.findViewById<TextView>(R.id.login_code_sent_to).text.toString())
        return login to cloud.codes.getValue(email)
    }

    @Test
    fun aNewUserSignsInWithTheIssuedCodeRegistersAndLandsOnTheMainScreen() {
        val (login, code) = requestCode("new@example.com")
        login.type(R.id.login_code, code)
        login.click(R.id.login_continue_button)
        val next = started()
        assertEquals(RegistrationActivity::class.java.name, next.component!!.className)
        // Signing in alone leaves the registration flag unset until the registration screen
        // completes.
        assertFalse(prefs.getBoolean("APP注册完成", false))

        val screen = Robolectric.buildActivity(RegistrationActivity::class.java, next).setup()
        val registration = screen.get()
        assertEquals("new@example.com", registration.findViewById<EditText>(R.id.registration_email).text.toString())
        registration.type(R.id.registration_alias, "Nova")
        registration.findViewById<RadioGroup>(R.id.registration_gender).check(R.id.registration_gender_female)
        // Without all-files access the settings page opens; granted there, the registration is replayed on return.
        allFilesAccess(false)
        registration.click(R.id.register_phone)
        // This also removes the settings intent, so the next `started()` sees the start that
        // follows the replay.
        assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, shadowOf(app).nextStartedActivity.action)
        allFilesAccess(true)
        screen.pause().resume()
        assertEquals(MainActivity::class.java.name, started().component!!.className)
        assertTrue(prefs.getBoolean("APP注册完成", false))
        awaitTrue { cloud.users[app.social.appId]?.email == "new@example.com" }
        assertEquals("Nova", cloud.users.getValue(app.social.appId).alias)
        assertEquals("female", cloud.users.getValue(app.social.appId).gender)
    }

    @Test
    fun aReturningUserLandsOnTheMainScreen() {
        // Seeding an account for this e-mail makes the login a returning one. Its username "ann"
        // is expected in `account_username` and as the social alias.
        cloud.accounts += CloudStandIn.Account("ann", "ann@example.com", "", "CK1")
        val (login, code) = requestCode("ann@example.com")
        login.type(R.id.login_code, code)
        login.click(R.id.login_continue_button)
        assertEquals(MainActivity::class.java.name, started().component!!.className)
        assertTrue(prefs.getBoolean("APP注册完成", false))
        assertEquals("ann", prefs.getString("account_username", ""))
        assertEquals("ann", app.social.alias)
    }

    @Test
    fun anInvalidEmailOrAWrongCodeKeepsTheUserOnTheLoginScreen() {
        val first = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        first.type(R.id.login_email, "not-an-email")
        first.click(R.id.login_send_code)
        assertEquals(first.getString(R.string.reg_email_invalid), ShadowToast.getTextOfLatestToast())
        assertTrue(cloud.codes.isEmpty())

        val (login, code) = requestCode("ann@example.com")
        // The wrong code is chosen so it can never match the issued one: an issued "000000" gets
        // "111111", and any other code gets "000000".
        login.type(R.id.login_code, if (code == "000000") "111111" else "000000")
        login.click(R.id.login_continue_button)
        awaitTrue { ShadowToast.getTextOfLatestToast() == "Wrong or expired code" }
        // `requestCode` starts no activity, so null here means the rejected code started none
        // either.
        assertNull(shadowOf(app).nextStartedActivity)
        // With no `account_email`, the failed sign-in saved no account data.
        assertFalse(prefs.contains("account_email"))
    }

    @Test
    fun anEmptyNicknameIsNotRegistered() {
        // Access is granted first, so registration is not sent to the settings page and the blank
        // alias is what gets checked.
        allFilesAccess(true)
        val registration = Robolectric.buildActivity(RegistrationActivity::class.java).setup().get()
        registration.type(R.id.registration_email, "new@example.com")
        registration.type(R.id.registration_alias, "  ")
        registration.findViewById<RadioGroup>(R.id.registration_gender).check(R.id.registration_gender_male)
        registration.click(R.id.register_phone)
        assertEquals(registration.getString(R.string.register_nickname_required), ShadowToast.getTextOfLatestToast())
        assertFalse(prefs.getBoolean("APP注册完成", false))
        assertNull(shadowOf(app).nextStartedActivity)
    }

    @Test
    fun aGuestIsRefusedChatAndPurchasesWithTheUpgradePrompt() {
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        // With the guest box checked, continuing needs no e-mail or code.
        login.findViewById<CheckBox>(R.id.login_guest_check).isChecked = true
        login.click(R.id.login_continue_button)
        val main = Robolectric.buildActivity(MainActivity::class.java, started()).setup().get()
        // Registration counts as done, so the main screen stays rather than sending the guest back to login.
        assertFalse(main.isFinishing)

        // Chat (the hall, the social screen) blocks a guest with a toast; the store's purchases prompt an upgrade.
        assertTrue(AccountRegistrationGate.blockGuest(main))
        assertEquals(main.getString(R.string.guest_read_only), ShadowToast.getTextOfLatestToast())
        // The upgrade dialog's positive button is expected to open the profile editor.
        assertTrue(AccountRegistrationGate.promptUpgrade(main))
        val prompt = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        assertEquals(main.getString(R.string.guest_upgrade_message), shadowOf(prompt).message.toString())
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Idling the main looper runs the work posted by the button click before the started
        // intent is read.
        ShadowLooper.idleMainLooper()
        assertEquals(EditProfileActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
    }

    @Test
    fun theProfileIsEditedBoundAndRegisteredAgainThroughTheStandIn() {
        // Seeding a completed registration lets the profile screen open directly with these
        // values.
        prefs.edit().putBoolean("APP注册完成", true).putString("account_nickname", "Ann")
            .putString("account_email", "ann@example.com").putString("account_gender", "female").commit()
        val profile = Robolectric.buildActivity(ProfileActivity::class.java).setup().get()
        val account = profile.findViewById<TextView>(R.id.profile_account).text.toString()
        // The account text is also the failure message, so a mismatch shows the whole text.
        assertTrue(account, account.startsWith("Username: Ann\nNickname: Ann\nGender: Female\nEmail: ann@example.com\nID: PAD"))

        profile.click(R.id.profile_edit)
        val edit = Robolectric.buildActivity(EditProfileActivity::class.java, started()).setup().get()
        assertEquals("Membership: Basic", edit.findViewById<TextView>(R.id.edit_profile_level).text.toString())
        edit.type(R.id.edit_profile_nickname, "Annie")
        edit.findViewById<RadioGroup>(R.id.edit_profile_gender).check(R.id.edit_profile_gender_male)
        edit.click(R.id.edit_profile_save)
        assertTrue(edit.isFinishing)
        awaitTrue { cloud.users[app.social.appId]?.gender == "male" }
        assertEquals("Annie", cloud.users.getValue(app.social.appId).alias)

        // Binding an e-mail with the code the stand-in issued makes its account this app's.
        val bind = Robolectric.buildActivity(EditProfileActivity::class.java).setup().get()
        bind.type(R.id.edit_profile_bind_email, "bound@example.com")
        bind.click(R.id.edit_profile_send_code)
        awaitTrue { bind.findViewById<Button>(R.id.edit_profile_send_code).text.startsWith("Resend in") }
        bind.type(R.id.edit_profile_bind_code, cloud.codes.getValue("bound@example.com"))
        bind.click(R.id.edit_profile_bind_button)
        val status = bind.findViewById<TextView>(R.id.edit_profile_binding_status)
        awaitTrue { status.text.toString() == "Bound account: bound (bound@example.com)" }
        // Binding replaces the local nickname with the bound account's name.
        assertEquals("bound", prefs.getString("account_nickname", ""))

        // Re-registering after confirmation clears the registration flag and returns to login.
        profile.click(R.id.profile_reregister)
        (ShadowAlertDialog.getLatestAlertDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        ShadowLooper.idleMainLooper()
        assertEquals(LoginActivity::class.java.name, started().component!!.className)
        assertFalse(prefs.getBoolean("APP注册完成", false))
    }
}
