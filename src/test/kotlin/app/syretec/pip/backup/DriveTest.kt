/*
 * Tests Drive against a local DriveServer whose URL is passed through pip.driveUrl. The first test
 * covers authorization from a device Google account and the consent result. The second covers the
 * single-backup life cycle: upload, replace, find, download and delete. The third checks that
 * refused calls throw with the HTTP status in the message.
 */
package app.syretec.pip.backup

import android.accounts.Account
import android.accounts.AccountManager
import android.app.Activity
import android.content.Intent
import app.syretec.pip.stubs.DriveServer
import org.robolectric.Robolectric
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DriveTest {
    @get:Rule val tmp = TemporaryFolder()
    private val server = DriveServer().also { System.setProperty("pip.driveUrl", it.url) }

    @After fun stop() { System.clearProperty("pip.driveUrl"); server.close() }

    @Test fun authorizeGivesTheAccountsTokenForTheDriveServer() = runBlocking {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val drive = Drive()
        // With no Google account on the device, authorize fails with a status code and a reason in
        // one message.
        assertEquals(Drive.Auth.Failed("4: No Google account on this device"), drive.authorize(activity))
        AccountManager.get(activity).addAccountExplicitly(Account("ann@example.com", "com.google"), null, null)
        val token = (drive.authorize(activity) as Drive.Auth.Token).token
        drive.upload(token, tmp.newFile().apply { writeBytes(ByteArray(5) { 7 }) })
        // A new authorize for the same account gives a token that finds the 5-byte upload, while
        // the unknown token "other" finds nothing.
        assertEquals(5L, drive.find((drive.authorize(activity) as Drive.Auth.Token).token)?.size)
        assertNull(drive.find("other"))
        // tokenFromConsent returns the account's token for a non-null result intent and null when
        // the intent is null.
        assertEquals(token, drive.tokenFromConsent(activity, Intent()))
        assertNull(drive.tokenFromConsent(activity, null))
    }

    @Test fun uploadReplaceFindDownloadDelete() = runBlocking {
        val drive = Drive()
        assertNull(drive.find("tok"))
        val first = drive.upload("tok", tmp.newFile().apply { writeBytes(ByteArray(10) { 1 }) })!!
        val second = drive.upload("tok", tmp.newFile().apply { writeBytes(ByteArray(20) { 2 }) })!!
        // The second upload keeps the first file's id, so the account holds one backup at a time.
        assertEquals("an upload replaces the one backup", first.id, second.id)
        val found = drive.find("tok")!!
        assertEquals(20L, found.size)
        val into = File(tmp.root, "down.bin")
        // download returns the number of bytes written, 20 here.
        assertEquals(20L, drive.download("tok", found.id, into))
        assertArrayEquals(ByteArray(20) { 2 }, into.readBytes())
        drive.delete("tok", found.id)
        assertNull(drive.find("tok"))
    }

    @Test fun refusedCallsThrowWithTheStatus() = runBlocking {
        // An empty token is refused with 401, and downloading an unknown id gives 404.
        val e = runCatching { Drive().find("") }.exceptionOrNull()
        assertEquals("Drive list failed: 401", e?.message)
        val up = runCatching { Drive().download("tok", "missing", File(tmp.root, "x")) }.exceptionOrNull()
        assertEquals("Drive download failed: 404", up?.message)
    }
}
