/*
 * Stand-in for the app's push relay server (the maker's, not to be had here): a small HTTP server
 * on loopback that takes POST /push {"to": uid} with "Authorization: Bearer <Firebase ID token>",
 * checks the token against the Firebase Auth stand-in and records the push instead of waking a
 * device. Point the app at it with the system property "pip.pushUrl" set to [url].
 */
package pushrelay

import com.google.firebase.auth.FirebaseAuth
import com.sun.net.httpserver.HttpServer
import org.json.JSONObject
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList

class PushRelay : AutoCloseable {
    data class Push(val from: String, val to: String, val test: Boolean)

    val pushes = CopyOnWriteArrayList<Push>()
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    val url: String get() = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/push") { ex ->
            val from = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
                ?.let { FirebaseAuth.uidOfIdToken(it) }
            val body = runCatching { JSONObject(ex.requestBody.readBytes().decodeToString()) }.getOrNull()
            val to = body?.optString("to").orEmpty()
            val (code, text) = when {
                ex.requestMethod != "POST" -> 405 to "method"
                from == null -> 401 to "unauthorized"
                to.isEmpty() -> 400 to "no recipient"
                else -> { pushes += Push(from, to, body!!.optBoolean("test")); 200 to "ok" }
            }
            val out = text.toByteArray()
            ex.sendResponseHeaders(code, out.size.toLong())
            ex.responseBody.use { it.write(out) }
        }
        server.start()
    }

    override fun close() = server.stop(0)
}
