/*
 * Holds a ciphertext byte array together with an integer type tag.
 */
package app.syretec.pip.crypto

data class Sealed(val type: Int, val ciphertext: ByteArray)
