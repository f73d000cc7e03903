/*
 * Keeps this device's identity, presence directory and chat history for a social channel carried
 * by the transport. Outgoing messages and presence are encoded by SocialProtocol and published on
 * the group topic, a recipient's inbox or this app's presence topic. Incoming payloads go through
 * handlePayload into either the presence map or a history capped at 200 entries, and that history
 * is rewritten to a private file on every accepted message. A heartbeat on the main looper
 * republishes presence every 20 seconds while connected and enabled. Listener callbacks are always
 * posted to the main thread, outside the locks. Each connect path calls configureTransport before
 * connectSocialOnly so the group and inbox topics are set first.
 */
package com.velritra.native421

import android.content.Context
import android.content.SharedPreferences
import android.os.Handler
import android.os.Looper
import android.util.Log
import java.io.File
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList

class AppSocialClient(
    private val context: Context,
    private val transport: OriginalMqttTransport,
    private val hostOnlineProvider: () -> Boolean
) {
    companion object {
        private const val TAG = "VelriTra-Social"
        private const val HEARTBEAT_MS = 20_000L
        private const val HISTORY_FILE = "social-chat.log"
    }

    private val prefs: SharedPreferences = context.getSharedPreferences("velritra", Context.MODE_PRIVATE)
    private val main = Handler(Looper.getMainLooper())
    /**
     * Keyed by app id, so a newer announcement for the same id replaces the older one. Access is
     * guarded by synchronizing on the map itself.
     */
    private val presence = linkedMapOf<String, SocialApp>()
    private val history = mutableListOf<SocialMessage>()
    /**
     * Guards history and both unread sender sets.
     */
    private val historyLock = Any()
    private val unreadDirectSenders = mutableSetOf<String>()
    private val unreadGroupSenders = mutableSetOf<String>()
    /**
     * Copy-on-write lets watchers be added or removed while acceptMessage's posted block iterates
     * them.
     */
    private val messageWatchers = CopyOnWriteArrayList<((SocialMessage) -> Unit)>()
    private var enabled = prefs.getBoolean("社交服务启用", true)
    var onDirectoryChanged: (() -> Unit)? = null
    var onMessage: ((SocialMessage) -> Unit)? = null
    var onStatusChanged: ((String) -> Unit)? = null

    /**
     * Initialised before the init block runs, so loadHistory and configureTransport already see
     * the stored or newly created id.
     */
    var appId: String = ensureAppId()
        private set

    init {
        loadHistory()
        configureTransport()
        transport.onSocialData = ::handlePayload
        // The handler posts to the main looper, so heartbeat, declared further down, is
        // initialised before the lambda body runs. Removing callbacks before posting keeps a
        // single heartbeat loop. Status mapping: disconnected and enabled gives "offline",
        // disconnected and disabled gives "APP account offline", and connected but disabled gives
        // "Invisible".
        transport.onSocialStateChanged = { connected ->
            main.post {
                if (connected && enabled) {
                    publishPresence()
                    main.removeCallbacks(heartbeat)
                    main.post(heartbeat)
                    onStatusChanged?.invoke("Social service online")
                } else {
                    main.removeCallbacks(heartbeat)
                    onStatusChanged?.invoke(if (!connected) {
                        if (enabled) "Social service offline" else "APP account offline"
                    } else {
                        "Invisible"
                    })
                }
            }
        }
    }

    val isConnected: Boolean
        get() = transport.isConnected

    val isEnabled: Boolean
        get() = enabled

    val isPresenceVisible: Boolean
        get() = enabled

    /**
     * Takes the first non-blank value among nickname, username and stored alias. For example, with
     * a blank nickname and username "kim", the alias is "kim".
     */
    val alias: String
        get() = prefs.getString("account_nickname", null)?.takeIf { it.isNotBlank() }
            ?: prefs.getString("account_username", null)?.takeIf { it.isNotBlank() }
            ?: prefs.getString("APP别名", null)?.takeIf { it.isNotBlank() }
            ?: defaultAlias()

    /**
     * Reschedules itself after each publish and stops only through removeCallbacks.
     */
    private val heartbeat = object : Runnable {
        override fun run() {
            publishPresence()
            main.postDelayed(this, HEARTBEAT_MS)
        }
    }

    /**
     * Hiding only stops the heartbeat and leaves the transport connection as it is. Showing
     * reconnects, publishes at once and restarts the loop.
     */
    fun setPresenceVisible(visible: Boolean) {
        enabled = visible
        prefs.edit().putBoolean("社交服务启用", visible).apply()
        if (visible) {
            configureTransport()
            transport.connectSocialOnly(appId)
            publishPresence()
            main.removeCallbacks(heartbeat)
            main.post(heartbeat)
        } else {
            main.removeCallbacks(heartbeat)
        }
        onStatusChanged?.invoke(if (visible) "Social service online" else "Invisible")
    }

    fun start() {
        configureTransport()
        transport.connectSocialOnly(appId)
    }

    fun ensureConnected() {
        configureTransport()
        transport.connectSocialOnly(appId)
    }

    /**
     * Same steps as start, and like start it ignores the enabled flag.
     */
    fun keepOnlineWithoutHost() {
        transport.configureSocial(
            listOf(SocialProtocol.GROUP_TOPIC, SocialProtocol.inboxTopic(appId))
        )
        transport.connectSocialOnly(appId)
    }

    fun enable() {
        enabled = true
        prefs.edit().putBoolean("社交服务启用", true).apply()
        configureTransport()
        transport.connectSocialOnly(appId)
    }

    /**
     * ensureAppId returns the stored id when one exists, so appId changes only if that preference
     * was cleared. Unread sets are kept, and the heartbeat is not restarted here.
     */
    fun resetIdentity() {
        main.removeCallbacks(heartbeat)
        appId = ensureAppId()
        synchronized(presence) { presence.clear() }
        synchronized(historyLock) {
            history.clear()
            runCatching { historyFile().delete() }
        }
        transport.configureSocial(
            listOf(SocialProtocol.GROUP_TOPIC, SocialProtocol.inboxTopic(appId))
        )
    }

    fun refreshPresence() {
        publishPresence()
    }

    fun setAlias(value: String) {
        // Trims the value before cutting it to 32 characters: "  Bob  " becomes "Bob", and a blank
        // value falls back to defaultAlias.
        val clean = value.trim().take(32).ifBlank { defaultAlias() }
        // The alias getter prefers account_nickname, so a registered account's nickname follows the rename.
        prefs.edit().putString("APP别名", clean).putString("account_nickname", clean).apply()
        AccountRecoveryStore.save(prefs)
        publishPresence()
    }

    /**
     * Sorts app-online entries first, then host-online ones, then by alias ignoring case. Returns
     * a new list taken under the lock.
     */
    fun apps(): List<SocialApp> = synchronized(presence) {
        presence.values.sortedWith(
            compareByDescending<SocialApp> { it.appOnline }
                .thenByDescending { it.hostOnline }
                .thenBy { it.alias.lowercase() }
        )
    }

    fun messages(): List<SocialMessage> = synchronized(historyLock) {
        history.toList()
    }

    /**
     * Returns copies so callers never see later mutation.
     */
    fun unreadDirectSenders(): Set<String> = synchronized(historyLock) {
        unreadDirectSenders.toSet()
    }

    fun unreadGroupSenders(): Set<String> = synchronized(historyLock) {
        unreadGroupSenders.toSet()
    }

    fun clearUnread() {
        synchronized(historyLock) {
            unreadDirectSenders.clear()
            unreadGroupSenders.clear()
        }
    }

    fun directMessages(): List<SocialMessage> = messages().filter { it.isDirect }

    fun groupMessages(): List<SocialMessage> = messages().filter { !it.isDirect }

    fun sendGroup(text: String): Boolean {
        val message = newMessage(text)
        return publishMessage(SocialProtocol.GROUP_TOPIC, message)
    }

    fun sendDirect(recipientId: String, text: String): Boolean {
        val message = newMessage(text, isDirect = true)
        return publishMessage(SocialProtocol.inboxTopic(recipientId), message)
    }

    /**
     * The id is built from the key, so a notice with the same key is posted only once while it
     * remains in the 200-entry history. The notice is stored locally and never published.
     */
    fun postSystemNotice(text: String, key: String): Boolean {
        val messageId = "${SocialProtocol.SYSTEM_NOTICE_PREFIX}$key"
        if (messages().any { it.id == messageId }) return false
        acceptMessage(
            SocialMessage(
                id = messageId,
                senderId = SocialProtocol.SYSTEM_ADMIN_ID,
                senderAlias = SocialProtocol.SYSTEM_ADMIN_ALIAS,
                timestamp = System.currentTimeMillis(),
                text = text.take(1_000)
            )
        )
        return true
    }

    /**
     * A non-blank recipient makes the message direct and sends it to that inbox. Otherwise it goes
     * to the group topic.
     */
    fun shareTrack(source: String, number: Int, title: String, recipientId: String? = null): Boolean {
        val message = newMessage(
            text = "Recommended MIDI track",
            trackTitle = title,
            trackSource = source,
            trackNumber = number,
            isDirect = !recipientId.isNullOrBlank()
        )
        val topic = if (recipientId.isNullOrBlank()) {
            SocialProtocol.GROUP_TOPIC
        } else {
            SocialProtocol.inboxTopic(recipientId)
        }
        return publishMessage(topic, message)
    }

    fun shutdown() {
        main.removeCallbacks(heartbeat)
    }

    private fun configureTransport() {
        transport.configureSocial(
            listOf(SocialProtocol.GROUP_TOPIC, SocialProtocol.inboxTopic(appId))
        )
    }

    /**
     * When disconnected, this triggers a connect and returns false. The message is neither queued
     * nor stored. A message is added to local history only after a successful publish, and an echo
     * with the same id is then dropped by acceptMessage.
     */
    private fun publishMessage(topic: String, message: SocialMessage): Boolean {
        if (!transport.isConnected) {
            start()
            onStatusChanged?.invoke("Social service connecting")
            return false
        }
        val published = transport.publishSocial(
            topic,
            SocialProtocol.encodeMessage(message).toByteArray(Charsets.UTF_8),
            1,
            false
        )
        if (published) acceptMessage(message)
        return published
    }

    /**
     * Publishes the same payload on the app's own presence topic and on the group topic, always
     * claiming appOnline.
     */
    private fun publishPresence() {
        if (!transport.isConnected) return
        val payload = SocialProtocol.encodePresence(
            id = appId,
            alias = alias,
            appOnline = true,
            hostOnline = hostOnlineProvider(),
            timestamp = System.currentTimeMillis()
        ).toByteArray(Charsets.UTF_8)
        transport.publishSocial(SocialProtocol.presenceTopic(appId), payload, 0, false)
        transport.publishSocial(SocialProtocol.GROUP_TOPIC, payload, 1, false)
    }

    private fun handlePayload(topic: String, payload: ByteArray) {
        val text = String(payload, Charsets.UTF_8)
        Log.d(TAG, "message topic=$topic chars=${text.length}")
        // Presence is tried first, so a payload that decodes as presence is never treated as a
        // message.
        if (topic == SocialProtocol.GROUP_TOPIC) {
            // The lobby carries both presence announcements and group messages.
            SocialProtocol.decodePresence(text)?.let {
                acceptPresence(it)
                return
            }
            SocialProtocol.decodeMessage(text)?.let {
                // The topic decides the direct flag and overrides whatever the sender encoded:
                // group forces false, the inbox forces true.
                acceptMessage(it.copy(isDirect = false))
            }
            return
        }
        if (topic == SocialProtocol.inboxTopic(appId)) {
            SocialProtocol.decodeMessage(text)?.let {
                acceptMessage(it.copy(isDirect = true))
            }
            return
        }
        // Presence from other apps' topics is accepted. Payloads on any other topic are ignored.
        if (topic.endsWith("/presence")) {
            SocialProtocol.decodePresence(text)?.let(::acceptPresence)
        }
    }

    private fun acceptPresence(app: SocialApp) {
        // The sender's timestamp is replaced with the local receive time.
        val normalized = app.copy(
            timestamp = System.currentTimeMillis()
        )
        synchronized(presence) {
            presence[normalized.id] = normalized
        }
        main.post { onDirectoryChanged?.invoke() }
    }

    /**
     * Messages are deduplicated by id and trimmed from the oldest end: at 200 entries, one more
     * makes 201, and index 0 is removed. The whole file is then rewritten. Only other senders are
     * marked unread.
     */
    private fun acceptMessage(message: SocialMessage) {
        synchronized(historyLock) {
            if (history.any { it.id == message.id }) return
            history += message
            while (history.size > 200) {
                history.removeAt(0)
            }
            saveHistoryLocked()
            if (message.senderId != appId) {
                if (message.isDirect) unreadDirectSenders += message.senderId else unreadGroupSenders += message.senderId
            }
        }
        main.post {
            onMessage?.invoke(message)
            messageWatchers.forEach { it(message) }
        }
    }

    /**
     * Lambdas compare by equality, so pass the same instance to removeMessageWatcher.
     */
    fun addMessageWatcher(watcher: (SocialMessage) -> Unit) {
        messageWatchers.addIfAbsent(watcher)
    }

    fun removeMessageWatcher(watcher: (SocialMessage) -> Unit) {
        messageWatchers.remove(watcher)
    }

    private fun newMessage(
        text: String,
        trackTitle: String = "",
        trackSource: String = "",
        trackNumber: Int = 0,
        isDirect: Boolean = false
    ): SocialMessage {
        return SocialMessage(
            id = "${appId}-${System.currentTimeMillis()}-${UUID.randomUUID().toString().take(6)}",
            senderId = appId,
            senderAlias = alias,
            timestamp = System.currentTimeMillis(),
            text = text.take(1_000),
            trackTitle = trackTitle.take(200),
            trackSource = trackSource.take(20),
            trackNumber = trackNumber,
            isDirect = isDirect
        )
    }

    /**
     * A blank stored value counts as absent. A new id is "PAD" followed by 12 hex characters from
     * a random UUID with its dashes removed.
     */
    private fun ensureAppId(): String {
        val existing = prefs.getString("设备ID", "").orEmpty()
        if (existing.isNotBlank()) return existing
        val created = "PAD" + UUID.randomUUID().toString().replace("-", "").take(12)
        prefs.edit().putString("设备ID", created).apply()
        return created
    }

    /**
     * Uses the last four characters of appId.
     */
    private fun defaultAlias(): String = "VelriTra-${appId.takeLast(4)}"

    private fun historyFile(): File = File(context.filesDir, HISTORY_FILE)

    /**
     * Reads at most the last 200 lines, and treats a read failure as empty history. Lines that
     * fail to decode are dropped.
     */
    private fun loadHistory() {
        val loaded = runCatching {
            historyFile().readLines()
                .takeLast(200)
        }.getOrDefault(emptyList())
        synchronized(historyLock) {
            history.clear()
            history.addAll(loaded.mapNotNull(SocialProtocol::decodeMessage))
        }
    }

    /**
     * The caller must hold historyLock. Write failures are swallowed, so the in-memory history can
     * run ahead of the file.
     */
    private fun saveHistoryLocked() {
        runCatching {
            historyFile().writeText(
                history.joinToString(separator = "\n", transform = SocialProtocol::encodeMessage)
            )
        }
    }
}
