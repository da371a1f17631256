/*
 * Backs up and restores a single file in the app's private Google Drive appDataFolder. authorize
 * gets an OAuth token from Play Services, or a consent intent whose result tokenFromConsent turns
 * into a token. The token is then passed to each REST call (find, upload, download, delete), and
 * each call runs blocking OkHttp on Dispatchers.IO. upload calls find first to choose between
 * creating the file and updating it. Failed HTTP responses throw IllegalStateException via
 * error(), while authorization failures come back as Auth.Failed instead of throwing.
 */
package app.syretec.pip.backup

import android.app.Activity
import android.app.PendingIntent
import android.content.Intent
import com.google.android.gms.auth.api.identity.AuthorizationRequest
import com.google.android.gms.auth.api.identity.Identity
import com.google.android.gms.common.api.Scope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.tasks.await
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.io.FileOutputStream
import java.util.concurrent.TimeUnit

/**
 * Google Drive `appdata` client. `drive.appdata` is a hidden folder private to this app.
 * Auth comes from Google Play Services. REST is called with OkHttp.
 */
class Drive {

    /**
     * callTimeout covers the whole call, including the request and response bodies, so one long
     * upload or download can run for up to ten minutes.
     */
    private val http = OkHttpClient.Builder()
        .callTimeout(10, TimeUnit.MINUTES)
        .build()

    /** Drive REST's origin; the setting "pip.driveUrl" points it elsewhere, e.g. at a local server. */
    private val base = System.getProperty("pip.driveUrl") ?: "https://www.googleapis.com"

    /**
     * One of three outcomes of authorize, so callers must handle consent and failure without
     * catching exceptions.
     */
    sealed class Auth {
        data class Token(val token: String) : Auth()
        data class NeedsConsent(val intent: PendingIntent) : Auth()
        data class Failed(val message: String) : Auth()
    }

    /** Resolve an OAuth token for the Drive appDataFolder, silently when already granted. */
    suspend fun authorize(activity: Activity): Auth = try {
        val req = AuthorizationRequest.builder()
            .setRequestedScopes(listOf(Scope(SCOPE)))
            .build()
        val result = Identity.getAuthorizationClient(activity).authorize(req).await()
        when {
            // A pending consent is checked before the token: the caller must launch this intent
            // and pass its result to tokenFromConsent.
            result.hasResolution() -> Auth.NeedsConsent(result.pendingIntent!!)
            result.accessToken != null -> Auth.Token(result.accessToken!!)
            else -> Auth.Failed("No access token")
        }
    } catch (e: Exception) {
        Auth.Failed(e.message ?: "Authorization failed")
    }

    /** Pull the token out of the Play Services consent activity result, or null on failure. */
    fun tokenFromConsent(activity: Activity, data: Intent?): String? =
        runCatching {
            // A null token and any exception thrown here, for example on a missing or foreign
            // intent, both end up as null.
            Identity.getAuthorizationClient(activity).getAuthorizationResultFromIntent(data).accessToken
        }.getOrNull()

    /**
     * modified is Drive's modifiedTime text, or an empty string when absent; size is in bytes, 0
     * when absent or unparsable.
     */
    data class Remote(val id: String, val modified: String, val size: Long)

    private fun auth(token: String, b: Request.Builder): Request =
        b.header("Authorization", "Bearer $token").build()

    /** Find the backup file in appDataFolder, or null. */
    suspend fun find(token: String): Remote? = withContext(Dispatchers.IO) {
        val q = "name='$FILE_NAME'"
        val url = "$base/drive/v3/files" +
            "?spaces=appDataFolder" +
            "&fields=files(id,name,modifiedTime,size)" +
            "&q=" + java.net.URLEncoder.encode(q, "UTF-8")
        http.newCall(auth(token, Request.Builder().url(url))).execute().use { resp ->
            if (!resp.isSuccessful) error("Drive list failed: ${resp.code}")
            // A reply with no "files" array or an empty one counts as not found; if several files
            // share the name, only the first is used.
            val files = JSONObject(resp.body!!.string()).optJSONArray("files") ?: return@use null
            if (files.length() == 0) return@use null
            val f = files.getJSONObject(0)
            Remote(
                id = f.getString("id"),
                modified = f.optString("modifiedTime"),
                size = f.optString("size", "0").toLongOrNull() ?: 0L,
            )
        }
    }

    /** Upload [file] to appDataFolder, updating the existing file in place if present. */
    suspend fun upload(token: String, file: File): Remote? = withContext(Dispatchers.IO) {
        val existing = find(token)
        // parents is set only on create; when updating, it is left out of the metadata and the
        // file stays in place.
        val meta = JSONObject().put("name", FILE_NAME).apply {
            if (existing == null) put("parents", JSONArray().put("appDataFolder"))
        }.toString()
        // Drive's multipart upload expects the JSON metadata part first and the file bytes second,
        // so the order of these parts matters.
        val body = MultipartBody.Builder().setType("multipart/related".toMediaType())
            .addPart(meta.toRequestBody("application/json; charset=UTF-8".toMediaType()))
            .addPart(file.asRequestBody("application/octet-stream".toMediaType()))
            .build()
        val url = if (existing == null)
            "$base/upload/drive/v3/files?uploadType=multipart&fields=id,modifiedTime,size"
        else
            "$base/upload/drive/v3/files/${existing.id}?uploadType=multipart&fields=id,modifiedTime,size"
        val rb = Request.Builder().url(url)
        // POST creates a new file; PATCH to the existing id replaces its content and keeps the
        // same id.
        val req = if (existing == null) rb.post(body) else rb.patch(body)
        http.newCall(auth(token, req)).execute().use { resp ->
            if (!resp.isSuccessful) {
                // Only the first 200 characters of the error body go into the exception message.
                val err = resp.body?.string()?.take(200)
                error("Drive upload failed: ${resp.code} $err")
            }
            val f = JSONObject(resp.body!!.string())
            Remote(f.getString("id"), f.optString("modifiedTime"), f.optString("size", "0").toLongOrNull() ?: 0L)
        }
    }

    /** Download the backup to [into]. Returns bytes written. */
    suspend fun download(token: String, id: String, into: File): Long = withContext(Dispatchers.IO) {
        val url = "$base/drive/v3/files/$id?alt=media"
        http.newCall(auth(token, Request.Builder().url(url))).execute().use { resp ->
            if (!resp.isSuccessful) error("Drive download failed: ${resp.code}")
            // Overwrites into; the Long returned by copyTo passes through both use blocks and
            // becomes download's return value.
            FileOutputStream(into).use { out -> resp.body!!.byteStream().copyTo(out) }
        }
    }

    /** Delete the file with the given [id]. */
    suspend fun delete(token: String, id: String) = withContext(Dispatchers.IO) {
        val url = "$base/drive/v3/files/$id"
        // The response is closed at once to free the connection; its status is not read, so this
        // call does not throw on an HTTP error.
        http.newCall(auth(token, Request.Builder().url(url).delete())).execute().close()
    }

    companion object {
        const val SCOPE = "https://www.googleapis.com/auth/drive.appdata"
        const val FILE_NAME = "pip-backup.bin"
    }
}
