/*
 * Calls the cloud service's admin endpoints: whether this app's user is an admin, the user list
 * and setting a user's membership level, through CloudQueueClient's request (BASE_URL, headers,
 * timeouts, and a call fails unless the status is 2xx and the body says `"ok": true`).
 * Every call blocks, so callers run it off the main thread. The acting user is the app id read
 * from the application's `social` property at the moment of the call.
 */
package com.velritra.native421

import java.io.IOException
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

    /** Requests go through CloudQueueClient's request contract. */
    private val client: CloudQueueClient
        get() = CloudQueueClient(PianoApplication.instance)

    private fun request(method: String, endpoint: String, body: JSONObject?) = client.request(method, endpoint, body)

    private fun encode(value: String) = client.encode(value)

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
