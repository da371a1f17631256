/*
 * Checks LinkPreview.fetch against a page served by a loopback HTTP server. The server binds port
 * 0 so the OS picks a free port, and the finally block stops it even when an assertion fails.
 */
package app.syretec.pip.net

import com.sun.net.httpserver.HttpServer
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.net.InetAddress
import java.net.InetSocketAddress

@RunWith(RobolectricTestRunner::class)
class LinkPreviewTest {
    @Test fun firstLinkGivesPageTitleAndDescription() = runBlocking {
        val page = """<html><head><title>Fish &amp; Chips</title>
            <meta content="Crisp, hot." name="description"></head><body>menu</body></html>""".toByteArray()
        val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        server.createContext("/menu") { ex -> ex.sendResponseHeaders(200, page.size.toLong()); ex.responseBody.use { it.write(page) } }
        server.start()
        try {
            val url = "http://127.0.0.1:${server.address.port}/menu"
            // The text has the URL followed by a period and then a second URL ending in 2. The
            // expected result therefore requires the period to be dropped and only the first link
            // to be used.
            val w = LinkPreview.fetch("lunch? $url. or ${url}2")!!
            assertEquals(listOf(url, "Fish & Chips", "Crisp, hot."), listOf(w.previewUrl, w.previewTitle, w.previewDesc))
            assertNull(LinkPreview.fetch("no link here"))
        } finally { server.stop(0) }
    }
}
