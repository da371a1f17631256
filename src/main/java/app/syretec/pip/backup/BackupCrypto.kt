package app.syretec.pip.backup

import java.io.DataInputStream
import java.io.InputStream
import java.io.OutputStream
import java.security.MessageDigest
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * Seals a backup with AES-256-GCM under a key hashed from the recovery phrase's entropy.
 * Layout: 12-byte nonce, then ciphertext with its 16-byte tag. A wrong phrase fails the tag
 * check with AEADBadTagException.
 */
object BackupCrypto {
    private const val NONCE = 12

    private fun cipher(mode: Int, entropy: ByteArray, nonce: ByteArray): Cipher {
        val key = MessageDigest.getInstance("SHA-256").digest("pip-backup-v1".encodeToByteArray() + entropy)
        return Cipher.getInstance("AES/GCM/NoPadding").apply { init(mode, SecretKeySpec(key, "AES"), GCMParameterSpec(128, nonce)) }
    }

    fun encrypt(entropy: ByteArray, input: InputStream, out: OutputStream) {
        val nonce = ByteArray(NONCE).also { SecureRandom().nextBytes(it) }
        out.write(nonce)
        pump(cipher(Cipher.ENCRYPT_MODE, entropy, nonce), input, out)
    }

    fun decrypt(entropy: ByteArray, input: InputStream, out: OutputStream) {
        val nonce = ByteArray(NONCE).also { DataInputStream(input).readFully(it) }
        pump(cipher(Cipher.DECRYPT_MODE, entropy, nonce), input, out)
    }

    /** doFinal is called directly so that a failed tag check reaches the caller unwrapped. */
    private fun pump(c: Cipher, input: InputStream, out: OutputStream) {
        val buf = ByteArray(64 * 1024)
        while (true) {
            val n = input.read(buf)
            if (n < 0) break
            c.update(buf, 0, n)?.let { out.write(it) }
        }
        out.write(c.doFinal())
    }
}
