package app.syretec.pip.stickers

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

/**
 * GIF search and download over GIPHY's HTTP API. Its origin and API key come from the settings
 * "pip.giphyUrl" and "pip.giphyKey"; no key ships with the app.
 */
class Giphy {
    private val http = OkHttpClient()
    private val base = System.getProperty("pip.giphyUrl") ?: "https://api.giphy.com"
    private val key = System.getProperty("pip.giphyKey").orEmpty()

    /** False without an API key; the GIF sheet then says so instead of searching. */
    val configured: Boolean get() = key.isNotEmpty()

    /** Up to 24 GIFs matching [q]; empty for a blank query or when the search fails. */
    suspend fun search(q: String): List<Gif> = withContext(Dispatchers.IO) {
        if (q.isBlank()) return@withContext emptyList()
        val url = "$base/v1/gifs/search".toHttpUrl().newBuilder()
            .addQueryParameter("api_key", key).addQueryParameter("q", q.trim()).addQueryParameter("limit", "24").build()
        runCatching {
            http.newCall(Request.Builder().url(url).build()).execute().use { r ->
                if (!r.isSuccessful) return@use emptyList()
                val data = JSONObject(r.body!!.string()).getJSONArray("data")
                (0 until data.length()).map { i ->
                    val o = data.getJSONObject(i)
                    val images = o.getJSONObject("images")
                    val full = images.getJSONObject("original")
                    Gif(o.getString("id"), (images.optJSONObject("fixed_width") ?: full).getString("url"),
                        full.getString("url"), full.optString("width").toIntOrNull(), full.optString("height").toIntOrNull())
                }
            }
        }.getOrDefault(emptyList())
    }

    /** The bytes at [url], or null when the download fails. */
    suspend fun fetch(url: String): ByteArray? = withContext(Dispatchers.IO) {
        runCatching {
            http.newCall(Request.Builder().url(url).build()).execute().use { r -> if (r.isSuccessful) r.body!!.bytes() else null }
        }.getOrNull()
    }
}
