/*
 * Carries encoded media bytes with their MIME type and pixel dimensions.
 */
package app.syretec.pip.media

data class Prepared(val bytes: ByteArray, val mime: String, val width: Int, val height: Int)
