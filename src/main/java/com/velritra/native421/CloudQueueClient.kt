/*
 * Wraps an HTTP JSON service for a shared playback queue, a track store with orders, account
 * sign-in and recovery, profile updates, uploads and emailing score PDFs. Every public call builds
 * a JSON body or query string and passes it to `request`, which opens one connection, sends the
 * body, and either returns the parsed JSON object or throws. Most calls read the user's `appId`
 * and `alias` from the application's `social` property at the moment of the call, so they always
 * use the current identity. Private parsers turn the response objects into queue, store and order
 * models, with defaults filled in for missing fields.
 */
package com.velritra.native421

import android.content.Context
import android.util.Base64
import android.util.Log
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.Locale
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class CloudQueueClient(private val context: Context) {
    /**
     * The application context must be a `PianoApplication`, or constructing this client throws
     * `ClassCastException`.
     */
    private val app = context.applicationContext as PianoApplication

    @Throws(IOException::class, JSONException::class)
    fun loadState(): CloudQueueState {
        val identity = app.social
        return parseState(
            request(
                "GET",
                "/state?userId=${encode(identity.appId)}&alias=${encode(identity.alias)}",
                null,
            ),
        )
    }

    @Throws(IOException::class, JSONException::class)
    fun requestTrack(trackId: String, title: String, fileName: String, path: String): Int {
        val identity = app.social
        val response =
            request(
                "POST",
                "/request",
                JSONObject()
                    .put("userId", identity.appId)
                    .put("alias", identity.alias)
                    .put("trackId", trackId)
                    .put("title", title)
                    .put("fileName", fileName)
                    .put("path", path),
            )
        // If the response has no `level` field, the level defaults to 1, the same default
        // `parseState` and `parseItem` use.
        return response.optInt("level", 1)
    }

    fun delete(item: CloudQueueItem) = action("delete", item.requestId)

    fun moveFirst(item: CloudQueueItem) = action("first", item.requestId)

    fun play(item: CloudQueueItem) = action("play", item.requestId)

    /**
     * An advance names no item, so `action` is sent with an empty `requestId`.
     */
    fun advance() = action("advance", "")

    /**
     * Uploaded items are fetched by their `requestId` from the service's file endpoint. All other
     * items resolve through the catalog path, with each segment encoded.
     */
    fun trackUrl(item: CloudQueueItem): String =
        if (item.uploaded) "$BASE_URL/hall/file/${item.requestId}"
        else catalogTrackUrl(item.path)

    @Throws(IOException::class, JSONException::class)
    fun uploadTrack(title: String, fileName: String, bytes: ByteArray): JSONObject {
        val identity = app.social
        return request(
            "POST",
            "/hall/upload",
            JSONObject()
                .put("userId", identity.appId)
                .put("alias", identity.alias)
                .put("title", title)
                .put("fileName", fileName)
                .put("dataBase64", Base64.encodeToString(bytes, Base64.NO_WRAP)),
        )
    }

    @Throws(IOException::class, JSONException::class)
    fun requestAuthCode(email: String): Pair<String, String> {
        val response = request("POST", "/account/request_code", JSONObject().put("email", email.trim()))
        // Returns the pair (mode, username). A missing mode becomes "register" and a missing
        // username becomes an empty string.
        return response.optString("mode", "register") to response.optString("username")
    }

    @Throws(IOException::class, JSONException::class)
    fun verifyAuthCode(email: String, code: String): Pair<AccountSession, Boolean> {
        val response =
            request(
                "POST",
                "/account/verify_code",
                JSONObject()
                    .put("email", email.trim())
                    .put("code", code.trim()),
            )
        // The Boolean is false unless the server explicitly reports `created` as true.
        return AccountSession(
            username = response.optString("username"),
            email = response.optString("email"),
            userId = response.optString("userId"),
        ) to response.optBoolean("created", false)
    }

    @Throws(IOException::class, JSONException::class)
    fun registerAccount(username: String, email: String, password: String): AccountSession {
        val response =
            request(
                "POST",
                "/account/register",
                JSONObject()
                    .put("username", username.trim())
                    .put("email", email.trim())
                    .put("password", password)
                    .put("userId", app.social.appId),
            )
        return AccountSession(
            username = response.optString("username"),
            email = response.optString("email"),
            userId = response.optString("userId"),
        )
    }

    @Throws(IOException::class, JSONException::class)
    fun loginAccount(account: String, password: String): AccountSession {
        val response =
            request(
                "POST",
                "/account/login",
                JSONObject()
                    .put("account", account.trim())
                    .put("password", password),
            )
        return AccountSession(
            username = response.optString("username"),
            email = response.optString("email"),
            userId = response.optString("userId"),
        )
    }

    @Throws(IOException::class, JSONException::class)
    fun forgotPassword(account: String): String =
        request("POST", "/account/forgot", JSONObject().put("account", account.trim()))
            .optString("email")

    @Throws(IOException::class, JSONException::class)
    fun resetPassword(account: String, code: String, newPassword: String): AccountSession {
        val response =
            request(
                "POST",
                "/account/reset",
                JSONObject()
                    .put("account", account.trim())
                    .put("code", code.trim())
                    .put("newPassword", newPassword),
            )
        // The reset response is not read for an id, so the returned session always has an empty
        // `userId`.
        return AccountSession(
            username = response.optString("username"),
            email = response.optString("email"),
            userId = "",
        )
    }

    @Throws(IOException::class, JSONException::class)
    fun updateProfile(email: String, gender: String) {
        val identity = app.social
        request(
            "POST",
            "/profile",
            JSONObject()
                .put("userId", identity.appId)
                .put("alias", identity.alias)
                .put("email", email.trim())
                .put("gender", gender.trim()),
        )
    }

    /**
     * The attachment name comes from `scoreFileName`, so it is a valid file name that always ends
     * in .pdf.
     */
    @Throws(IOException::class, JSONException::class)
    fun emailScore(recipient: String, title: String, pdfData: ByteArray): JSONObject =
        request(
            "POST",
            "/email/score",
            JSONObject()
                .put("userId", app.social.appId)
                .put("recipient", recipient.trim())
                .put("subject", "CloudKeys sheet music - $title")
                .put("fileName", scoreFileName(title))
                .put("pdfBase64", Base64.encodeToString(pdfData, Base64.NO_WRAP)),
        )

    /**
     * Absolute http or https links are returned unchanged, in any letter case. Root-relative paths
     * are joined to the site host without encoding. Anything else is treated as a catalog path.
     * For example, "/img/a.png" gets the host prefix, while "Jazz/A B.mp3" goes to
     * `catalogTrackUrl`.
     */
    fun storeItemUrl(path: String): String =
        when {
            path.startsWith("https://", ignoreCase = true) -> path
            path.startsWith("http://", ignoreCase = true) -> path
            path.startsWith("/") -> "https://www.cloudkeys.example$path"
            else -> catalogTrackUrl(path)
        }

    /**
     * Splitting on '/' and encoding each segment keeps the separators intact. For example,
     * "Jazz/My Song.mp3" becomes ".../Jazz/My%20Song.mp3".
     */
    fun catalogTrackUrl(path: String): String =
        "https://www.cloudkeys.example/music-library/music-prince/" +
            path.split('/').joinToString("/") { encode(it) }

    @Throws(IOException::class, JSONException::class)
    fun loadStore(): List<CloudStoreItem> {
        val identity = app.social
        val array =
            request(
                "GET",
                "/store?userId=${encode(identity.appId)}&alias=${encode(identity.alias)}",
                null,
            ).optJSONArray("items") ?: JSONArray()
        // A linked set keeps only the first item for each trackId, in server order. Entries with a
        // missing trackId all share the empty string, so only the first of them survives.
        val seenTrackIds = linkedSetOf<String>()
        return (0 until array.length()).mapNotNull { index ->
            val item = array.optJSONObject(index) ?: return@mapNotNull null
            val actuallyOwned = item.optBoolean("owned")
            val trackId = item.optString("trackId")
            if (!seenTrackIds.add(trackId)) return@mapNotNull null
            CloudStoreItem(
                trackId = trackId,
                title = item.optString("title"),
                fileName = item.optString("fileName"),
                path = item.optString("path"),
                priceCents = item.optInt("priceCents"),
                owned = actuallyOwned,
                description = item.optString("description"),
                available =
                    CloudStoreAvailability.isReady(
                        if (item.has("available")) item.optBoolean("available") else null,
                        item.optString("status"),
                    ),
                soldCount = item.optInt("soldCount"),
                ratingIndex = item.optInt("ratingIndex", 100).coerceIn(0, 100),
            )
        }
    }

    @Throws(IOException::class, JSONException::class)
    fun claimFreeItem(item: CloudStoreItem): Boolean {
        // An unavailable item throws `IllegalArgumentException` before any network call.
        require(item.available) { "This item is being prepared and is not available yet" }
        // A paid item the user does not own returns false with no request. An owned item returns
        // true with no request. Only a free item that is not owned reaches the purchase endpoint.
        if (!item.owned && item.priceCents > 0) return false
        if (item.owned) return true
        val identity = app.social
        request(
            "POST",
            "/store/purchase",
            JSONObject()
                .put("userId", identity.appId)
                .put("alias", identity.alias)
                .put("trackId", item.trackId),
        )
        return true
    }

    @Throws(IOException::class, JSONException::class)
    fun loadStoreOrders(): List<CloudStoreOrder> {
        val identity = app.social
        val array =
            request("GET", "/store/orders?userId=${encode(identity.appId)}", null)
                .optJSONArray("orders") ?: JSONArray()
        // Non-object entries are skipped. Every remaining entry goes through `parseStoreOrder`.
        return (0 until array.length()).mapNotNull { index ->
            array.optJSONObject(index)?.let(::parseStoreOrder)
        }
    }

    @Throws(IOException::class, JSONException::class)
    fun createStoreOrder(items: List<CloudStoreItem>): CloudStoreOrder {
        // Both checks run before the identity is read or any network call is made, and both throw
        // `IllegalArgumentException`.
        require(items.isNotEmpty()) { "The cart is empty" }
        require(items.all { it.available }) { "This item is being prepared and is not available yet" }
        val identity = app.social
        val trackIds = JSONArray().apply { items.forEach { put(it.trackId) } }
        val order = request(
            "POST",
            "/store/order",
            JSONObject()
                .put("userId", identity.appId)
                .put("alias", identity.alias)
                .put("trackIds", trackIds),
        ).optJSONObject("order") ?: error("The server did not return an order")
        return parseStoreOrder(order)
    }

    @Throws(IOException::class, JSONException::class)
    fun cancelStoreOrder(order: CloudStoreOrder): CloudStoreOrder {
        val identity = app.social
        val updated = request(
            "POST",
            "/store/cancel",
            JSONObject()
                .put("userId", identity.appId)
                .put("orderId", order.orderId),
        ).optJSONObject("order") ?: error("The server did not return an order")
        return parseStoreOrder(updated)
    }

    /**
     * Shared by `delete`, `moveFirst`, `play` and `advance`. The service tells them apart only by
     * the `action` name.
     */
    private fun action(name: String, requestId: String) {
        val identity = app.social
        request(
            "POST",
            "/action",
            JSONObject()
                .put("actorId", identity.appId)
                .put("alias", identity.alias)
                .put("action", name)
                .put("requestId", requestId),
        )
    }

    @Throws(IOException::class, JSONException::class)
    internal fun request(method: String, endpoint: String, body: JSONObject?): JSONObject {
        val encodedBody = body?.toString()?.toByteArray(Charsets.UTF_8)
        Log.i("CloudKeys-CloudRequest", "$method $endpoint bytes=${encodedBody?.size ?: 0}")
        val connection =
            (URL("$BASE_URL$endpoint").openConnection() as HttpURLConnection).apply {
                requestMethod = method
                // Connecting may take up to 15 seconds and reading up to 180 seconds, which covers
                // slow uploads and email sends.
                connectTimeout = 15_000
                readTimeout = 180_000
                setRequestProperty("User-Agent", "CloudKeys-Android/1.0")
                setRequestProperty("Accept", "application/json")
                if (encodedBody != null) {
                    doOutput = true
                    // Stream the body with a known length instead of buffering it.
                    setFixedLengthStreamingMode(encodedBody.size)
                    // Headers are set before `outputStream` is touched, because
                    // `HttpURLConnection` rejects request properties once the connection is open.
                    setRequestProperty("Content-Type", "application/json; charset=utf-8")
                    // `use` closes the stream after writing, so the request body is complete
                    // before `responseCode` is read.
                    outputStream.use { it.write(encodedBody) }
                }
            }
        val code = connection.responseCode
        // For non-2xx responses the error stream is read. It can be null, and then `text` is
        // empty.
        val stream = if (code in 200..299) connection.inputStream else connection.errorStream
        val text = stream?.bufferedReader()?.use { it.readText() }.orEmpty()
        // An empty or non-JSON body is replaced by an object holding a generic `error`, so the
        // exception below still carries a readable message.
        val response =
            runCatching { JSONObject(text) }
                .getOrElse { JSONObject().put("error", "The server returned invalid data") }
        // Success needs both a 2xx status and `"ok": true`. A 200 response without `ok` still
        // throws, using the server's `error` text or, failing that, a message with the status
        // code.
        if (code !in 200..299 || !response.optBoolean("ok", false)) {
            throw IllegalStateException(
                response.optString("error", "Cloud playback service error ($code)"),
            )
        }
        return response
    }

    private fun parseState(root: JSONObject): CloudQueueState {
        // A missing `user` object gives level 1.
        val user = root.optJSONObject("user")
        val current = root.optJSONObject("current")?.let(::parseItem)
        val array = root.optJSONArray("queue") ?: JSONArray()
        val queue = mutableListOf<CloudQueueItem>()
        for (index in 0 until array.length()) {
            // Non-object queue entries are skipped through `continue`. A valid object with no
            // `requestId` makes `parseItem` throw, which fails the whole `loadState` call.
            queue += parseItem(array.optJSONObject(index) ?: continue)
        }
        return CloudQueueState(
            level = user?.optInt("level", 1) ?: 1,
            current = current,
            startedBy = root.optString("startedBy"),
            queue = queue,
        )
    }

    @Throws(JSONException::class)
    private fun parseItem(item: JSONObject) =
        CloudQueueItem(
            requestId = item.getString("requestId"),
            userId = item.optString("userId"),
            alias = item.optString("alias"),
            trackId = item.optString("trackId"),
            title = item.optString("title"),
            fileName = item.optString("fileName"),
            path = item.optString("path"),
            location = item.optString("location").ifBlank { "Unknown region" },
            level = item.optInt("level", 1),
            createdAt = item.optLong("createdAt"),
            uploaded = item.optBoolean("uploaded", false),
        )

    private fun parseStoreOrder(item: JSONObject): CloudStoreOrder {
        // Blank ids are dropped from the list. If nothing is left, the single `trackId` field is
        // used instead, or an empty list when that is also blank.
        val trackIds =
            item.optJSONArray("trackIds")?.let { array ->
                (0 until array.length()).mapNotNull { index ->
                    array.optString(index).takeIf(String::isNotBlank)
                }
            }.orEmpty()
        return CloudStoreOrder(
            orderId = item.optString("orderId"),
            trackId = item.optString("trackId"),
            amountCents = item.optInt("amountCents"),
            status = CloudOrderStatus.fromWire(item.optString("status")),
            createdAt = item.optLong("createdAt"),
            updatedAt = item.optLong("updatedAt"),
            expiresAt = item.optLong("expiresAt"),
            deliveredAt = item.optLong("deliveredAt"),
            trackIds = trackIds.ifEmpty { listOf(item.optString("trackId")).filter(String::isNotBlank) },
        )
    }

    /**
     * `URLEncoder` does form encoding, which turns spaces into '+'. Those are rewritten to %20 so
     * the result also works in path segments. A literal '+' is already %2B by then, so the rewrite
     * does not touch it. For example, "a b+c" becomes "a%20b%2Bc".
     */
    internal fun encode(value: String): String =
        URLEncoder.encode(value, Charsets.UTF_8.name()).replace("+", "%20")

    /**
     * Each run of path-unsafe characters or line breaks becomes a single underscore. The result is
     * trimmed and cut to 80 characters, so the name is at most 84 characters with the extension.
     * For example, "Nocturne: Op.9?" becomes "Nocturne_ Op.9_.pdf", and a blank title becomes
     * "CloudKeys-score.pdf".
     */
    private fun scoreFileName(title: String): String {
        val base =
            title
                .replace(Regex("""[\\/:*?"<>|\r\n]+"""), "_")
                .trim()
                .take(80)
                .ifBlank { "CloudKeys-score" }
        // The extension check ignores case, so a title ending in ".PDF" is kept as it is.
        return if (base.lowercase(Locale.ROOT).endsWith(".pdf")) base else "$base.pdf"
    }

    companion object {
        /**
         * The root for every endpoint in `request` and for uploaded-track links in `trackUrl`.
         */
        const val BASE_URL: String = "https://www.cloudkeys.example/cloud-queue/api"
    }
}
