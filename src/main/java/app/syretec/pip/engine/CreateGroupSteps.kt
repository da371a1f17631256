/*
 * Creates a new group conversation in the local database and announces it to the chosen members.
 * It stores the conversation with this user as admin, then inserts or updates each member as a
 * contact and writes the membership rows. Next it builds a "group"/"create" wire message that
 * lists every member plus this user and shares the new distribution id. All database writes happen
 * before the pairwise send, and a system message records the creation.
 */
package app.syretec.pip.engine

import app.syretec.pip.crypto.Wire
import app.syretec.pip.data.db.ContactEntity
import app.syretec.pip.data.db.ConvType
import app.syretec.pip.data.db.ConversationEntity
import app.syretec.pip.data.db.MemberEntity
import app.syretec.pip.net.RemoteUser
import java.util.UUID

internal suspend fun Messenger.createGroupSteps(
    title: String, members: List<RemoteUser>, myHandle: String, myName: String
): ConversationEntity {
    val now = System.currentTimeMillis()
    val gid = "g_${UUID.randomUUID()}"
    val dist = UUID.randomUUID().toString()
    val conv = ConversationEntity(
        id = gid, type = ConvType.GROUP, title = title, distributionId = dist,
        createdAt = now, myRole = "admin"
    )
    db.conversations().upsert(conv)
    members.forEach { u ->
        db.contacts().upsert(
            db.contacts().get(u.uid)?.copy(handle = u.handle, name = u.displayName)
                ?: ContactEntity(uid = u.uid, handle = u.handle, name = u.displayName)
        )
    }
    // This user is stored as admin, and every other member starts with needsSenderKey set to true.
    db.members().upsertAll(listOf(MemberEntity(gid, me, "admin", now)) +
        members.map { MemberEntity(gid, it.uid, joinedAt = now, needsSenderKey = true) })
    val memberWires = members.map { Wire.Member(it.uid, it.handle, it.displayName) } +
        Wire.Member(me, myHandle, myName)
    val create = Wire(type = "group", id = UUID.randomUUID().toString(), convId = gid, ts = now,
        action = "create", title = title, members = memberWires,
        distributionId = dist)
    // Send the create message pairwise to each member; as with every other send, a delivery
    // failure (a member without published keys, as in demo mode) leaves the local group standing.
    runCatching { deliverPairwise(members.map { it.uid }, create) }
    engine.systemMessage(gid, "You created the group", now)
    return conv
}
