package app.syretec.pip.engine

import android.util.Log
import app.syretec.pip.crypto.Sealer
import app.syretec.pip.crypto.Wire
import app.syretec.pip.data.db.MessageEntity
import app.syretec.pip.data.db.MsgStatus
import app.syretec.pip.data.db.PipDatabase
import app.syretec.pip.net.Envelope
import app.syretec.pip.net.Transport
import java.util.UUID

class Messenger(
    private val transport: Transport,
    val db: PipDatabase,
    private val sealer: Sealer,
    private val me: String,
) {
    // Last time (ms) we asked a peer to resend, and last time we served a peer's ask.
    private val retryAsked = HashMap<String, Long>()
    private val retryServed = HashMap<String, Long>()

    /** Tries again to deliver every pending message; those that go through are marked sent. */
    suspend fun retryPending() = locked {
        for (m in db.messages().pending()) {
            // A message whose conversation is gone is skipped and stays pending.
            val conv = db.conversations().get(m.convId) ?: continue
            // A throw from deliver counts as not delivered, so the message stays pending for the
            // next pass and the loop goes on to the rest.
            val delivered = runCatching { deliver(conv, m.wireOf()); true }.getOrDefault(false)
            if (delivered) db.messages().setStatus(m.id, MsgStatus.SENT)
        }
    }

    private fun MessageEntity.wireOf() = Wire(
        kind = "msg", id = id, convId = convId, sentAt = sentAt,
        body = body, msgKind = kind.name,
        quoteId = quoteId, quoteSender = quoteSender, quoteBody = quoteText,
        expiresIn = expiresIn.takeIf { it > 0 },
        attachment = attachmentJson?.let { Wire.json.decodeFromString(Wire.Attachment.serializer(), it) },
        viewOnce = viewOnce.takeIf { it },
        linkUrl = previewUrl, linkTitle = previewTitle, linkDesc = previewDesc,
    )

    /** A message arrived that we couldn't read — ask the sender for it again.
     *  Throttled per peer. */
    private suspend fun askRetry(from: String, envId: String) {
        val now = System.currentTimeMillis()
        // A peer with no entry reads as 0, so the first ask always goes through.
        if (now - (retryAsked[from] ?: 0L) < 30_000) return   // one ask per peer per 30s
        // Stamped before sending, so a failed send still uses up the 30s window.
        retryAsked[from] = now
        Log.w("Pip", "asking $from to resend (couldn't read $envId)")
        runCatching {
            // `retry` — carries the id of the envelope we couldn't read.
            transport.send(listOf(Envelope(from, "retry_${UUID.randomUUID()}", me, 100,
                envId.encodeToByteArray(), now)))
            transport.push(from)
        }
    }

    /** Someone can't read a message we sent. Throttled per peer. */
    private suspend fun serveRetry(peer: String) {
        val now = System.currentTimeMillis()
        if (now - (retryServed[peer] ?: 0L) < 20_000) return
        // The resend cutoff below is now minus 604,800,000 ms, seven days.
        retryServed[peer] = now

        sealer.resetSession(peer)
        // Re-announce our group sender keys too.
        db.members().needSenderKeyAgain(peer)
        // Re-send what they haven't received from the last week.
        resendUndelivered(peer, now - 7 * 24 * 3600_000L)
    }

}
