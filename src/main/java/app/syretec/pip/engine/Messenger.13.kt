package app.syretec.pip.engine

import app.syretec.pip.crypto.Sealer
import app.syretec.pip.crypto.Wire
import app.syretec.pip.data.db.ConvType
import app.syretec.pip.data.db.ConversationEntity
import app.syretec.pip.net.Envelope
import app.syretec.pip.net.Transport
import java.util.UUID

class Messenger(
    private val me: String,
    private val sealer: Sealer,
    private val transport: Transport,
    private var sendTypingIndicators: () -> Boolean,
) {
    companion object

    suspend fun setTyping(convId: String, typing: Boolean) {
        // Respect the outgoing-typing pref, but always let typing=false through.
        if (!sendTypingIndicators() && typing) return
        // Typing updates are best effort; transport errors never reach the caller.
        try { transport.setTyping(convId, me, typing) } catch (_: Throwable) {}
    }

    /** Send our profile (handle + display name) to the conversation. */
    suspend fun sendProfile(convId: String, handle: String, name: String) = locked {
        // An unknown conversation sends nothing.
        val conv = db.conversations().get(convId) ?: return@locked
        // Any failure here, including a missing peerUid on a direct chat, is dropped.
        runCatching {
            val w = Wire(id = UUID.randomUUID().toString(), convId = convId, type = "profile",
                ts = System.currentTimeMillis(), senderHandle = handle, senderName = name)
            deliver(conv, w)
        }
    }

    // ── Delivery ───────────────────────────────────────────────────────────────

    private suspend fun deliver(conv: ConversationEntity, w: Wire) {
        when (conv.type) {
            ConvType.DIRECT -> deliverPairwise(listOf(conv.peerUid!!), w)
            ConvType.GROUP -> deliverGroup(conv, w)
        }
    }

    /** Seal [w] individually for each peer (skipping ourselves) and send. */
    internal suspend fun deliverPairwise(uids: List<String>, w: Wire) {
        // Encoded once; the same plaintext is sealed separately for each recipient.
        val plain = w.encode()
        val envelopes = uids.filter { it != me }.map { uid ->
            ensureSession(uid)
            val sealed = sealer.seal(uid, plain)
            Envelope(to = uid, id = w.id, from = me, sealType = sealed.type,
                sealed = sealed.ciphertext, ts = w.ts)
        }
        // With no recipients left (only ourselves or an empty list), nothing is sent and no push
        // goes out.
        if (envelopes.isEmpty()) return
        transport.send(envelopes)
        envelopes.forEach { transport.push(it.to) } // wake each recipient after sending
    }

}
