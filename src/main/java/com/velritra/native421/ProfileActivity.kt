/*
 * Builds the profile screen: the account summary, cards for the bound piano hosts, and buttons to
 * the other parts of the app. onCreate looks up the shared state and views, draws the screen once
 * with renderProfile, and attaches the click handlers. onResume and the music-probe callback call
 * renderProfile again, so each render must rebuild the device list from the stored preferences.
 * Re-registering clears the identity preferences and the recovery file, resets the social
 * identity, and opens login in a fresh task.
 */
package com.velritra.native421

import android.app.AlertDialog
import android.content.Intent
import android.graphics.Typeface
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView

class ProfileActivity : LocalizedActivity() {

    /**
     * app and state are assigned in onCreate before the first renderProfile call, which reads
     * both, so rendering must never run earlier.
     */
    private lateinit var app: PianoApplication
    private lateinit var state: E4AState
    private lateinit var deviceList: LinearLayout
    private lateinit var deviceHeading: TextView
    private var hasBoundDevices = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_profile_modern)
        BottomNavigationBinder.bind(this, BottomNavigationBinder.Tab.PROFILE)
        app = application as PianoApplication
        state = app.state
        deviceList = findViewById(R.id.profile_device_list)
        deviceHeading = findViewById(R.id.profile_device)
        // Rendering comes before the listeners are attached but after deviceList and deviceHeading
        // are assigned, because renderProfile writes into both.
        renderProfile()
        findViewById<Button>(R.id.profile_edit).setOnClickListener {
            startActivity(Intent(this, EditProfileActivity::class.java))
        }
        findViewById<Button>(R.id.profile_devices).setOnClickListener {
            startActivity(Intent(this, DeviceManagementActivity::class.java))
        }
        findViewById<Button>(R.id.profile_my_store).setOnClickListener {
            startActivity(Intent(this, CloudStoreActivity::class.java))
        }
        findViewById<Button>(R.id.profile_buy_guide).setOnClickListener { PianoPurchaseGuide.show(this) }
        findViewById<Button>(R.id.profile_social).setOnClickListener {
            startActivity(Intent(this, CloudMusicHallActivity::class.java))
        }
        findViewById<Button>(R.id.profile_score_review).setOnClickListener {
            startActivity(Intent(this, PianoScoreDraftLibraryActivity::class.java))
        }
        findViewById<Button>(R.id.profile_settings).setOnClickListener {
            startActivity(Intent(this, MoreSettingsActivity::class.java))
        }
        val musicProbe = findViewById<Button>(R.id.profile_music_probe)
        // The controller gets the button and a callback that re-renders the whole profile whenever
        // the controller invokes it.
        musicProbe.setOnClickListener { MusicProbeController.start(this, musicProbe) { renderProfile() } }
        findViewById<Button>(R.id.profile_reregister).setOnClickListener {
            AlertDialog.Builder(this)
                .setTitle(R.string.profile_reregister)
                .setMessage(R.string.profile_reregister_message)
                .setNegativeButton(getString(R.string.common_cancel), null)
                .setPositiveButton(getString(R.string.common_continue)) { _, _ ->
                    // 只清注册身份相关的偏好，资料偏好保留
                    state.prefs.edit()
                        .remove("APP注册完成")
                        .remove("APP别名")
                        .remove("设备ID")
                        .remove("社交服务启用")
                        .apply()
                    // 同时删除恢复凭证并重置身份，然后回到登录页
                    AccountRecoveryStore.file().delete()
                    // This runs after the identity preferences and the recovery file are removed,
                    // so the reset identity starts from an empty registration.
                    app.social.resetIdentity()
                    // NEW_TASK together with CLEAR_TASK empties the back stack, so pressing back
                    // from login cannot return to this profile.
                    startActivity(Intent(this, LoginActivity::class.java)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))
                    finish()
                }
                .show()
        }
        val sysAdmin = findViewById<Button>(R.id.profile_system_admin)
        sysAdmin.setOnClickListener {
            startActivity(Intent(this, SystemAdminActivity::class.java))
        }
        // The entry keeps its layout visibility until the background check posts its result.
        checkAdminVisibility(sysAdmin)
        findViewById<Button>(R.id.profile_back).setOnClickListener { finish() }
    }

    // 系统管理入口仅管理员可见：后台线程查询（不阻塞 UI）
    private fun checkAdminVisibility(entry: Button) {
        Thread {
            // Any exception from the admin query turns into false, so a failed lookup hides the
            // entry instead of crashing the thread.
            val isAdmin = runCatching { CloudAdminClient().isAdmin() }.getOrDefault(false)
            // Visibility is changed on the main thread because views may only be touched there.
            runOnUiThread { entry.visibility = if (isAdmin) View.VISIBLE else View.GONE }
        }.start()
    }

    override fun onResume() {
        super.onResume()
        // On first launch onResume follows onCreate, so the profile renders twice. Later resumes
        // pick up changes made in the edit or device screens. The guard avoids touching deviceList
        // before it is assigned.
        if (::deviceList.isInitialized) renderProfile()
    }

    private fun renderProfile() {
        // A missing key and a null result both become an empty string, meaning that no default is
        // chosen.
        val defaultNet = state.prefs.getString("网络默认设备", "") ?: ""
        val defaultBt = state.prefs.getString("蓝牙默认设备", "") ?: ""
        val store = DeviceProfileStore(state.prefs)
        // The row builder gets the stored network and Bluetooth profiles, the current and default
        // devices, and the BLE state. It also gets a host-online lookup and two lambdas that read
        // a device's TF and USB counts by key suffix, with 0 when missing.
        val rows = ProfileDeviceRows.build(
            store.network(),
            store.bluetooth(),
            state.currentDevice,
            defaultNet,
            defaultBt,
            app.connection.ble.isConnected,
            app.connection::isHostOnline,
            { state.prefs.getInt("TF文件数$it", 0) },
            { state.prefs.getInt("USB文件数$it", 0) }
        )
        // This is true exactly when at least one bound device row was built.
        hasBoundDevices = rows.isNotEmpty()

        // A missing or blank nickname falls back to the social alias, so nickname and username can
        // show the same text.
        val nick = state.prefs.getString("account_nickname", null)
            ?.takeIf { it.isNotBlank() } ?: app.social.alias
        // Any stored value other than male or female, including a missing one, shows as "Not set".
        val genderText = when (state.prefs.getString("account_gender", "")) {
            "male" -> "Male"
            "female" -> "Female"
            else -> "Not set"
        }
        val email = state.prefs.getString("account_email", "")?.takeIf { it.isNotBlank() } ?: "Not set"
        // Guests see a fixed string instead of the alias.
        val usernameText = if (AccountRegistrationGate.isGuest(this)) {
            getString(R.string.profile_account_guest)
        } else {
            app.social.alias
        }
        val accountText = "Username: $usernameText\n" +
            "Nickname: $nick\n" +
            "Gender: $genderText\n" +
            "Email: $email\n" +
            "ID: ${app.social.appId}"
        findViewById<TextView>(R.id.profile_account).text = accountText

        val player = state.playerType
        // Any player type not listed here, including the default, is labelled as the TF card.
        val sourceName = when (player) {
            "USB stick" -> "USB drive"
            "BT AUDIO" -> "Bluetooth audio"
            "Phone/Pad" -> "PHONE"
            else -> "TF card"
        }
        // For example, two rows give "Bound pianos (2)", while zero rows give the standalone-phone
        // heading and the note added below.
        deviceHeading.text = if (rows.isEmpty()) {
            getString(R.string.device_phone_standalone)
        } else {
            "Bound pianos (${rows.size})"
        }
        // Old cards are cleared first, so repeated renders from onResume or the probe callback do
        // not stack duplicate cards.
        deviceList.removeAllViews()
        rows.forEach { row -> deviceList.addView(profileDeviceCard(row)) }
        if (rows.isEmpty()) {
            val note = TextView(this)
            note.text = "No piano host has been added yet. You can still use PHONE to play the phone library."
            note.textSize = 14f
            note.setTextColor(getColor(R.color.modern_text_secondary))
            note.setPadding(0, 10, 0, 4)
            deviceList.addView(note)
        }

        findViewById<TextView>(R.id.profile_source).text = "Current source: $sourceName"
        val currentDevice = state.currentDevice
        // The current device's counts use the same key scheme as the builder lambdas, with 0 when
        // none was stored.
        val tfCount = state.prefs.getInt("TF文件数$currentDevice", 0)
        val usbCount = state.prefs.getInt("USB文件数$currentDevice", 0)
        findViewById<TextView>(R.id.profile_counts).text =
            "Current TF: $tfCount tracks  ·  USB: $usbCount tracks  ·  PHONE: ${state.phoneLibraryPaths.size} tracks"
        findViewById<TextView>(R.id.profile_path).text =
            "Phone library: Internal storage/VELRITRA\nCompatible folder: Internal storage/VELRITRA/Library\nSupports MIDI, Yamaha, MP3, WAV, OGG, FLAC, M4A, AAC"
        findViewById<Button>(R.id.profile_devices).text = getString(R.string.profile_manage_pianos)
    }

    /**
     * Each card has three text lines (name with transport and status, address with tags, track
     * counts) and is drawn only from the row's fields.
     */
    private fun profileDeviceCard(row: ProfileDeviceRow): LinearLayout {
        val network = row.network
        val code = row.address
        val name = row.name
        val transport = if (network) "Internet" else "Bluetooth"
        // Branch order matters. An online network row shows Online, an online Bluetooth row shows
        // Connected, an offline network row shows Offline, and everything else shows Not
        // connected.
        val status = when {
            row.online && network -> "Online"
            row.online -> "Connected"
            network -> "Offline"
            else -> "Not connected"
        }
        val tags = mutableListOf<String>()
        if (row.isCurrent) tags.add("Current")
        if (row.isDefault) tags.add("Default")
        // A row that is both current and default gives "Current · Default". With no tags the text
        // is empty, and the address line then leaves out its separator.
        val tagText = tags.joinToString(" · ")
        val card = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundResource(R.drawable.bg_modern_soft)
            setPadding(14, 12, 14, 12)
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply { topMargin = 8 }
        }
        card.addView(TextView(this).apply {
            text = "$name · $transport · $status"
            textSize = 15f
            // Online rows are drawn in the success colour and offline rows in the secondary
            // colour, whichever transport they use.
            setTextColor(getColor(if (row.online) R.color.modern_success else R.color.modern_text_secondary))
            setTypeface(typeface, Typeface.BOLD)
        })
        card.addView(TextView(this).apply {
            text = "MAC: $code" + if (tagText.isBlank()) "" else " · $tagText"
            textSize = 12f
            setTextColor(getColor(R.color.modern_text_secondary))
            setPadding(0, 4, 0, 0)
        })
        card.addView(TextView(this).apply {
            text = "TF: ${row.tfCount} tracks · USB: ${row.usbCount} tracks"
            textSize = 12f
            setTextColor(getColor(R.color.modern_text_secondary))
            setPadding(0, 4, 0, 0)
        })
        // Every card opens the same device-management screen as the devices button, whichever row
        // was tapped.
        card.setOnClickListener {
            startActivity(Intent(this, DeviceManagementActivity::class.java))
        }
        return card
    }
}
