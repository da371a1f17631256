package app.syretec.pip.engine

import android.util.Log
import app.syretec.pip.data.db.ConvType
import app.syretec.pip.data.db.KvRow
import app.syretec.pip.data.db.PipDatabase

class Messenger(private val me: String, val db: PipDatabase) {

    companion object

    /** Re-deliver undelivered messages since [since] to [peer]. Covers DMs
     *  and the groups they appear in. A failed resend is logged and skipped. */
    private suspend fun resendUndelivered(peer: String, since: Long) {
        // Direct messages to this peer.
        db.conversations().get(directConversationId(me, peer))?.let { conv ->
            db.messages().undelivered(conv.id, since).forEach { m ->
                runCatching { deliverPairwise(listOf(peer), wireOf(m)) }
                    .onFailure { Log.w("Pip", "resend ${m.id}", it) }
            }
        }
        // Group messages in conversations this peer belongs to.
        for (convId in db.members().convsOf(peer)) {
            val conv = db.conversations().get(convId) ?: continue
            // Direct conversations were handled above, so non-group ones are skipped here. Groups
            // this user has left or been removed from also get nothing.
            if (conv.type != ConvType.GROUP || conv.myRole == "left" || conv.myRole == "removed") continue
            // Each resend targets only this peer, not every group member.
            db.messages().undelivered(convId, since).forEach { m ->
                runCatching { deliverGroup(conv, wireOf(m), setOf(peer)) }
                    .onFailure { Log.w("Pip", "resend ${m.id}", it) }
            }
        }
    }

    /**
     * Run [healStuck] once: the time of the run is stored under the "healed" key,
     * and later calls return early while that key is set.
     */
    suspend fun healOnce() {
        if (locked { db.signal().kv("healed") } != null) return
        healStuck()
        // Written only after healStuck returns, so a run that throws leaves the key unset and the
        // next call runs it again.
        locked { db.signal().putKv(KvRow("healed", System.currentTimeMillis().toString())) }
    }

}
