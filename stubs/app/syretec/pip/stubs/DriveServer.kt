package app.syretec.pip.stubs

import com.sun.net.httpserver.HttpExchange
import java.net.URLDecoder
import java.time.Instant
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/**
 * Stand-in for Google Drive REST v3, appDataFolder only: keeps files in memory per bearer token;
 * lists them by name, takes multipart uploads (POST) and updates (PATCH), serves `alt=media`
 * downloads and deletes. Point the setting "pip.driveUrl" at [url].
 */
class DriveServer : Loopback() {
    private class F(val id: String, var name: String, var bytes: ByteArray, var modified: String)
    private val byToken = HashMap<String, MutableList<F>>()

    override fun handle(ex: HttpExchange) { synchronized(byToken) { serve(ex) } }

    private fun serve(ex: HttpExchange) {
        // Any non-empty bearer token is accepted and opens its own empty file set, whereas Drive
        // answers a token it did not issue with 401.
        val token = ex.requestHeaders.getFirst("Authorization")?.substringAfter("Bearer", "")?.trim()?.takeIf { it.isNotEmpty() }
            ?: return reply(ex, 401, """{"error":{"code":401}}""")
        val files = byToken.getOrPut(token) { mutableListOf() }
        val path = ex.requestURI.path
        val query = ex.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }
            .associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
        val id = path.substringAfterLast("/files", "").removePrefix("/")
        val file = files.firstOrNull { it.id == id }
        when {
            ex.requestMethod == "GET" && id.isEmpty() -> {
                // Reads only a name='…' clause of q and ignores every other term Drive would
                // apply.
                val name = Regex("name='([^']*)'").find(query["q"].orEmpty())?.groupValues?.get(1)
                val list = JSONArray()
                files.filter { name == null || it.name == name }.forEach { list.put(meta(it)) }
                reply(ex, 200, JSONObject().put("files", list).toString())
            }
            ex.requestMethod == "POST" && path.startsWith("/upload/") && id.isEmpty() -> {
                // The body is always parsed as multipart, whatever uploadType says, whereas Drive
                // also takes uploadType=media with the bare content.
                val (m, bytes) = multipart(ex)
                val f = F(UUID.randomUUID().toString(), m.optString("name"), bytes, Instant.now().toString())
                files += f
                reply(ex, 200, meta(f).toString())
            }
            file == null -> reply(ex, 404, """{"error":{"code":404}}""")
            ex.requestMethod == "PATCH" && path.startsWith("/upload/") -> {
                val (m, bytes) = multipart(ex)
                file.name = m.optString("name", file.name); file.bytes = bytes; file.modified = Instant.now().toString()
                reply(ex, 200, meta(file).toString())
            }
            ex.requestMethod == "GET" && query["alt"] == "media" -> reply(ex, 200, file.bytes, "application/octet-stream")
            ex.requestMethod == "DELETE" -> { files -= file; reply(ex, 204, "") }
            else -> reply(ex, 400, """{"error":{"code":400}}""")
        }
    }

    private fun meta(f: F) = JSONObject().put("id", f.id).put("name", f.name)
        .put("modifiedTime", f.modified).put("size", f.bytes.size.toString())

    /** The metadata JSON and the content of a multipart/related body. */
    private fun multipart(ex: HttpExchange): Pair<JSONObject, ByteArray> {
        val boundary = ex.requestHeaders.getFirst("Content-Type").substringAfter("boundary=").trim('"')
        val body = ex.requestBody.readBytes()
        val delim = "\r\n--$boundary".encodeToByteArray()
        val parts = mutableListOf<ByteArray>()
        var at = find(body, delim.copyOfRange(2, delim.size), 0) + delim.size - 2
        while (at >= delim.size - 2 && !(body[at] == '-'.code.toByte() && body[at + 1] == '-'.code.toByte())) {
            val end = find(body, delim, at)
            val part = body.copyOfRange(at + 2, end)
            parts += part.copyOfRange(find(part, "\r\n\r\n".encodeToByteArray(), 0) + 4, part.size)
            at = end + delim.size
        }
        return JSONObject(parts[0].decodeToString()) to parts[1]
    }

    private fun find(b: ByteArray, p: ByteArray, from: Int): Int {
        for (i in from..b.size - p.size) if ((p.indices).all { b[i + it] == p[it] }) return i
        return -1
    }
}
