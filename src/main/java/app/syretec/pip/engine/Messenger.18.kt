package app.syretec.pip.engine

import android.util.Log
import app.syretec.pip.crypto.Sealed
import app.syretec.pip.crypto.Sealer
import app.syretec.pip.crypto.Wire
import app.syretec.pip.data.db.PendingEnvelopeRow
import app.syretec.pip.data.db.PipDatabase
import app.syretec.pip.net.Envelope
import org.signal.libsignal.protocol.DuplicateMessageException

class Messenger(
    private val db: PipDatabase,
    private val sealer: Sealer,
    private val engine: MessageEngine,
) {
    /** peer → (convId, msgId) of messages that arrived again from the same sender. */
    private val dupes = HashMap<String, MutableList<Pair<String, String>>>()

    /**
     * Decrypts, decodes and applies one envelope. Returns false when the envelope could not be
     * handled yet (a group envelope that failed to open).
     */
    private suspend fun processEnvelope(
        e: Envelope,
        incoming: MutableList<Incoming>,
        fromPending: Boolean = false,
    ): Boolean {
        // A peer asked us to re-send.
        if (e.type == 100) {
            // A failure while serving the retry is only logged, and the request still counts as
            // handled.
            runCatching { serveRetry(e.from) }.onFailure { Log.w("Pip", "retry for ${e.from}", it) }
            return true
        }
        val sealed = Sealed(e.type, e.ciphertext)
        val plain = try {
            if (Sealer.isGroupType(e.type)) sealer.openGroup(e.from, sealed) else sealer.open(e.from, sealed)
        } catch (_: DuplicateMessageException) {
            // Already decrypted on an earlier pass; nothing more to do.
            return true
        } catch (ex: Exception) {
            if (Sealer.isGroupType(e.type)) {
                // Envelopes replayed from the pending store are not parked or re-requested again,
                // so each failure stores one row and sends one retry request.
                if (!fromPending) {
                    // Park the group envelope for a later pass and ask the sender to retry.
                    db.pending().put(PendingEnvelopeRow(
                        e.id, e.from, e.type, e.ciphertext, e.ts))
                    askRetry(e.from, e.id)
                }
                return false
            }
            Log.w("Pip", "envelope ${e.id} from ${e.from} undecryptable: $ex")
            askRetry(e.from, e.id)
            // Non-group failures count as handled: the envelope is not parked, and only a retry is
            // asked for.
            return true
        }
        // Errors from noteIdentity are ignored so they never block decoding.
        if (e.type == 3) runCatching { noteIdentity(e.from) }

        // An undecodable payload is dropped as handled, with no retry request.
        val wire = try { Wire.decode(plain) } catch (_: Throwable) {
            Log.w("Pip", "bad wire from ${e.from}"); return true
        }
        val applied = try { engine.apply(e.from, wire) } catch (t: Throwable) {
            // A thrown apply is treated like a null result and falls through to the duplicate
            // check below.
            Log.w("Pip", "apply failed", t); null
        }
        if (applied != null) {
            incoming += applied
            return true
        }
        // Not applied: a message id we already stored from this very sender is remembered as a duplicate.
        if (wire.type == "msg" &&
            db.messages().get(wire.id)?.senderUid == e.from) {
            dupes.getOrPut(e.from) { mutableListOf() } += wire.convId to wire.id
        }
        return true
    }

    companion object
}
