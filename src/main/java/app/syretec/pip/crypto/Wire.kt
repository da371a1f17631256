/*
 * Converts a message payload to and from UTF-8 JSON bytes. encode serializes an instance, and
 * decode parses bytes back into one. Both go through the companion's single json instance, so its
 * settings apply in both directions. Attachment and Member are written as nested JSON objects
 * inside the payload.
 */
package app.syretec.pip.crypto

import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * The decrypted message payload. Serialized to JSON, then UTF-8.
 * Unknown fields are ignored when decoding.
 */
@Serializable
data class Wire(
    val v: Int = 1,
    val type: String,
    val id: String,
    val convId: String,
    val ts: Long,
    val text: String? = null,
    val kind: String? = null,
    val attachment: Attachment? = null,
    val quoteId: String? = null,
    val quoteSender: String? = null,
    val quoteText: String? = null,
    val expiresIn: Int? = null,
    val viewOnce: Boolean? = null,
    val ids: List<String>? = null,
    val receipt: String? = null,
    val emoji: String? = null,
    val seconds: Int? = null,
    val action: String? = null,
    val title: String? = null,
    val members: List<Member>? = null,
    val distributionId: String? = null,
    val skdm: String? = null,
    val handle: String? = null,
    val name: String? = null,
    // Link preview fields.
    val previewUrl: String? = null,
    val previewTitle: String? = null,
    val previewDesc: String? = null,
) {
    @Serializable
    data class Attachment(
        val blobId: String,
        val key: String,
        val sha256: String,
        val size: Long,
        val mime: String,
        val chunks: Int,
        val name: String? = null,
        val width: Int? = null,
        val height: Int? = null,
        val durationMs: Long? = null,
        val waveform: List<Float>? = null,
    )

    @Serializable
    data class Member(val uid: String, val handle: String, val name: String)

    /**
     * Fields equal to their defaults are left out of the output, including v = 1 and every null
     * optional. So a plain text message carries only the fields it sets.
     */
    fun encode(): ByteArray = json.encodeToString(this).encodeToByteArray()

    companion object {
        val json = Json {
            ignoreUnknownKeys = true
            encodeDefaults = false
            explicitNulls = false
        }

        /**
         * Throws if type, id, convId or ts is absent or the JSON is malformed, while invalid UTF-8
         * bytes become replacement characters rather than failing.
         */
        fun decode(bytes: ByteArray): Wire = json.decodeFromString(bytes.decodeToString())
    }
}
