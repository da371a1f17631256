/*
 * Seals 200,000 bytes with one 16-byte entropy value, then checks that the same entropy opens them
 * and a different one fails with an AEAD tag error. seal and open wrap BackupCrypto's stream calls
 * in in-memory streams.
 */
package app.syretec.pip.backup

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BackupCryptoTest {
    private fun seal(entropy: ByteArray, data: ByteArray) =
        ByteArrayOutputStream().also { BackupCrypto.encrypt(entropy, ByteArrayInputStream(data), it) }.toByteArray()

    private fun open(entropy: ByteArray, sealed: ByteArray) =
        ByteArrayOutputStream().also { BackupCrypto.decrypt(entropy, ByteArrayInputStream(sealed), it) }.toByteArray()

    @Test fun samePhraseOpensAndWrongPhraseFailsAsTheRestoreExpects() {
        // The bytes repeat every 251 values, so any data shifted out of place would not compare
        // equal after opening.
        val data = ByteArray(200_000) { (it % 251).toByte() }
        val sealed = seal(ByteArray(16) { 1 }, data)
        assertArrayEquals(data, open(ByteArray(16) { 1 }, sealed))
        try {
            open(ByteArray(16) { 2 }, sealed)
            fail("a wrong phrase opened the backup")
        } catch (e: Exception) {
            // The check restoreNow makes to say "Wrong phrase for this backup."
            assertTrue(e.toString(), e.message?.contains("Tag mismatch") == true || e is javax.crypto.AEADBadTagException)
        }
    }
}
