package app.syretec.pip.stubs

import com.sun.net.httpserver.HttpExchange
import java.io.File
import java.net.URLDecoder
import org.json.JSONArray
import org.json.JSONObject

/**
 * Stand-in for GIPHY's search API: answers `/v1/gifs/search?q=` from the GIF files in [dir],
 * matching each query word against a file's name words and its tags (lines "file.gif tag tag" in
 * dir/tags.txt), and serves the files' bytes. Point the setting "pip.giphyUrl" at [url].
 */
class GiphyServer(private val dir: File = File("stubs/gifs")) : Loopback() {
    private fun words(s: String) = s.lowercase().split(Regex("[^a-z0-9]+")).filter { it.isNotEmpty() }

    override fun handle(ex: HttpExchange) {
        val path = ex.requestURI.path
        val gifs = dir.listFiles { f -> f.name.endsWith(".gif") }.orEmpty().sortedBy { it.name }
        if (path.startsWith("/media/")) {
            val f = gifs.firstOrNull { it.name == path.removePrefix("/media/") } ?: return reply(ex, 404, "")
            return reply(ex, 200, f.readBytes(), "image/gif")
        }
        if (path != "/v1/gifs/search") return reply(ex, 404, "")
        val q = ex.requestURI.rawQuery.orEmpty().split('&').firstOrNull { it.startsWith("q=") }
            ?.let { words(URLDecoder.decode(it.removePrefix("q="), "UTF-8")) }.orEmpty()
        val tags = File(dir, "tags.txt").takeIf { it.exists() }?.readLines().orEmpty()
            .associate { it.substringBefore(' ') to words(it.substringAfter(' ', "")) }
        val data = JSONArray()
        gifs.filter { f -> val w = words(f.nameWithoutExtension) + tags[f.name].orEmpty(); q.isNotEmpty() && q.all { x -> w.any { it.startsWith(x) } } }
            .forEach { f ->
                val b = f.readBytes()
                val size = { at: Int -> ((b[at].toInt() and 255) or ((b[at + 1].toInt() and 255) shl 8)).toString() }
                val image = JSONObject().put("url", "$url/media/${f.name}").put("width", size(6)).put("height", size(8))
                data.put(JSONObject().put("id", f.nameWithoutExtension).put("images", JSONObject().put("original", image).put("fixed_width", image)))
            }
        reply(ex, 200, JSONObject().put("data", data).toString())
    }
}
