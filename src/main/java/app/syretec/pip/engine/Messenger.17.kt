package app.syretec.pip.engine

import android.util.Log
import app.syretec.pip.crypto.Wire
import app.syretec.pip.data.db.MsgKind
import app.syretec.pip.net.Transport
import java.util.UUID

class Messenger(
    val me: String,
    private val transport: Transport,
) {
    companion object

    // Duplicates found while processing envelopes, keyed by sender uid: (conversation id, message id).
    private val dupes = HashMap<String, List<Pair<String, String>>>()

    /**
     * Fetches the inbox while holding the lock, processes every envelope, acknowledges them,
     * sends delivered receipts and notifies [onIncoming]. Afterwards, outside the lock,
     * attachments of the new messages are downloaded when they are small enough.
     */
    suspend fun drain(): List<Incoming> = locked {
        // Duplicates collected during this pass are re-receipted below.
        dupes.clear()
        val envelopes = try {
            transport.fetchInbox(me)
        } catch (t: Throwable) {
            Log.w("Pip", "fetchInbox", t)
            // On a failed fetch nothing is acknowledged, receipted or reported, and no attachment
            // is fetched.
            return@locked emptyList()
        }
        val incoming = mutableListOf<Incoming>()
        val seen = mutableListOf<String>()
        // Set when any envelope has type 3; prekeys are then replenished at the end of the pass.
        var shouldReplenish = false
        for (envelope in envelopes) {
            // The id is recorded before processing, so the envelope is acknowledged whatever
            // processEnvelope makes of it.
            seen += envelope.id
            if (envelope.type == 3) shouldReplenish = true
            processEnvelope(envelope, incoming)
        }
        // Acknowledge every fetched envelope.
        if (seen.isNotEmpty()) {
            // A failed delete is ignored and the pass still sends receipts.
            runCatching { transport.deleteFromInbox(me, seen) }
        }
        // Retry envelopes that are still pending.
        retryPendingEnvelopes(incoming)
        // One delivered receipt per sender for the messages just stored.
        val bySender = incoming.groupBy { it.message.senderUid }
        // A sender's messages go out as one receipt under the first message's conversation id,
        // even when they span several conversations; three messages from one sender give one
        // receipt with three ackIds.
        bySender.forEach { (senderUid, run) ->
            runCatching {
                deliverPairwise(
                    listOf(senderUid),
                    Wire(
                        v = 0,
                        type = "receipt",
                        msgId = UUID.randomUUID().toString(),
                        convoId = run.first().conversation.id,
                        sentAt = System.currentTimeMillis(),
                        ackIds = run.map { it.message.id },
                        receipt = "delivered",
                    ),
                )
            }
        }
        // Duplicates are re-receipted, but never reported through onIncoming.
        dupes.forEach { (senderUid, run) ->
            runCatching {
                deliverPairwise(
                    listOf(senderUid),
                    Wire(
                        v = 0,
                        type = "receipt",
                        msgId = UUID.randomUUID().toString(),
                        convoId = run.first().first,
                        sentAt = System.currentTimeMillis(),
                        ackIds = run.map { it.second },
                        receipt = "delivered",
                    ),
                )
            }
        }
        if (shouldReplenish) runCatching { replenishLocked() }
        // Listeners run while the lock is still held.
        if (incoming.isNotEmpty()) onIncoming(incoming)
        incoming
    }.also {
        // Auto-fetch attachments up to 3,000,000 bytes, except videos, outside the lock.
        for (item in it) {
            val json = item.message.attachmentJson ?: continue
            val att = Wire.json.decodeFromString(Wire.Attachment.serializer(), json) ?: continue
            val isVideo = item.message.kind == MsgKind.VIDEO
            // The limit is inclusive: exactly 3,000,000 bytes still downloads.
            if (att.size <= 3_000_000L && !isVideo) {
                // A failed download is ignored and the loop moves to the next message.
                runCatching { downloadAttachment(item.message.id) }
            }
        }
    }
}
