package app.syretec.pip.engine

import app.syretec.pip.crypto.Sealer
import app.syretec.pip.crypto.Wire
import app.syretec.pip.data.db.ConversationEntity
import app.syretec.pip.data.db.PipDatabase
import app.syretec.pip.net.Envelope
import app.syretec.pip.net.Transport
import java.util.Base64
import java.util.UUID

class Messenger(
    private val me: String,
    private val db: PipDatabase,
    private val sealer: Sealer,
    private val transport: Transport,
) {
    private suspend fun deliverGroup(conv: ConversationEntity, w: Wire, only: Set<String>? = null) {
        // Throws on a missing or malformed distribution id.
        val distId = UUID.fromString(conv.distributionId ?: error("group without distribution id"))
        // Self is always excluded. A null only means all other members; an empty set means nobody,
        // so nothing is sent.
        val recipients = db.members().members(conv.id).filter { it.uid != me && (only == null || only.contains(it.uid)) }
        if (recipients.isEmpty()) return

        val envs = mutableListOf<Envelope>()

        // Sender-key distribution, pairwise-sealed, to members who need it.
        val skdmB64 = Base64.getEncoder().encodeToString(sealer.createSenderKey(me, distId))
        // The key id follows the message id, e.g. message "m1" gives "sk_m1".
        val skdmId = "sk_${w.id}"
        // Stamped one below the message and listed before it, so each key envelope comes ahead of
        // the group message.
        val skdmWire = Wire(t = "skdm", id = skdmId, cv = conv.id, ts = w.ts - 1, distribution = conv.distributionId, skdm = skdmB64).encode()
        for (m in recipients.filter { it.needsSenderKey }) {
            ensureSession(m.uid)
            val c = sealer.seal(m.uid, skdmWire)
            envs.add(Envelope(m.uid, skdmId, me, c.type, c.ciphertext, ts = w.ts - 1))
        }

        // The message itself: encrypted once, fanned to all recipients.
        val group = sealer.sealGroup(me, distId, w.encode())
        for (m in recipients) envs.add(Envelope(m.uid, w.id, me, group.type, group.ciphertext, ts = w.ts))

        transport.send(envs)
        // Mark the keys sent only after the envelopes have been sent.
        for (m in recipients.filter { it.needsSenderKey }) db.members().senderKeySent(conv.id, m.uid)
        // Push to each recipient.
        for (m in recipients) transport.push(m.uid)
    }
}
