package app.syretec.pip.engine

import app.syretec.pip.crypto.Wire
import app.syretec.pip.data.db.ConvType
import app.syretec.pip.media.AttachmentCrypto
import app.syretec.pip.net.Transport
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.File

class Messenger(
    private val me: String,
    private val transport: Transport,
) {

    // ---- attachments -----------------------------------------------------------

    /**
     * Recipient downloads the encrypted blob and decrypts to a local file.
     * Returns the local file path, or null on failure.
     */
    suspend fun downloadAttachment(msgId: String): String? = withContext(Dispatchers.IO) {
        val msg = db.messages().get(msgId) ?: return@withContext null
        // A cached path is reused only while its file still exists; otherwise the blob is fetched
        // again.
        msg.localPath?.let { if (File(it).exists()) return@withContext it }
        val att = msg.attachmentJson
            ?.let { Wire.json.decodeFromString(Wire.Attachment.serializer(), it) } ?: return@withContext null
        val dir = mediaDir ?: return@withContext null
        // A thrown transport error and a null result both end as null.
        val enc = runCatching { transport.downloadBlob(att.blobId, att.chunks) }
            .getOrElse { return@withContext null } ?: return@withContext null
        val plain = AttachmentCrypto.decrypt(att.key, att.sha256, enc) ?: return@withContext null
        dir.mkdirs()
        // Named by message id, so a repeat download overwrites the same file.
        val out = File(dir, "${msgId}.${extFor(att.mime)}")
        out.writeBytes(plain)
        // The path is recorded before the server copy is deleted, so a failed delete is swallowed
        // and the local copy still counts as downloaded.
        db.messages().setLocalPath(msgId, out.absolutePath)
        // In-chat (direct) attachments are deleted from the server on fetch.
        val isDirect = db.conversations().get(msg.convId)?.type == ConvType.DIRECT
        if (isDirect) runCatching { transport.deleteBlob(att.blobId) }
        out.absolutePath
    }

    /** View-once: consume after the one viewing. Deletes local cache + flags the row. */
    suspend fun consumeViewOnce(msgId: String) {
        withContext(Dispatchers.IO) {
            val m = db.messages().get(msgId) ?: return@withContext
            m.localPath?.let { File(it).delete() }
            db.messages().update(m.copy(localPath = null, viewConsumed = true))
        }
    }

    /** Defensive blob sweep of blobs older than seven days; failures are returned, not thrown. */
    suspend fun purgeOldBlobs(): Result<Unit> = runCatching {
        // Seven days in milliseconds: 7 × 24 × 60 × 60 × 1000 = 604,800,000.
        transport.purgeMyBlobs(me, 7 * 24 * 60 * 60 * 1000L)
        Unit
    }

    /**
     * Unknown MIME types fall back to "bin".
     */
    private fun extFor(mime: String): String = when (mime) {
        "image/jpeg" -> "jpg"; "image/png" -> "png"; "image/webp" -> "webp"; "image/gif" -> "gif"
        "audio/ogg" -> "ogg"; "audio/m4a", "audio/mp4", "audio/aac" -> "m4a"; "video/mp4" -> "mp4"
        else -> "bin"
    }

    companion object
}
