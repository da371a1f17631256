package app.syretec.pip.engine

import android.content.Context
import app.syretec.pip.crypto.Wire
import java.util.UUID

// This file shows part 11 of 20 of the Messenger class. This part holds the
// suspending operations that unsend a message, delete one locally, and set a
// disappearing-message timer on a conversation. Members used here but declared
// in other parts:
//   val me: String
//   val db: PipDatabase
//   val engine: MessageEngine
//   private suspend fun <T> locked(block: suspend () -> T): T
//   private suspend fun deliver(conv: ConversationEntity, w: Wire)
class Messenger private constructor(app: Context) {

    companion object

    suspend fun unsend(msgId: String) = locked {
        val m = db.messages().get(msgId) ?: return@locked
        // Only my own messages can be unsent; anything else is silently ignored.
        if (!m.mine) return@locked
        val conv = db.conversations().get(m.convId) ?: return@locked
        db.messages().unsend(msgId, me)
        db.conversations().update(
            conv.copy(
                lastBody = "Message deleted"
            )
        )
        // Local unsend is already stored, so a failed delivery is swallowed and never rolls it
        // back.
        runCatching {
            deliver(
                conv, Wire(
                    t = "unsend", id = msgId, cid = conv.id,
                    ts = System.currentTimeMillis()
                )
            )
        }
    }

    /** Deletes a message for me only (no protocol message to the other side). */
    suspend fun deleteLocally(msgId: String) {
        locked {
            db.messages().delete(msgId)
        }
    }

    // ---------- disappearing messages ----------

    suspend fun setTimer(convId: String, seconds: Int) = locked {
        val conv = db.conversations().get(convId) ?: return@locked
        // Any value of zero or less is treated as off by the message below.
        db.conversations().setTimer(convId, seconds)
        engine.systemMessage(
            convId,
            if (seconds > 0) "You set disappearing messages to ${MessageEngine.timerLabel(seconds)}"
            else "You turned off disappearing messages"
        )
        // tell the other side so both stay in sync
        runCatching {
            // Each timer change gets a fresh random id, while unsend reuses the message id.
            deliver(conv, Wire(t = "timer", id = UUID.randomUUID().toString(), cid = convId, ts = System.currentTimeMillis(), secs = seconds))
        }
    }
}
