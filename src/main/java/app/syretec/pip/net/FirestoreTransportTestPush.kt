/*
 * Posts the same push request with an added test flag and reports the outcome as text instead of a
 * Result.
 */
package app.syretec.pip.net

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

internal suspend fun FirestoreTransport.testPush(uid: String, token: String): String = withContext(Dispatchers.IO) {
    val body = JSONObject(mapOf("to" to uid, "test" to true)).toString()
        .toRequestBody("application/json".toMediaType())
    val req = Request.Builder().url("$pushUrl/push")
        .header("Authorization", "Bearer $token").post(body).build()
    runCatching {
        // Gives the status code, a space and the body, e.g. "200 ok"; a missing body prints as
        // "null", and a thrown exception gives "Failed: " plus its message.
        http.newCall(req).execute().use { r -> "${r.code} " + r.body?.string() }
    }.getOrElse { "Failed: ${it.message}" }
}
