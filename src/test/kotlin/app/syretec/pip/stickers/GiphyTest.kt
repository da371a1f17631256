/*
 * Tests Giphy search and download against a local GiphyServer. Its URL is handed over through the
 * pip.giphyUrl property, set when the test instance is built and cleared after each test along
 * with closing the server. Search must return only matching GIFs with their sizes, and downloads
 * must match the file on disk. A missing file or a closed server must give null or an empty list.
 */
package app.syretec.pip.stickers

import app.syretec.pip.stubs.GiphyServer
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class GiphyTest {
    private val server = GiphyServer().also { System.setProperty("pip.giphyUrl", it.url) }

    @After fun stop() { System.clearProperty("pip.giphyUrl"); server.close() }

    @Test fun searchFindsMatchingGifsAndFetchesOne() = runBlocking {
        val giphy = Giphy()
        val hits = giphy.search("kitten")
        assertEquals(listOf("cat-happy"), hits.map { it.id })
        assertEquals(24 to 16, hits[0].width to hits[0].height)
        assertArrayEquals(File("stubs/gifs/cat-happy.gif").readBytes(), giphy.fetch(hits[0].gifUrl))
        assertEquals(emptyList<Gif>(), giphy.search("zebra"))
    }

    @Test fun failuresGiveNoResultsAndNoBytes() = runBlocking {
        val giphy = Giphy()
        assertNull(giphy.fetch("${server.url}/media/missing.gif"))
        server.close()
        assertEquals(emptyList<Gif>(), giphy.search("kitten"))
    }
}
