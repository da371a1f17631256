package app.syretec.pip.stubs

import com.sun.net.httpserver.HttpExchange
import java.io.File

/**
 * Stand-in for the release server: serves the feed file and APK files in [dir] by name. Point the
 * setting "pip.updateUrl" at `url/<feed file>`.
 */
class ReleaseServer(private val dir: File) : Loopback() {
    override fun handle(ex: HttpExchange) {
        val f = dir.listFiles().orEmpty().firstOrNull { "/" + it.name == ex.requestURI.path } ?: return reply(ex, 404, "")
        reply(ex, 200, f.readBytes(), if (f.name.endsWith(".apk")) "application/vnd.android.package-archive" else "application/json")
    }
}
