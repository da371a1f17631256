/*
 * Creates a backup for user "u1" and uploads it to a local DriveServer. It then wipes the
 * database, the media and the database key, as a fresh install would have none, and downloads and
 * restores the backup. The pip.driveUrl property points Drive at the stub server. stop clears that
 * property, closes the server and clears Graph, so the next test starts from a new graph.
 * Restoring with another phrase must fail on the AEAD tag. With the right phrase, restore returns
 * the user id and brings back the identity key and a media file.
 */
package app.syretec.pip.backup

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import app.syretec.pip.di.Graph
import app.syretec.pip.stubs.DriveServer
import java.io.File
import javax.crypto.AEADBadTagException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BackupManagerTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val server = DriveServer().also { System.setProperty("pip.driveUrl", it.url) }

    @After fun stop() { System.clearProperty("pip.driveUrl"); server.close(); Graph.clear() }

    @Test fun backupInDriveRestoresIntoAFreshInstallOnlyWithTheSamePhrase() = runBlocking {
        val mnemonic = BackupManager.mnemonic(app)
        val entropy = mnemonic.decode(mnemonic.generate())!!
        // The identity key is serialized before the backup so it can be compared byte for byte
        // after the restore; the Graph lookup runs on Dispatchers.IO.
        val identity = withContext(Dispatchers.IO) { Graph.get(app, "u1").signalStore.identityKeyPair.serialize() }
        File(app.filesDir, "media/a.webp").apply { parentFile!!.mkdirs(); writeBytes(byteArrayOf(1, 2, 3)) }
        // A backup that cannot be written leaves no unsealed copy behind.
        assertTrue(runCatching { BackupManager.create(app, "u1", entropy, File(app.cacheDir, "none/backup.bin")) }.isFailure)
        assertFalse(File(app.cacheDir, "backup-plain.zip").exists())
        val sealed = File(app.cacheDir, "backup.bin")
        BackupManager.create(app, "u1", entropy, sealed)
        Drive().upload("tok", sealed)

        // A fresh install: no database, media or database key.
        Graph.clear()
        app.deleteDatabase("pip.db")
        File(app.filesDir, "media").deleteRecursively()
        app.getSharedPreferences("dbkey", 0).edit().clear().commit()
        val down = File(app.cacheDir, "restore.bin")
        Drive().download("tok", Drive().find("tok")!!.id, down)

        // A newly generated phrase serves as the wrong phrase: its entropy differs, so decryption
        // must fail.
        val wrong = runCatching { BackupManager.restore(app, mnemonic.decode(mnemonic.generate())!!, down) }.exceptionOrNull()
        assertTrue(wrong.toString(), wrong is AEADBadTagException)
        // restore returns the user id stored in the backup, "u1".
        assertEquals("u1", BackupManager.restore(app, entropy, down))
        assertArrayEquals(identity, withContext(Dispatchers.IO) { Graph.get(app, "u1").signalStore.identityKeyPair.serialize() })
        assertArrayEquals(byteArrayOf(1, 2, 3), File(app.filesDir, "media/a.webp").readBytes())
    }
}
