package app.syretec.pip.engine

import app.syretec.pip.crypto.Wire
import java.util.UUID

class Messenger(val me: String) {

    companion object

    /**
     * Group remove: distribute the removed uid on the group's CURRENT (old) distribution via deliverGroup's sender-keys fan-out, THEN drop them locally and rotate our key.
     */
    suspend fun removeMember(convId: String, uid: String) = locked {
        // A missing conversation makes this a silent no-op.
        val conv = db.conversations().get(convId) ?: return@locked
        val now = System.currentTimeMillis()
        // Falls back to the raw uid when no contact is stored; the same name goes into the notice
        // and the system message.
        val name = db.contacts().get(uid)?.name ?: uid
        // One id is sent as nd and used for our own rotation, so remaining members learn the
        // distribution we switch to. A delivery failure throws before the local removal, leaving
        // membership and key unchanged.
        val newDist = UUID.randomUUID().toString()
        // Broadcast the eviction on the OLD distribution so the removed member gets it while they are still a listed recipient.
        deliverGroup(
            conv,
            Wire(
                type = "group", id = UUID.randomUUID().toString(), conv = convId, ts = now,
                op = "remove", members = listOf(Wire.Member(uid, "", name)), nd = newDist,
            ),
        )
        // Now evict locally and rotate so post-removal sends exclude them.
        db.members().remove(convId, uid)
        engine.rotate(convId, newDist)
        engine.systemMessage(convId, "You removed $name", now)
    }

    suspend fun leaveGroup(convId: String) = locked {
        val conv = db.conversations().get(convId) ?: return@locked
        val now = System.currentTimeMillis()
        runCatching {
            // Best-effort notice to the peers still listening; we leave locally either way.
            deliverGroup(
                conv,
                Wire(
                    type = "group", id = UUID.randomUUID().toString(), conv = convId, ts = now,
                    op = "leave", nd = UUID.randomUUID().toString(),
                ),
            )
        }
        db.members().remove(convId, me)
        // Mark the group left; it is kept for history.
        db.conversations().update(conv.copy(state = "left"))
        engine.systemMessage(convId, "You left", now)
    }

    /** Renames the group locally, then tells the other members; a failed delivery is ignored. */
    suspend fun renameGroup(convId: String, title: String) = locked {
        val conv = db.conversations().get(convId) ?: return@locked
        val now = System.currentTimeMillis()
        db.conversations().setTitle(convId, title)
        engine.systemMessage(convId, "You renamed the group to $title", now)
        // A failure here still leaves the new title saved on this device.
        runCatching {
            deliverGroup(
                conv,
                Wire(type = "group", id = UUID.randomUUID().toString(), conv = convId, ts = now, op = "rename", title = title),
            )
        }
    }
}
