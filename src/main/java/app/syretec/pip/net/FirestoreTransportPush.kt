/*
 * Asks the push service to notify one uid by posting a JSON body with a bearer token, running the
 * blocking OkHttp call on the IO dispatcher.
 */
package app.syretec.pip.net

import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

internal suspend fun FirestoreTransport.push(toUid: String, token: String): Result<Unit> = withContext(Dispatchers.IO) {
    val body = JSONObject(mapOf("to" to toUid)).toString()
        .toRequestBody("application/json".toMediaType())
    val req = Request.Builder().url("$pushUrl/push")
        .header("Authorization", "Bearer $token").post(body).build()
    // The Result fails only when the call throws; an HTTP error status is just logged and still
    // counts as success.
    runCatching {
        http.newCall(req).execute().use { r ->
            if (!r.isSuccessful) Log.w("Pip", "push ${r.code}")
        }
    }.onFailure { Log.w("Pip", "push failed: $it") }
}
