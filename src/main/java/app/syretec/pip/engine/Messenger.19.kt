package app.syretec.pip.engine

import app.syretec.pip.crypto.KeyManager
import app.syretec.pip.crypto.RoomSignalStore
import app.syretec.pip.data.db.PipDatabase
import app.syretec.pip.net.Envelope

class Messenger(
    val me: String,
    val db: PipDatabase,
    private val store: RoomSignalStore,
    private val keys: KeyManager,
) {
    // Drops pending envelopes older than a week, then retries the rest; failures bump the retry count.
    private suspend fun retryPendingEnvelopes(incoming: MutableList<Incoming>) {
        // The cutoff is 7 × 24 × 3,600,000 = 604,800,000 ms before now.
        db.pending().purge(System.currentTimeMillis() - 7L * 24 * 3_600_000)
        for (p in db.pending().all()) {
            val env = Envelope(me, p.id, p.from, p.type, p.ciphertext, p.ts)
            if (processEnvelope(env, incoming, fromPending = true)) db.pending().delete(p.id)
            else db.pending().put(p.copy(tries = p.tries + 1))
        }
    }

    /** Deletes expired messages and returns the next expiry reported by the message store. */
    suspend fun expireMessages(): Long? = locked {
        val now = System.currentTimeMillis()
        for (r in db.messages().expired(now)) {
            db.messages().delete(r.id)
            // The preview is cleared only when the expired message's send time equals the
            // conversation's last time, so expiring an older message leaves it.
            db.conversations().get(r.convId)?.let { c ->
                if (c.lastAt == r.sentAt) db.conversations().update(c.copy(lastPreview = ""))
            }
        }
        // Runs after the deletions, so the rows just removed are not counted.
        db.messages().nextExpiry()
    }

    /** Safety number for a contact's current identity key, or null if unknown. */
    suspend fun safetyNumber(uid: String): String? = locked {
        // Returns null from the locked block when no identity key is stored.
        val remoteKey = store.getIdentity(KeyManager.address(uid)) ?: return@locked null
        keys.safetyNumber(me, uid, remoteKey)
    }

    suspend fun setBlocked(uid: String, blocked: Boolean) { locked { db.contacts().setBlocked(uid, blocked) } }
    suspend fun setHidden(convId: String, hidden: Boolean) { locked { db.conversations().setHidden(convId, hidden) } }
    suspend fun setArchived(convId: String, archived: Boolean) { locked { db.conversations().setArchived(convId, archived) } }

    companion object
}
