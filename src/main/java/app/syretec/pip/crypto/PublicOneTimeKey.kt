/*
 * Pairs a one-time key's integer id with its key held as a string.
 */
package app.syretec.pip.crypto

data class PublicOneTimeKey(val id: Int, val key: String)
