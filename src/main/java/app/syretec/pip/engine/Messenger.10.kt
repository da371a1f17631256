package app.syretec.pip.engine

import app.syretec.pip.crypto.Wire
import app.syretec.pip.data.db.ConvType
import app.syretec.pip.data.db.ReactionEntity
import java.util.HashMap

class Messenger internal constructor(
    val me: String,
) {
    private val retryServed = HashMap<String, Long>()

    // Re-serves retries to every peer of a conversation that has undelivered messages from the last week.
    suspend fun healStuck() {
        locked {
            val since = System.currentTimeMillis() - WEEK_MS
            // The set keeps each peer once when they share several conversations, in first-seen
            // order.
            val peers = linkedSetOf<String>()
            for (cid in db.messages().convsWithUndelivered(since)) {
                val c = db.conversations().get(cid) ?: continue
                if (c.type != ConvType.DIRECT) {
                    for (m in db.members().members(cid)) if (m.uid != me) peers.add(m.uid)
                } else {
                    val peer = c.peerUid
                    if (peer != null) peers.add(peer)
                }
            }
            for (p in peers) {
                retryServed.remove(p)
                serveRetry(p)
            }
        }
    }

    // ---------- reactions & edits ----------

    suspend fun react(msgId: String, emoji: String?) = locked {
        val m = db.messages().get(msgId) ?: return@locked
        val c = db.conversations().get(m.convId) ?: return@locked
        // A null or empty emoji removes my reaction, and an empty string is sent.
        if (emoji.isNullOrEmpty()) db.messages().unreact(msgId, me)
        else db.messages().react(ReactionEntity(msgId, me, emoji, System.currentTimeMillis()))
        // A failed delivery is swallowed and the local change stays.
        runCatching { deliver(c, Wire(t = "reaction", m = msgId, c = c.id, x = System.currentTimeMillis(), e = emoji ?: "")) }
    }

    suspend fun edit(msgId: String, text: String) = locked {
        val m = db.messages().get(msgId) ?: return@locked
        // Only my own messages within 15 minutes (900,000 ms) of sentAt can be edited.
        if (!m.mine || System.currentTimeMillis() - m.sentAt > EDIT_WINDOW_MS) return@locked
        val c = db.conversations().get(m.convId) ?: return@locked
        db.messages().edit(msgId, me, text)
        // Passes the existing lastAt, so the preview text changes without moving the
        // conversation's timestamp.
        if (c.lastSenderUid == me) db.conversations().bumpLast(c.id, c.lastAt, text, me, 0)
        runCatching { deliver(c, Wire(t = "edit", c = c.id, m = msgId, s = text, x = System.currentTimeMillis())) }
    }

    companion object {
        private val WEEK_MS = 7 * 24 * 3_600_000L
        private val EDIT_WINDOW_MS = 15 * 60 * 1000L
    }
}
