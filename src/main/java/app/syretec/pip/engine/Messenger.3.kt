package app.syretec.pip.engine

import android.util.Log
import app.syretec.pip.crypto.KeyManager
import app.syretec.pip.crypto.Wire
import app.syretec.pip.data.db.MessageEntity
import app.syretec.pip.data.db.MsgStatus
import app.syretec.pip.media.AttachmentCrypto
import app.syretec.pip.net.Transport
import java.util.UUID

class Messenger(
    val me: String,
    private val keys: KeyManager,
    private val transport: Transport,
) {
    companion object

    /** Directory for our own plaintext copies of sent media; null disables saving them. */
    var mediaDir: java.io.File? = null

    /** Encrypt → save plaintext copy → store local msg (SENDING) → upload → deliver → SENT once out. */
    suspend fun sendAttachment(convId: String, out: Outgoing): MessageEntity? = locked {
        val conv = db.conversations().get(convId) ?: return@locked null
        // Nothing is stored for conversations we left or were removed from.
        if (conv.myRole == "removed" || conv.myRole == "left") return@locked null
        // 12_582_912 bytes is 12 × 1024 × 1024 (12 MiB), checked on plaintext; exceeding it throws
        // before anything is written.
        require(out.bytes.size <= 12_582_912) { "too large" }
        val now = System.currentTimeMillis()
        val mid = UUID.randomUUID().toString()
        val enc = AttachmentCrypto.encrypt(out.bytes)
        val cipherChunks = AttachmentCrypto.chunk(enc.ciphertext)
        val blobId = keys.randomBlobId()
        val att = Wire.Attachment(
            blobId, enc.keyB64, enc.sha256B64, out.bytes.size, out.mime, cipherChunks.size,
            out.name, out.width, out.height, out.durationMs, out.waveform,
        )
        // Our own plaintext copy.
        val localFile = mediaDir?.let { dir ->
            dir.mkdirs(); java.io.File(dir, "$mid.${extFor(out.mime)}").also { it.writeBytes(out.bytes) }
        }
        // For example, disappearSeconds = 30 gives expiresAt = now + 30000 ms.
        var m = MessageEntity(
            id = mid, convId = convId, senderPhone = me, outgoing = true, kind = out.kind,
            body = out.caption, sentAt = now, status = MsgStatus.SENDING,
            disappearSeconds = conv.disappearSeconds,
            expiresAt = if (conv.disappearSeconds > 0) now + conv.disappearSeconds * 1000L else null,
            meta = Wire.json.encodeToString(Wire.Attachment.serializer(), att),
            localUri = localFile?.absolutePath, viewOnce = out.viewOnce,
        )
        db.messages().insert(m); db.conversations().bumpLast(convId, now, previewOf(m), me, 0)
        // Upload or delivery failure is logged, not thrown; the stored row then stays SENDING
        // instead of becoming SENT.
        runCatching {
            // Delivery runs only after this upload succeeds, so the message is never sent without
            // its blob.
            transport.uploadBlob(blobId, me, cipherChunks)
            val wire = Wire(
                type = "msg", id = mid, convId = convId, sentAt = now,
                body = out.caption.takeIf { it.isNotBlank() }, kind = out.kind.name, at = att,
                disappearingSeconds = conv.disappearSeconds.takeIf { it > 0 },
                viewOnce = if (out.viewOnce) true else null,
            )
            deliver(conv, wire)
        }
            .onFailure { Log.w("Pip", "attachment send failed", it) }
            .also { db.messages().setStatus(mid, if (it.isSuccess) MsgStatus.SENT else MsgStatus.SENDING) }
        // Re-read so the caller sees the status set above.
        return@locked db.messages().get(mid)
    }
}
