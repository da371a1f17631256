package app.syretec.pip.backup

import java.io.InputStream
import java.security.MessageDigest
import java.security.SecureRandom

/** BIP39 recovery phrase: 12 words from a 2048-word list carry 128 bits of entropy and a 4-bit checksum. */
class Mnemonic(private val words: List<String>) {
    private val index = words.withIndex().associate { (i, w) -> w to i }

    /** A fresh phrase over 16 random bytes. */
    fun generate(): List<String> = encode(ByteArray(16).also { SecureRandom().nextBytes(it) })

    fun encode(entropy: ByteArray): List<String> {
        val bits = bitsOf(entropy) + bitsOf(sha256(entropy)).take(entropy.size / 4)
        return bits.chunked(11).map { c -> words[c.fold(0) { a, b -> a * 2 + b }] }
    }

    /** The entropy behind [phrase], or null when a word is not in the list or the checksum fails. */
    fun decode(phrase: List<String>): ByteArray? {
        if (phrase.size != 12) return null
        val bits = phrase.flatMap { w ->
            val i = index[w.trim().lowercase()] ?: return null
            (10 downTo 0).map { (i shr it) and 1 }
        }
        val entropy = bits.take(128).chunked(8).map { c -> c.fold(0) { a, b -> a * 2 + b }.toByte() }.toByteArray()
        return entropy.takeIf { bitsOf(sha256(it)).take(4) == bits.drop(128) }
    }

    /** Up to four list words starting with [prefix]; none for a blank prefix. */
    fun suggestions(prefix: String): List<String> {
        val p = prefix.trim().lowercase()
        return if (p.isEmpty()) emptyList() else words.filter { it.startsWith(p) }.take(4)
    }

    private fun sha256(b: ByteArray) = MessageDigest.getInstance("SHA-256").digest(b)
    private fun bitsOf(b: ByteArray) = b.flatMap { x -> (7 downTo 0).map { (x.toInt() shr it) and 1 } }

    companion object {
        /** Reads the word list, one word a line, from the stream [open] gives. */
        fun load(open: () -> InputStream): Mnemonic =
            Mnemonic(open().bufferedReader().use { r -> r.readLines().map { it.trim() }.filter { it.isNotEmpty() } })
    }
}
