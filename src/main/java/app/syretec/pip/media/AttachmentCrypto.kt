package app.syretec.pip.media

import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * Attachment encryption: a fresh AES-256-GCM key per attachment, the 12-byte IV in front of the
 * ciphertext, and the SHA-256 of the whole encrypted blob so a receiver can check what it fetched.
 */
object AttachmentCrypto {
    /** Firestore documents hold under 1 MiB, so each chunk stays well below that. */
    private const val CHUNK = 512 * 1024

    class Encrypted(val ciphertext: ByteArray, val keyB64: String, val sha256B64: String)

    fun encrypt(plain: ByteArray): Encrypted {
        val rnd = SecureRandom()
        val key = ByteArray(32).also { rnd.nextBytes(it) }
        val iv = ByteArray(12).also { rnd.nextBytes(it) }
        val c = Cipher.getInstance("AES/GCM/NoPadding")
        c.init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(128, iv))
        val out = iv + c.doFinal(plain)
        val enc = Base64.getEncoder()
        return Encrypted(out, enc.encodeToString(key), enc.encodeToString(sha256(out)))
    }

    fun chunk(data: ByteArray): List<ByteArray> =
        (data.indices step CHUNK).map { data.copyOfRange(it, minOf(it + CHUNK, data.size)) }

    /** Null when the hash does not match or the key does not open the blob. */
    fun decrypt(keyB64: String, sha256B64: String, data: ByteArray): ByteArray? = runCatching {
        val dec = Base64.getDecoder()
        if (!MessageDigest.isEqual(sha256(data), dec.decode(sha256B64))) return null
        val c = Cipher.getInstance("AES/GCM/NoPadding")
        c.init(Cipher.DECRYPT_MODE, SecretKeySpec(dec.decode(keyB64), "AES"), GCMParameterSpec(128, data, 0, 12))
        c.doFinal(data, 12, data.size - 12)
    }.getOrNull()

    private fun sha256(b: ByteArray) = MessageDigest.getInstance("SHA-256").digest(b)
}
