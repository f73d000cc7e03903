/*
 * Collects an email, nickname and gender, then either registers the app (phone-only or bound to a
 * host) or restores an earlier account, and finally replaces the task with MainActivity. Every
 * button first goes through ensureStorageAccess. On API 30 and later without all-files access, it
 * stores the form values and an action id in the pending fields and opens the system settings
 * page, and onResume replays that action once access is granted. completeRegistration validates
 * the input and writes the account keys to shared preferences. In phone-only mode it also clears
 * stored device keys and live connection state before passing the preferences to
 * AccountRecoveryStore.save.
 */
package com.velritra.native421

import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.Settings
import android.util.Patterns
import android.widget.Button
import android.widget.EditText
import android.widget.RadioGroup
import android.widget.TextView
import android.widget.Toast

class RegistrationActivity : LocalizedActivity() {
  /**
   * Action id: 0 means nothing is pending, 1 is phone-only registration, 2 is registration with a
   * host and 3 is restore. onResume reads it and resets it to 0.
   */
  private var pendingAction = 0
  /**
   * These three values are captured when the user leaves for the settings page, because onResume
   * replays registration from them rather than from the views.
   */
  private var pendingEmail = ""
  private var pendingAlias = ""
  private var pendingGender = ""

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.activity_registration_modern)
    val app = application as PianoApplication
    val email = findViewById<EditText>(R.id.registration_email)
    val alias = findViewById<EditText>(R.id.registration_alias)
    val gender = findViewById<RadioGroup>(R.id.registration_gender)
    findViewById<TextView>(R.id.registration_id).text = "APP ID\n${app.social.appId}"
    email.setText(app.state.prefs.getString("account_email", "") ?: "")
    alias.setText(app.social.alias)
    alias.setSelectAllOnFocus(true)
    // Any other stored value, including the empty default, leaves no button checked, so
    // checkedGender returns "" and registration is refused until one is picked.
    when (app.state.prefs.getString("account_gender", "")) {
      "female" -> gender.check(R.id.registration_gender_female)
      "male" -> gender.check(R.id.registration_gender_male)
    }
    findViewById<Button>(R.id.register_phone).setOnClickListener {
      // The lambda reads the fields only when it runs, so it gets the values as they are at click
      // time; trimming happens inside completeRegistration.
      ensureStorageAccess(1) { completeRegistration(app, email.text.toString(), alias.text.toString(), checkedGender(gender), false) }
    }
    findViewById<Button>(R.id.register_with_host).setOnClickListener {
      ensureStorageAccess(2) { completeRegistration(app, email.text.toString(), alias.text.toString(), checkedGender(gender), true) }
    }
    findViewById<Button>(R.id.register_restore).setOnClickListener {
      ensureStorageAccess(3) { restoreExistingAccount(app) }
    }
  }

  override fun onResume() {
    super.onResume()
    // If access is still missing, pendingAction stays set, so a later resume tries again.
    if (pendingAction == 0 || !hasStorageAccess()) return
    val app = application as PianoApplication
    val action = pendingAction
    // The id is cleared before the action runs, so a failed validation followed by another resume
    // does not replay it.
    pendingAction = 0
    when (action) {
      1, 2 -> completeRegistration(app, pendingEmail, pendingAlias, pendingGender, action == 2)
      3 -> restoreExistingAccount(app)
    }
  }

  private fun ensureStorageAccess(actionId: Int, action: () -> Unit) {
    if (hasStorageAccess()) {
      action()
      return
    }
    pendingEmail = findViewById<EditText>(R.id.registration_email).text.toString().trim()
    pendingAlias = findViewById<EditText>(R.id.registration_alias).text.toString().trim()
    pendingGender = checkedGender(findViewById<RadioGroup>(R.id.registration_gender))
    pendingAction = actionId
    Toast.makeText(this, R.string.register_storage_hint, Toast.LENGTH_LONG).show()
    if (Build.VERSION.SDK_INT >= 30)
      startActivity(Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, Uri.parse("package:$packageName")))
  }

  /**
   * Before API 30 access counts as granted; from API 30 on it depends on
   * Environment.isExternalStorageManager.
   */
  private fun hasStorageAccess() = Build.VERSION.SDK_INT < 30 || Environment.isExternalStorageManager()

  internal fun restoreExistingAccount(app: PianoApplication) {
    // When restore returns false the user stays on this screen; only a successful restore resets
    // the social identity and moves on.
    if (!AccountRecoveryStore.restore(app.state.prefs)) {
      Toast.makeText(this, R.string.register_recovery_not_found, Toast.LENGTH_LONG).show()
      return
    }
    app.social.resetIdentity()
    openMain()
  }

  internal fun completeRegistration(
    app: PianoApplication,
    email: String,
    alias: String,
    gender: String,
    bindHost: Boolean,
  ) {
    val cleanEmail = email.trim()
    if (cleanEmail.isBlank() || !Patterns.EMAIL_ADDRESS.matcher(cleanEmail).matches()) {
      Toast.makeText(this, R.string.register_email_required, Toast.LENGTH_SHORT).show()
      return
    }
    if (gender != "male" && gender != "female") {
      Toast.makeText(this, R.string.register_gender_required, Toast.LENGTH_SHORT).show()
      return
    }
    if (alias.trim().isBlank()) {
      Toast.makeText(this, R.string.register_nickname_required, Toast.LENGTH_SHORT).show()
      return
    }
    // The alias is kept untrimmed here, but the trimmed form is what goes into account_nickname.
    app.social.setAlias(alias)
    app.state.prefs.edit()
      .putString("account_email", cleanEmail)
      .putString("account_nickname", alias.trim())
      .putString("account_gender", gender)
      .putBoolean("APP注册完成", true)
      .putLong("APP注册时间", System.currentTimeMillis())
      .putBoolean("注册后绑定主机", bindHost)
      .also { editor ->
        if (!bindHost) {
          // In phone-only mode the stored network, Bluetooth and keep-alive device keys are
          // dropped and the player and source view are set to phone values, all in the same edit.
          editor
            .remove("网络默认设备")
            .remove("随机数")
            .remove("蓝牙默认设备")
            .remove("MQTT保活设备")
            .remove("MQTT保活随机数")
            .remove("MQTT保活名称")
            .putString("播放器类型", "Phone/Pad")
            .putString("曲源视图", "PHONE")
        }
      }
      .apply()
    // This mirrors the preference changes in the in-memory state, so the running session matches
    // what was just saved.
    if (!bindHost) {
      app.connection.disconnect()
      app.state.playerType = "Phone/Pad"
      app.state.currentDevice = ""
      app.state.networkDevice = ""
      app.state.networkRandom = ""
      app.state.bleDeviceName = ""
    }
    // The profile upload runs off the main thread, and runCatching discards any failure, so
    // registration completes even offline.
    Thread {
      runCatching {
        CloudQueueClient(applicationContext).updateProfile(cleanEmail, gender)
      }
    }.start()
    AccountRecoveryStore.save(app.state.prefs)
    openMain()
  }

  /**
   * When no button is checked this yields "", which completeRegistration rejects.
   */
  internal fun checkedGender(group: RadioGroup) = when (group.checkedRadioButtonId) {
    R.id.registration_gender_male -> "male"
    R.id.registration_gender_female -> "female"
    else -> ""
  }

  private fun openMain() {
    // CLEAR_TASK together with NEW_TASK leaves MainActivity as the only activity in the task, so
    // Back cannot return to registration.
    startActivity(
      Intent(this, MainActivity::class.java)
        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK),
    )
    finish()
  }
}
