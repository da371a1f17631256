@file:JvmName("KeyManagerKt")

package app.syretec.pip.crypto

import java.util.Base64

internal fun b64(b: ByteArray): String = Base64.getEncoder().encodeToString(b)

/**
 * Expects the standard alphabet; throws IllegalArgumentException on malformed input.
 */
internal fun unb64(s: String): ByteArray = Base64.getDecoder().decode(s)
