/*
 * Calls the cloud service's admin endpoints: whether this app's user is an admin, the user list
 * and setting a user's membership level. It follows CloudQueueClient's conventions (BASE_URL,
 * headers, timeouts, and a call fails unless the status is 2xx and the body says `"ok": true`).
 * Every call blocks, so callers run it off the main thread. The acting user is the app id read
 * from the application's `social` property at the moment of the call.
 */
package com.velritra.native421

import android.util.Log
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class CloudAdminClient {
    data class ManagedUser(
        val id: String,
        val alias: String,
        val level: Int,
        /** Milliseconds since the epoch; 0 when the service sends none. */
        val updatedAt: Long,
    )

    /**
     * The client is built without a Context (for example as an activity's field), so the
     * application is looked up only when a call runs.
     */
    private val appId: String
        get() = PianoApplication.instance.social.appId

    @Throws(IOException::class, JSONException::class)
    fun isAdmin(): Boolean =
        request("GET", "/admin/check?userId=${encode(appId)}", null).optBoolean("admin", false)

    @Throws(IOException::class, JSONException::class)
    fun loadUsers(): List<ManagedUser> {
        val array =
            request("GET", "/admin/users?actorId=${encode(appId)}", null)
                .optJSONArray("users") ?: JSONArray()
        // Non-object entries and entries without a user id are skipped; a missing level reads
        // as 1, the default CloudQueueClient also uses.
        return (0 until array.length()).mapNotNull { index ->
            array.optJSONObject(index)?.let { item ->
                ManagedUser(
                    id = item.optString("userId"),
                    alias = item.optString("alias"),
                    level = item.optInt("level", 1),
                    updatedAt = item.optLong("updatedAt"),
                )
            }?.takeIf { it.id.isNotBlank() }
        }
    }

    @Throws(IOException::class, JSONException::class)
    fun setLevel(user: ManagedUser, level: Int) {
        request(
            "POST",
            "/admin/level",
            JSONObject()
                .put("actorId", appId)
                .put("userId", user.id)
                .put("level", level),
        )
    }

    /** Same request contract as CloudQueueClient.request, whose helper is private to it. */
    @Throws(IOException::class, JSONException::class)
    private fun request(method: String, endpoint: String, body: JSONObject?): JSONObject {
        val encodedBody = body?.toString()?.toByteArray(Charsets.UTF_8)
        Log.i("CloudKeys-CloudRequest", "$method $endpoint bytes=${encodedBody?.size ?: 0}")
        val connection =
            (URL("${CloudQueueClient.BASE_URL}$endpoint").openConnection() as HttpURLConnection).apply {
                requestMethod = method
                connectTimeout = 15_000
                readTimeout = 180_000
                setRequestProperty("User-Agent", "CloudKeys-Android/1.0")
                setRequestProperty("Accept", "application/json")
                if (encodedBody != null) {
                    doOutput = true
                    setFixedLengthStreamingMode(encodedBody.size)
                    setRequestProperty("Content-Type", "application/json; charset=utf-8")
                    outputStream.use { it.write(encodedBody) }
                }
            }
        val code = connection.responseCode
        val stream = if (code in 200..299) connection.inputStream else connection.errorStream
        val text = stream?.bufferedReader()?.use { it.readText() }.orEmpty()
        val response =
            runCatching { JSONObject(text) }
                .getOrElse { JSONObject().put("error", "The server returned invalid data") }
        if (code !in 200..299 || !response.optBoolean("ok", false)) {
            throw IllegalStateException(
                response.optString("error", "Cloud playback service error ($code)"),
            )
        }
        return response
    }

    /** Form encoding with spaces as %20, as CloudQueueClient encodes query values. */
    private fun encode(value: String): String =
        URLEncoder.encode(value, Charsets.UTF_8.name()).replace("+", "%20")

    companion object {
        /** The levels an admin may give, lowest first; they are NetSelectionQuota's tiers. */
        val assignableLevels: List<Int> = listOf(1, 2, 3)

        /**
         * Names the membership tiers as NetSelectionQuota.limitFor counts them: 3 or more is the
         * 100-track tier, 2 the 50-track tier, and anything lower the 10-track tier.
         */
        fun levelLabel(level: Int): String = when {
            level >= 3 -> "Premium"
            level == 2 -> "Advanced"
            else -> "Basic"
        }
    }
}
