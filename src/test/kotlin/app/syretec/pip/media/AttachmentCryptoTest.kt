/*
 * Encrypts one 1,200,000-byte buffer per test. It checks that its chunks rejoin and decrypt with
 * the matching key and hash, and that another key or a changed byte yields null.
 */
package app.syretec.pip.media

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class AttachmentCryptoTest {
    private val plain = ByteArray(1_200_000) { (it * 7).toByte() }
    private val enc = AttachmentCrypto.encrypt(plain)

    @Test
    fun chunksJoinBackAndOpenWithTheirKey() {
        val chunks = AttachmentCrypto.chunk(enc.ciphertext)
        assertEquals(3, chunks.size)
        val joined = chunks.reduce { a, b -> a + b }
        assertArrayEquals(plain, AttachmentCrypto.decrypt(enc.keyB64, enc.sha256B64, joined))
    }

    @Test
    fun aWrongKeyOrAlteredBlobGivesNull() {
        val other = AttachmentCrypto.encrypt(plain)
        assertNull(AttachmentCrypto.decrypt(other.keyB64, enc.sha256B64, enc.ciphertext))
        // Incrementing byte 20 of a copy keeps the key and hash as they were but changes the
        // ciphertext.
        val altered = enc.ciphertext.copyOf().also { it[20] = (it[20] + 1).toByte() }
        assertNull(AttachmentCrypto.decrypt(enc.keyB64, enc.sha256B64, altered))
    }
}
