package app.syretec.pip.engine

import app.syretec.pip.crypto.Wire
import java.util.UUID

// This excerpt of the Messenger class covers marking a conversation's incoming messages as read,
// setting expiry on them, and sending read receipts to their senders.
// Members used here but declared in other parts of the class:
//   val db: PipDatabase
//   val sendReadReceipts: () -> Boolean
//   private suspend fun <T> locked(block: suspend () -> T): T
//   suspend fun deliverPairwise(uids: List<String>, w: Wire)
class Messenger {

    // ---- receipts ---------------------------------------------------------
    // "read" marks incoming messages read (conversations.unread=0), starts
    // disappearing timers, and sends read receipts to their senders.
    suspend fun markRead(convId: String): Unit = locked {
        db.conversations().get(convId) ?: return@locked
        // The unread incoming ids are taken before clearUnread and markAllRead,
        // so the read receipts can still go to the right senders afterwards.
        val ids = db.messages().unreadIncomingIds(convId)
        // The unread count is cleared even when no unread incoming ids are found.
        db.conversations().clearUnread(convId)
        if (ids.isEmpty()) return@locked
        val nowMs = System.currentTimeMillis()
        // The disappearing timer starts once the message is read; messages
        // that already have a timer (expiresAt set) keep it.
        for (id in ids) {
            val m = db.messages().get(id) ?: continue
            if (m.expiresIn <= 0 || m.expiresAt != null) continue
            // expiresIn is in seconds. For example, 30 read at nowMs 1,000,000 gives expiresAt
            // 1,030,000.
            db.messages().setExpiry(id, nowMs + m.expiresIn * 1000L)
        }
        db.messages().markAllRead(convId)

        // The setting is checked only after local read state and timers are updated, so turning
        // receipts off never stops local marking.
        if (!sendReadReceipts()) return@locked
        // Rows sent by "system" get no receipt.
        val senders = ids.mapNotNull { db.messages().get(it) }
            .filter { it.senderUid != "system" }
            .groupBy { it.senderUid }

        // Per-target isolation: one target's failure must not swallow the rest.
        for ((senderUid, msgs) in senders) {
            try {
                // Each sender gets one receipt listing all of its messages' ids, stamped with the
                // same nowMs.
                deliverPairwise(
                    listOf(senderUid),
                    Wire(
                        type = "receipt",
                        id = UUID.randomUUID().toString(),
                        convoId = convId,
                        ts = nowMs,
                        receiptOf = msgs.map { it.id },
                        receiptKind = "read",
                    ),
                )
            } catch (e: Throwable) {
                // ignored; continue with the next sender
            }
        }
    }

    companion object
}
