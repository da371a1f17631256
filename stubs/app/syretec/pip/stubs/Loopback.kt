package app.syretec.pip.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress

/** Shared base of the stand-in HTTP servers: listens on 127.0.0.1 at a free port. */
abstract class Loopback : AutoCloseable {
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    val url: String get() = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/") { ex ->
            try { handle(ex) } catch (e: Exception) { runCatching { reply(ex, 500, "") } } finally { ex.close() }
        }
        server.start()
    }

    protected abstract fun handle(ex: HttpExchange)

    protected fun reply(ex: HttpExchange, code: Int, body: String, type: String = "application/json") =
        reply(ex, code, body.encodeToByteArray(), type)

    protected fun reply(ex: HttpExchange, code: Int, body: ByteArray, type: String) {
        ex.responseHeaders.set("Content-Type", type)
        ex.sendResponseHeaders(code, if (body.isEmpty()) -1 else body.size.toLong())
        if (body.isNotEmpty()) ex.responseBody.write(body)
    }

    override fun close() = server.stop(0)
}
