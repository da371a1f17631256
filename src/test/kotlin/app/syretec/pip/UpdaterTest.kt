/*
 * Tests Updater against a local ReleaseServer that serves files out of the temporary folder.
 * Updater finds the feed through the pip.updateUrl system property, which stop clears after every
 * test. feed fakes an installed versionCode of 10 and writes a feed and a 3000-byte APK, so check
 * offers a release only when the feed's code is above 10. After a successful download the test
 * expects an install activity to be started, and it polls for that activity.
 */
package app.syretec.pip

import android.app.Application
import android.content.Intent
import androidx.test.core.app.ApplicationProvider
import app.syretec.pip.stubs.ReleaseServer
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class UpdaterTest {
    @get:Rule val tmp = TemporaryFolder()
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val server by lazy { ReleaseServer(tmp.root) }

    @After fun stop() { System.clearProperty("pip.updateUrl"); server.close() }

    /** An installed build of versionCode 10 and a feed offering [code] on both streams. */
    private fun feed(code: Int) {
        // The shadow package manager lets the test set the installed versionCode to a fixed
        // baseline of 10, which the feed's code is compared against.
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).longVersionCode = 10
        val r = """{"versionCode":$code,"versionName":"1.0.$code","apkUrl":"${server.url}/pip.apk"}"""
        tmp.newFile("feed.json").writeText("""{"release":$r,"debug":$r}""")
        tmp.newFile("pip.apk").writeBytes(ByteArray(3000) { it.toByte() })
        System.setProperty("pip.updateUrl", "${server.url}/feed.json")
    }

    @Test fun newerFeedOffersTheUpdateAndDownloadsIt() {
        feed(11)
        val updater = Updater(app, null)
        val release = runBlocking { updater.check() }!!
        assertEquals("1.0.11", release.versionName)
        assertTrue(updater.download(release))
        var install: Intent? = null
        // The install intent may be started from another thread, so the test polls the shadow's
        // queue up to 100 times with a 50 ms sleep, waiting about five seconds at most.
        repeat(100) { if (install == null) { install = shadowOf(app).nextStartedActivity ?: run { Thread.sleep(50); null } } }
        assertEquals(Intent.ACTION_VIEW, install!!.action)
        assertEquals("application/vnd.android.package-archive", install!!.type)
        assertEquals("content://app.syretec.pip.files/updates/pip-11.apk", install!!.data.toString())
        assertArrayEquals(ByteArray(3000) { it.toByte() }, java.io.File(app.cacheDir, "updates/pip-11.apk").readBytes())
    }

    @Test fun missingOrUnreachableFeedOffersNothing() {
        // check returns null with no pip.updateUrl set, and also returns null when the URL names a
        // file the server does not hold.
        assertNull(runBlocking { Updater(app, null).check() })
        System.setProperty("pip.updateUrl", "${server.url}/none.json")
        assertNull(runBlocking { Updater(app, null).check() })
    }

    @Test fun olderFeedOffersNothing() {
        // A feed code of 9 is below the installed 10, so check offers nothing.
        feed(9)
        assertNull(runBlocking { Updater(app, null).check() })
    }
}
