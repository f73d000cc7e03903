// Stands in for every HTTPS host the app names, on one server that picks by Host header:
//   www.cloudkeys.example  /cloud-queue/api/... (queue, hall, accounts, profile, score e-mail, store, orders, admin)
//   www.cloudkeys.example, music.example, www.catalog-host.example  /music-library/music-prince/... (catalog, files)
//   updates.example        /download/app/version.json and the package it names
//   www.vendor.example     /peer-gateway/peer-status (from the broker's connected client ids)
// All state is in memory. Orders stay pending (unpaid); only test code may call markShipped.
// Test code may also set breakRanges, so that ranged file replies break off halfway (a dropped connection).
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.KeyStore
import java.security.SecureRandom
import java.util.Base64
import java.util.concurrent.Executors
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import org.json.JSONArray
import org.json.JSONObject

class CloudStandIn(
    val adminId: String,
    private val connectedClients: () -> Set<String> = { emptySet() },
    val port: Int = 443,
    private val tlsDir: File = File(System.getProperty("stubs.tls.dir", "target/stubs-tls")),
) : AutoCloseable {
    class User(val userId: String, var alias: String, var level: Int = 1, var updatedAt: Long = now(), var email: String = "", var gender: String = "")
    class Account(var username: String, val email: String, var passwordHash: String, val userId: String)
    class Item(val requestId: String, val userId: String, val alias: String, val trackId: String, val title: String,
               val fileName: String, val path: String, val level: Int, val uploaded: Boolean, val createdAt: Long = now())
    class StoreItem(val trackId: String, val title: String, val path: String, val priceCents: Int, val description: String) {
        val fileName get() = path.substringAfterLast('/')
        var soldCount = 0
    }
    class Order(val orderId: String, val userId: String, val trackIds: List<String>, val amountCents: Int) {
        var status = "pending"; val createdAt = now(); var updatedAt = createdAt; var deliveredAt = 0L
        val expiresAt = createdAt + 24 * 3600_000L
    }
    class Email(val userId: String, val recipient: String, val subject: String, val fileName: String, val pdf: ByteArray)

    private class Fail(val code: Int, message: String) : Exception(message)

    // In-memory state, readable by tests.
    val users = LinkedHashMap<String, User>()
    val accounts = ArrayList<Account>()
    val queue = ArrayList<Item>()
    @Volatile var current: Item? = null; private set
    @Volatile var startedBy = ""; private set
    val uploads = HashMap<String, ByteArray>()
    val codes = HashMap<String, String>()                 // e-mail -> last sign-in / reset code
    val owned = HashMap<String, MutableSet<String>>()     // userId -> trackIds
    val orders = ArrayList<Order>()
    val emails = ArrayList<Email>()
    val store: List<StoreItem> = StandInFiles.tracks.mapIndexed { i, t ->
        StoreItem(t.id, t.title, t.path, if (i % 2 == 0) 0 else 300 + 100 * i, "Stand-in track ${t.title}")
    } + StoreItem("sf-piano", "Stand-in Piano SoundFont", StandInFiles.SOUNDFONT_PATH, 0, "A tiny SoundFont") +
        StoreItem("sf-grand", "Stand-in Grand SoundFont", StandInFiles.GRAND_SOUNDFONT_PATH, 1900, "A SoundFont in two parts")
    /** The Range headers of the file requests answered, in order (readable by tests). */
    val ranges = java.util.concurrent.CopyOnWriteArrayList<String>()
    /** Test-only: this many of the next ranged file replies break off halfway, as a dropped connection does. */
    @Volatile var breakRanges = 0
    /** Test-only: other bytes served at a library path (for example a damaged track file). */
    val libraryOverrides = HashMap<String, ByteArray>()
    var versionName = "3.15"
    var build = 217L
    var mandatory = false
    val packageName = "velritra-stand-in.apk"

    private val lock = Any()
    private var counter = 0
    private val random = SecureRandom()
    private lateinit var server: HttpsServer

    fun start(): CloudStandIn {
        val keys = KeyStore.getInstance("PKCS12").apply { File(tlsDir, "server.p12").inputStream().use { load(it, PASS) } }
        val ssl = SSLContext.getInstance("TLS").apply {
            init(KeyManagerFactory.getInstance("SunX509").apply { init(keys, PASS) }.keyManagers, null, null)
        }
        server = HttpsServer.create(InetSocketAddress(java.net.InetAddress.getByName("www.vendor.example"), port), 50)
        server.httpsConfigurator = HttpsConfigurator(ssl)
        server.executor = Executors.newCachedThreadPool { Thread(it, "cloud-stand-in").apply { isDaemon = true } }
        server.createContext("/") { ex -> runCatching { serve(ex) }.onFailure { it.printStackTrace() }; ex.close() }
        server.start()
        println("[cloud] HTTPS on ${server.address}, admin $adminId")
        return this
    }

    override fun close() = server.stop(0)

    /** Test-only: marks an order paid and shipped and its items owned. Nothing in the HTTP API can do this. */
    fun markShipped(orderId: String) = synchronized(lock) {
        val order = orders.first { it.orderId == orderId }
        order.status = "shipped"; order.deliveredAt = now(); order.updatedAt = order.deliveredAt
        owned.getOrPut(order.userId) { HashSet() } += order.trackIds
        order.trackIds.forEach { id -> store.find { it.trackId == id }?.let { it.soldCount++ } }
    }

    // ---- routing ----

    private fun serve(ex: HttpExchange) {
        val host = (ex.requestHeaders.getFirst("Host") ?: "").substringBefore(':').lowercase()
        val path = ex.requestURI.rawPath
        val library = "/music-library/music-prince/"
        when {
            host == "www.cloudkeys.example" && path.startsWith(API) -> api(ex, path.removePrefix(API))
            host in LIBRARY_HOSTS && path.startsWith(library) -> {
                val rel = URLDecoder.decode(path.removePrefix(library).replace("+", "%2B"), "UTF-8")
                if (rel == "catalog.json" && rel !in libraryOverrides) file(ex, StandInFiles.catalogJson().toByteArray(), "application/json")
                else (libraryOverrides[rel] ?: StandInFiles.libraryFiles[rel])?.let { file(ex, it, if (rel.endsWith(".sf2")) "audio/x-soundfont" else "audio/midi") }
                    ?: reply(ex, 404, error("No such file"))
            }
            host == "updates.example" && path == "/download/app/version.json" -> file(ex, JSONObject()
                .put("versionName", versionName).put("build", build).put("url", "https://updates.example/download/app/$packageName")
                .put("sha256", StandInFiles.sha256(StandInFiles.appPackage)).put("size", StandInFiles.appPackage.size)
                .put("notes", "Stand-in update").put("mandatory", mandatory).toString().toByteArray(), "application/json")
            host == "updates.example" && path == "/download/app/$packageName" ->
                file(ex, StandInFiles.appPackage, "application/vnd.android.package-archive")
            host == "www.vendor.example" && path == "/peer-gateway/peer-status" -> {
                val q = query(ex)
                val ids = connectedClients()
                val app = q["appClientId"].orEmpty()
                val device = q["deviceClientId"].orEmpty().replace(":", "")
                val appOnline = app.isNotEmpty() && ids.any { it.startsWith(app) }
                val deviceOnline = device.isNotEmpty() && ids.any { it.replace(":", "").equals(device, true) }
                reply(ex, 200, ok().put("appOnline", appOnline).put("deviceOnline", deviceOnline).put("samePublicIp", appOnline && deviceOnline))
            }
            else -> reply(ex, 404, error("Not found: $host$path"))
        }
    }

    /** GET or HEAD of a file, with Range: bytes=a-b answered by 206. */
    private fun file(ex: HttpExchange, bytes: ByteArray, type: String) {
        ex.responseHeaders.set("Content-Type", type)
        ex.responseHeaders.set("Accept-Ranges", "bytes")
        var from = 0L; var to = bytes.size - 1L; var code = 200
        Regex("""bytes=(\d*)-(\d*)""").matchEntire(ex.requestHeaders.getFirst("Range")?.trim() ?: "")?.let { m ->
            val (a, b) = m.destructured
            if (a.isEmpty()) from = maxOf(0L, bytes.size - (b.toLongOrNull() ?: 0L))
            else { from = a.toLong(); if (b.isNotEmpty()) to = minOf(to, b.toLong()) }
            if (from > to || from >= bytes.size) {
                ex.responseHeaders.set("Content-Range", "bytes */${bytes.size}")
                ex.sendResponseHeaders(416, -1); return
            }
            code = 206
            ex.responseHeaders.set("Content-Range", "bytes $from-$to/${bytes.size}")
        }
        val length = to - from + 1
        if (ex.requestMethod == "HEAD") {
            ex.responseHeaders.set("Content-Length", length.toString())
            ex.sendResponseHeaders(code, -1); return
        }
        ex.sendResponseHeaders(code, length)
        if (code == 206) ranges += ex.requestHeaders.getFirst("Range")
        if (code == 206 && synchronized(lock) { breakRanges > 0 && breakRanges-- > 0 }) {
            ex.responseBody.write(bytes, from.toInt(), (length / 2).toInt()); ex.responseBody.flush()
            throw java.io.IOException("stand-in: connection dropped halfway")
        }
        ex.responseBody.write(bytes, from.toInt(), length.toInt())
    }

    private fun reply(ex: HttpExchange, code: Int, json: JSONObject) {
        val bytes = json.toString().toByteArray()
        ex.responseHeaders.set("Content-Type", "application/json; charset=utf-8")
        ex.sendResponseHeaders(code, bytes.size.toLong())
        ex.responseBody.write(bytes)
    }

    private fun query(ex: HttpExchange): Map<String, String> =
        (ex.requestURI.rawQuery ?: "").split('&').filter { '=' in it }.associate {
            URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8")
        }

    // ---- cloud JSON API ----

    private fun api(ex: HttpExchange, endpoint: String) {
        val q = query(ex)
        val body = if (ex.requestMethod == "POST") ex.requestBody.readBytes().toString(Charsets.UTF_8).ifBlank { "{}" } else "{}"
        if (ex.requestMethod == "GET" && endpoint.startsWith("/hall/file/")) {
            val data = synchronized(lock) { uploads[endpoint.removePrefix("/hall/file/")] }
            return if (data == null) reply(ex, 404, error("No such upload")) else file(ex, data, "audio/midi")
        }
        val result = try {
            val b = JSONObject(body)
            synchronized(lock) { 200 to handle("${ex.requestMethod} $endpoint", q, b) }
        } catch (e: Fail) {
            e.code to error(e.message ?: "error")
        } catch (e: org.json.JSONException) {
            400 to error("Bad JSON: ${e.message}")
        }
        reply(ex, result.first, result.second)
    }

    private fun handle(call: String, q: Map<String, String>, b: JSONObject): JSONObject = when (call) {
        "GET /state" -> {
            val user = touch(need(q["userId"], "userId"), q["alias"].orEmpty())
            ok().put("user", JSONObject().put("userId", user.userId).put("alias", user.alias).put("level", user.level))
                .put("current", current?.let(::itemJson) ?: JSONObject.NULL).put("startedBy", startedBy)
                .put("queue", JSONArray(queue.map(::itemJson)))
        }
        "POST /request" -> {
            val user = touch(need(b, "userId"), b.optString("alias"))
            val item = Item(nextId("r"), user.userId, user.alias, need(b, "trackId"), b.optString("title"), b.optString("fileName"),
                need(b, "path"), user.level, false)
            queue += item
            ok().put("level", user.level).put("requestId", item.requestId)
        }
        "POST /action" -> { action(need(b, "actorId"), need(b, "action"), b.optString("requestId")); ok() }
        "POST /hall/upload" -> {
            val user = touch(need(b, "userId"), b.optString("alias"))
            val data = runCatching { Base64.getDecoder().decode(need(b, "dataBase64")) }.getOrElse { throw Fail(400, "dataBase64 is not Base64") }
            if (data.size < 14 || String(data, 0, 4) != "MThd") throw Fail(400, "Not a MIDI file")
            if (data.size > 2 shl 20) throw Fail(413, "File too large")
            val item = Item(nextId("u"), user.userId, user.alias, "", need(b, "title"), need(b, "fileName"), "", user.level, true)
            uploads[item.requestId] = data
            queue += item
            ok().put("requestId", item.requestId)
        }
        "POST /account/request_code" -> {
            val email = need(b, "email").lowercase()
            if ('@' !in email) throw Fail(400, "Invalid e-mail address")
            val account = accounts.find { it.email == email }
            sendCode(email)
            ok().put("mode", if (account == null) "register" else "login").put("username", account?.username.orEmpty())
        }
        "POST /account/verify_code" -> {
            val email = need(b, "email").lowercase()
            checkCode(email, need(b, "code"))
            var account = accounts.find { it.email == email }
            val created = account == null
            if (account == null) account = Account(uniqueName(email.substringBefore('@')), email, "", nextId("CK")).also { accounts += it }
            session(account).put("created", created)
        }
        "POST /account/register" -> {
            val username = need(b, "username"); val email = need(b, "email").lowercase(); val password = need(b, "password")
            if ('@' !in email) throw Fail(400, "Invalid e-mail address")
            if (password.length < 6) throw Fail(400, "Password must have at least 6 characters")
            if (accounts.any { it.username.equals(username, true) }) throw Fail(409, "Username already taken")
            val existing = accounts.find { it.email == email }
            if (existing != null && existing.passwordHash.isNotEmpty()) throw Fail(409, "E-mail already registered")
            val account = existing?.apply { this.username = username; passwordHash = hash(password) }
                ?: Account(username, email, hash(password), b.optString("userId").ifBlank { nextId("CK") }).also { accounts += it }
            session(account)
        }
        "POST /account/login" -> {
            val account = find(need(b, "account"))
            if (account == null || account.passwordHash.isEmpty() || account.passwordHash != hash(b.optString("password")))
                throw Fail(401, "Wrong account or password")
            session(account)
        }
        "POST /account/forgot" -> {
            val account = find(need(b, "account")) ?: throw Fail(404, "No such account")
            sendCode(account.email)
            ok().put("email", account.email)
        }
        "POST /account/reset" -> {
            val account = find(need(b, "account")) ?: throw Fail(404, "No such account")
            checkCode(account.email, need(b, "code"))
            val password = need(b, "newPassword")
            if (password.length < 6) throw Fail(400, "Password must have at least 6 characters")
            account.passwordHash = hash(password)
            ok().put("username", account.username).put("email", account.email)
        }
        "POST /profile" -> {
            touch(need(b, "userId"), b.optString("alias")).apply { email = b.optString("email"); gender = b.optString("gender") }
            ok()
        }
        "POST /email/score" -> {
            val recipient = need(b, "recipient")
            if ('@' !in recipient) throw Fail(400, "Invalid recipient")
            val fileName = need(b, "fileName")
            if (!fileName.endsWith(".pdf", true)) throw Fail(400, "Attachment must be a PDF")
            val pdf = runCatching { Base64.getDecoder().decode(need(b, "pdfBase64")) }.getOrElse { throw Fail(400, "pdfBase64 is not Base64") }
            emails += Email(need(b, "userId"), recipient, b.optString("subject"), fileName, pdf)
            println("[cloud] score e-mail to $recipient: ${b.optString("subject")} ($fileName, ${pdf.size} bytes)")
            ok()
        }
        "GET /store" -> {
            val userId = need(q["userId"], "userId")
            touch(userId, q["alias"].orEmpty())
            ok().put("items", JSONArray(store.map { s ->
                JSONObject().put("trackId", s.trackId).put("title", s.title).put("fileName", s.fileName).put("path", s.path)
                    .put("priceCents", s.priceCents).put("owned", s.trackId in owned[userId].orEmpty()).put("description", s.description)
                    .put("available", true).put("status", "ready").put("soldCount", s.soldCount).put("ratingIndex", 100)
            }))
        }
        "POST /store/purchase" -> {
            val userId = need(b, "userId")
            val item = storeItem(need(b, "trackId"))
            if (item.priceCents > 0) throw Fail(402, "This item is not free; place an order")
            if (owned.getOrPut(userId) { HashSet() }.add(item.trackId)) item.soldCount++
            ok()
        }
        "GET /store/orders" -> {
            val userId = need(q["userId"], "userId")
            ok().put("orders", JSONArray(orders.filter { it.userId == userId }.map(::orderJson)))
        }
        "POST /store/order" -> {
            val userId = need(b, "userId")
            val ids = b.optJSONArray("trackIds")?.let { a -> (0 until a.length()).map { a.optString(it) } }.orEmpty().filter { it.isNotBlank() }.distinct()
            if (ids.isEmpty()) throw Fail(400, "The cart is empty")
            val items = ids.map(::storeItem)
            items.find { it.trackId in owned[userId].orEmpty() }?.let { throw Fail(409, "Already owned: ${it.title}") }
            val order = Order(nextId("o"), userId, ids, items.sumOf { it.priceCents })
            orders += order
            ok().put("order", orderJson(order))
        }
        "POST /store/cancel" -> {
            val userId = need(b, "userId")
            val order = orders.find { it.orderId == need(b, "orderId") && it.userId == userId } ?: throw Fail(404, "No such order")
            if (order.status != "pending" || now() > order.expiresAt) throw Fail(409, "Only a pending order can be cancelled")
            order.status = "cancelled"; order.updatedAt = now()
            ok().put("order", orderJson(order))
        }
        "GET /admin/check" -> ok().put("admin", q["userId"] == adminId)
        "GET /admin/users" -> {
            requireAdmin(q["actorId"])
            ok().put("users", JSONArray(users.values.map {
                JSONObject().put("userId", it.userId).put("alias", it.alias).put("level", it.level).put("updatedAt", it.updatedAt)
            }))
        }
        "POST /admin/level" -> {
            requireAdmin(b.optString("actorId"))
            val user = users[need(b, "userId")] ?: throw Fail(404, "No such user")
            val level = b.optInt("level", 0)
            if (level !in 1..9) throw Fail(400, "Invalid level")
            user.level = level; user.updatedAt = now()
            ok()
        }
        else -> throw Fail(404, "Unknown endpoint $call")
    }

    private fun action(actorId: String, action: String, requestId: String) {
        val actor = users[actorId]
        val item = if (action == "advance") null else queue.find { it.requestId == requestId } ?: throw Fail(404, "No such request")
        val privileged = actorId == adminId || (actor?.level ?: 1) >= 3
        if (item != null && item.userId != actorId && !privileged) throw Fail(403, "Not allowed")
        when (action) {
            "delete" -> queue.remove(item)
            "first" -> { queue.remove(item); queue.add(0, item!!) }
            "play" -> { queue.remove(item); current = item; startedBy = actorId }
            "advance" -> { current = if (queue.isEmpty()) null else queue.removeAt(0); startedBy = actorId }
            else -> throw Fail(400, "Unknown action $action")
        }
    }

    private fun requireAdmin(actorId: String?) { if (actorId != adminId) throw Fail(403, "Administrators only") }

    private fun touch(userId: String, alias: String): User =
        users.getOrPut(userId) { User(userId, alias) }.apply { if (alias.isNotBlank() && alias != this.alias) { this.alias = alias; updatedAt = now() } }

    private fun sendCode(email: String) {
        val code = "%06d".format(random.nextInt(1_000_000))
        codes[email] = code
        println("[cloud] code for $email: $code")
    }

    private fun checkCode(email: String, code: String) {
        // 403, as a 401 to a streamed POST reaches the JDK's HttpURLConnection without its body.
        if (codes[email] == null || codes[email] != code.trim()) throw Fail(403, "Wrong or expired code")
        codes.remove(email)
    }

    private fun find(account: String) = account.trim().lowercase().let { a -> accounts.find { it.email == a || it.username.lowercase() == a } }

    private fun uniqueName(base: String): String {
        var name = base.ifBlank { "user" }; var k = 1
        while (accounts.any { it.username.equals(name, true) }) name = "$base${++k}"
        return name
    }

    private fun session(a: Account) = ok().put("username", a.username).put("email", a.email).put("userId", a.userId)

    private fun storeItem(id: String) = store.find { it.trackId == id } ?: throw Fail(404, "No such item $id")

    private fun itemJson(i: Item) = JSONObject().put("requestId", i.requestId).put("userId", i.userId).put("alias", i.alias)
        .put("trackId", i.trackId).put("title", i.title).put("fileName", i.fileName).put("path", i.path).put("location", "Loopback")
        .put("level", i.level).put("createdAt", i.createdAt).put("uploaded", i.uploaded)

    private fun orderJson(o: Order) = JSONObject().put("orderId", o.orderId).put("trackId", o.trackIds.first())
        .put("amountCents", o.amountCents).put("status", o.status).put("createdAt", o.createdAt).put("updatedAt", o.updatedAt)
        .put("expiresAt", o.expiresAt).put("deliveredAt", o.deliveredAt).put("trackIds", JSONArray(o.trackIds))

    private fun need(b: JSONObject, key: String) = need(b.optString(key), key)

    private fun need(v: String?, key: String) = v?.trim()?.takeIf { it.isNotEmpty() } ?: throw Fail(400, "Missing $key")

    private fun nextId(prefix: String) = "$prefix${++counter}${"%04X".format(random.nextInt(0x10000))}"

    private fun hash(s: String) = StandInFiles.sha256(s.toByteArray())

    private fun ok() = JSONObject().put("ok", true)

    private fun error(message: String) = JSONObject().put("ok", false).put("error", message)

    companion object {
        private const val API = "/cloud-queue/api"
        private val PASS = "changeit".toCharArray()
        private val LIBRARY_HOSTS = setOf("www.cloudkeys.example", "music.example", "www.catalog-host.example")
        fun now() = System.currentTimeMillis()
    }
}
