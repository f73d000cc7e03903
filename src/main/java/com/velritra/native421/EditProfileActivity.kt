/*
 * Lets the user edit locally stored profile fields and bind the account to an email through a
 * one-time code. onCreate fills the form from the preferences exposed by app.state, falls back to
 * the social alias for the two name fields, and wires the buttons. Binding runs in two steps:
 * requestBindCode records bindPendingEmail once a code request succeeds, and verifyAndBind needs
 * that email and writes the returned session into the same preferences. Both network calls run on
 * plain background threads and report back through runOnUiThread, with bindBusy blocking
 * overlapping requests. save validates and stores the edited fields, then syncs to the cloud
 * without waiting.
 */
package com.velritra.native421

import android.app.AlertDialog
import android.os.Bundle
import android.os.CountDownTimer
import android.util.Patterns
import android.widget.Button
import android.widget.EditText
import android.widget.RadioGroup
import android.widget.TextView
import android.widget.Toast

/**
 * EditProfileActivity — 个人信息编辑页
 *
 * 用户名、昵称、邮箱、性别可编辑,APP ID 与会员等级只读展示。
 *
 * 另提供「绑定/切换账号」:通过邮箱验证码绑定账号,成功后更新本地账号信息。
 */
class EditProfileActivity : LocalizedActivity() {
    private lateinit var app: PianoApplication
    private lateinit var username: EditText
    private lateinit var nickname: EditText
    private lateinit var email: EditText
    private lateinit var gender: RadioGroup
    private lateinit var bindingStatus: TextView
    private lateinit var bindEmail: EditText
    private lateinit var bindCode: EditText
    private lateinit var sendCodeButton: Button
    /**
     * Held so startCountDown can cancel a running timer before starting a new one; otherwise two
     * timers would both write the button label.
     */
    private var countDown: CountDownTimer? = null
    /**
     * Set only after a successful code request, and verifyAndBind refuses to run while it is
     * blank, so the code is checked against the email it was sent to rather than whatever is
     * currently typed in bindEmail.
     */
    private var bindPendingEmail = ""
    /**
     * Shared guard for requestBindCode and verifyAndBind; it is set on the UI thread before a
     * worker starts and cleared inside runOnUiThread on both the success and failure paths.
     */
    private var bindBusy = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_edit_profile_modern)
        app = application as PianoApplication
        val prefs = app.state.prefs
        username = findViewById(R.id.edit_profile_username)
        nickname = findViewById(R.id.edit_profile_nickname)
        email = findViewById(R.id.edit_profile_email)
        gender = findViewById(R.id.edit_profile_gender)
        bindingStatus = findViewById(R.id.edit_profile_binding_status)
        bindEmail = findViewById(R.id.edit_profile_bind_email)
        bindCode = findViewById(R.id.edit_profile_bind_code)
        sendCodeButton = findViewById(R.id.edit_profile_send_code)

        val idText = findViewById<TextView>(R.id.edit_profile_id)
        idText.text = "APP ID: ${app.social.appId}"

        // A missing key yields 1, and stored values such as 0 or -3 are raised to 1 before
        // labeling.
        val memberLevel = prefs.getInt("会员等级", 1).coerceAtLeast(1)
        findViewById<TextView>(R.id.edit_profile_level)
                .text = getString(R.string.edit_profile_membership, memberLevelLabel(memberLevel))

        val savedUsername = prefs.getString("account_username", null)
        // A blank or missing saved name, for example "" or "  ", falls back to the social alias.
        username.setText(if (savedUsername.isNullOrBlank()) app.social.alias else savedUsername)
        val savedNickname = prefs.getString("account_nickname", null)
        nickname.setText(if (savedNickname.isNullOrBlank()) app.social.alias else savedNickname)
        email.setText(prefs.getString("account_email", "") ?: "")
        // Prefills the bind field with the saved email so a code can be requested without
        // retyping.
        bindEmail.setText(prefs.getString("account_email", "") ?: "")
        // Any other stored value, including the empty default, leaves no radio button checked,
        // which save later rejects.
        when (prefs.getString("account_gender", "")) {
            "male" -> gender.check(R.id.edit_profile_gender_male)
            "female" -> gender.check(R.id.edit_profile_gender_female)
        }
        renderBindingStatus()

        findViewById<Button>(R.id.edit_profile_back).setOnClickListener { finish() }
        findViewById<Button>(R.id.edit_profile_save).setOnClickListener { save() }
        sendCodeButton.setOnClickListener { requestBindCode() }
        findViewById<Button>(R.id.edit_profile_bind_button).setOnClickListener { verifyAndBind() }
    }

    /**
     * Shows the bound message only when both the username and the email are non-blank in
     * preferences, so one without the other counts as unbound. It is called again after a
     * successful bind so the label reflects the new values.
     */
    private fun renderBindingStatus() {
        val prefs = app.state.prefs
        val name = prefs.getString("account_username", "") ?: ""
        val mail = prefs.getString("account_email", "") ?: ""
        bindingStatus.text = if (name.isNotBlank() && mail.isNotBlank()) {
            getString(R.string.edit_profile_bound_as, name, mail)
        } else {
            getString(R.string.edit_profile_guest_unbound)
        }
    }

    private fun memberLevelLabel(level: Int): String = CloudAdminClient.levelLabel(level)

    private fun requestBindCode() {
        if (bindBusy) return
        val mail = bindEmail.text?.toString()?.trim().orEmpty()
        if (!Patterns.EMAIL_ADDRESS.matcher(mail).matches()) {
            Toast.makeText(this, R.string.reg_email_invalid, Toast.LENGTH_SHORT).show()
            return
        }
        // The button stays disabled on success, and only the countdown's onFinish re-enables it,
        // which gives a 60-second wait between requests.
        bindBusy = true
        sendCodeButton.isEnabled = false
        Thread {
            try {
                CloudQueueClient(applicationContext).requestAuthCode(mail)
                // Reached only if requestAuthCode returned without throwing, so a failed request
                // never records an email.
                bindPendingEmail = mail
                runOnUiThread {
                    bindBusy = false
                    startCountDown()
                    Toast.makeText(this, R.string.edit_profile_code_sent, Toast.LENGTH_SHORT).show()
                }
            } catch (error: Exception) {
                runOnUiThread {
                    bindBusy = false
                    sendCodeButton.isEnabled = true
                    Toast.makeText(this, error.message ?: getString(R.string.login_failed), Toast.LENGTH_LONG).show()
                }
            }
        }.start()
    }

    override fun onDestroy() {
        countDown?.cancel()
        super.onDestroy()
    }

    private fun startCountDown() {
        countDown?.cancel()
        countDown = object : CountDownTimer(60_000L, 1_000L) {
            override fun onTick(millisUntilFinished: Long) {
                // The tick value is in whole seconds, truncated; 59999 ms remaining shows 59.
                sendCodeButton.text = getString(R.string.login_resend_in, millisUntilFinished / 1000L)
            }
            override fun onFinish() {
                sendCodeButton.text = getString(R.string.login_send_code)
                sendCodeButton.isEnabled = true
            }
        }.start()
    }

    private fun verifyAndBind() {
        if (bindBusy) return
        val code = bindCode.text?.toString()?.trim().orEmpty()
        if (bindPendingEmail.isBlank()) {
            Toast.makeText(this, R.string.edit_profile_code_required, Toast.LENGTH_SHORT).show()
            return
        }
        // Codes shorter than four characters are rejected locally without a network call; there is
        // no upper length check.
        if (code.length < 4) {
            Toast.makeText(this, R.string.login_code_required, Toast.LENGTH_SHORT).show()
            return
        }
        bindBusy = true
        Thread {
            try {
                val result = CloudQueueClient(applicationContext).verifyAuthCode(bindPendingEmail, code)
                val session = result.first
                val registered = result.second
                // A blank session username is replaced by a fixed literal, and that value also
                // becomes the alias and the nickname.
                val account = if (session.username.isBlank()) "PA-0000" else session.username
                app.social.setAlias(account)
                // Binding overwrites username, email and nickname together and sets the
                // registration and social flags, so the following renderBindingStatus sees a bound
                // account.
                app.state.prefs.edit()
                        .putString("account_username", account)
                        .putString("account_email", session.email)
                        .putString("account_nickname", account)
                        .putBoolean("APP注册完成", true)
                        .putBoolean("游客模式", false)
                        .putBoolean("游客只读", false)
                        .putBoolean("社交服务启用", true)
                        .putLong("APP注册时间", System.currentTimeMillis())
                        .apply()
                // Runs after the edit so the recovery store is given the preferences that now hold
                // the bound values.
                AccountRecoveryStore.save(app.state.prefs)
                runOnUiThread {
                    bindBusy = false
                    username.setText(account)
                    nickname.setText(account)
                    email.setText(session.email)
                    bindCode.text?.clear()
                    renderBindingStatus()
                    // registered, the second element returned by verifyAuthCode, chooses between
                    // the two success messages.
                    Toast.makeText(
                        this,
                        if (registered) getString(R.string.reg_success, account)
                        else getString(R.string.edit_profile_now_member, account),
                        Toast.LENGTH_LONG
                    ).show()
                }
            } catch (error: Exception) {
                runOnUiThread {
                    bindBusy = false
                    Toast.makeText(this, error.message ?: getString(R.string.login_failed), Toast.LENGTH_LONG).show()
                }
            }
        }.start()
    }

    /**
     * Checks run in the order nickname, email format, gender, and the first failure shows its
     * toast and returns before anything is written. The username field is not read here.
     */
    private fun save() {
        val name = nickname.text?.toString()?.trim().orEmpty()
        if (name.isBlank()) {
            Toast.makeText(this, R.string.register_nickname_required, Toast.LENGTH_SHORT).show()
            return
        }
        val mail = email.text?.toString()?.trim().orEmpty()
        if (mail.isBlank() || !Patterns.EMAIL_ADDRESS.matcher(mail).matches()) {
            Toast.makeText(this, R.string.register_email_required, Toast.LENGTH_SHORT).show()
            return
        }
        val genderValue = when (gender.checkedRadioButtonId) {
            R.id.edit_profile_gender_male -> "male"
            R.id.edit_profile_gender_female -> "female"
            else -> ""
        }
        if (genderValue.isEmpty()) {
            Toast.makeText(this, R.string.register_gender_required, Toast.LENGTH_SHORT).show()
            return
        }
        app.state.prefs.edit()
                .putString("account_nickname", name)
                .putString("account_email", mail)
                .putString("account_gender", genderValue)
                .apply()
        // The local write and the recovery save happen before the cloud call, so the profile
        // persists even when that network request throws.
        AccountRecoveryStore.save(app.state.prefs)
        // 尽力同步到云端个人资料(失败时静默忽略,不阻断本地保存)
        Thread {
            try {
                CloudQueueClient(applicationContext).updateProfile(mail, genderValue)
            } catch (_: Throwable) {
                // 本地已保存,云端同步失败时忽略
            }
        }.start()
        Toast.makeText(this, getString(R.string.edit_profile_save), Toast.LENGTH_SHORT).show()
        // A guest, as judged by AccountRegistrationGate, gets the upgrade dialog and the screen
        // stays open; anyone else closes it.
        if (AccountRegistrationGate.isGuest(this)) {
            promptVerifyToUpgrade(mail)
        } else {
            finish()
        }
    }

    /**
     * 仍是游客身份时,引导立即发验证码完成验证。
     */
    private fun promptVerifyToUpgrade(mail: String) {
        AlertDialog.Builder(this)
            .setTitle(R.string.guest_upgrade_title)
            .setMessage(R.string.guest_upgrade_message)
            .setNegativeButton(R.string.guest_upgrade_later, null)
            .setPositiveButton(R.string.edit_profile_verify_now) { _, _ ->
                bindEmail.setText(mail)
                // Choosing verify copies the saved email into the bind field and immediately calls
                // requestBindCode, which still applies its own busy check and email validation.
                bindCode.requestFocus()
                requestBindCode()
            }
            .show()
    }
}
