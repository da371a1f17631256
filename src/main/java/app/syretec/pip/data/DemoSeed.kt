/*
 * Copies the demo content into the local database on first run, for a caller that passes the local
 * user's uid as me. For each conversation it writes rows in a fixed sequence: contacts for the
 * peers, the conversation row, memberships, then each message with its reactions. Every peer id is
 * built as "u_" plus the lowercased name, so contact, member, peer and sender ids agree.
 */
package app.syretec.pip.data

import app.syretec.pip.data.db.ContactEntity
import app.syretec.pip.data.db.ConvType
import app.syretec.pip.data.db.ConversationEntity
import app.syretec.pip.data.db.MemberEntity
import app.syretec.pip.data.db.MessageEntity
import app.syretec.pip.data.db.MsgKind
import app.syretec.pip.data.db.MsgStatus
import app.syretec.pip.data.db.PipDatabase
import app.syretec.pip.data.db.ReactionEntity
import app.syretec.pip.model.MessageKind

/**
 * Writes the demo content from FakeData into the local database once
 * (guarded on the demo chat id c1): contacts for the other members,
 * conversations, memberships, messages and reactions.
 */
object DemoSeed {
    /**
     * The guard checks only c1, so content added later to FakeData is not written to a database
     * that already holds c1.
     */
    suspend fun seed(db: PipDatabase, me: String) {
        // Already seeded?
        if (db.conversations().get("c1") != null) return

        for (c in FakeData.conversations) {
            // Make sure contacts exist for every non-me member.
            val peers = c.memberNames.filter { it != "You" }
            peers.forEach { name ->
                val id = "u_" + name.lowercase()
                db.contacts().upsert(
                    ContactEntity(
                        uid = id, handle = name.lowercase(), name = name,
                    )
                )
            }
            val type = if (c.isGroup) ConvType.GROUP else ConvType.DIRECT
            // createdAt is set one day (86,400,000 ms) before lastAt. A direct chat's
            // peer is its first non-"You" member, and first() throws if there is none.
            db.conversations().upsert(
                ConversationEntity(
                    id = c.id,
                    type = type,
                    title = c.title,
                    peerUid = if (c.isGroup) null else "u_" + peers.first().lowercase(),
                    createdAt = c.lastAt - 86_400_000L,
                    lastAt = c.lastAt,
                    lastPreview = c.lastPreview,
                    lastSenderUid = c.lastSenderName?.let { n -> if (n == "You") me else "u_" + n.lowercase() },
                    unread = c.unread,
                    muted = c.muted,
                    pinned = c.pinned,
                    disappearSeconds = c.disappearSeconds,
                )
            )
            // The local user plus every peer, all with joinedAt set to the conversation's lastAt.
            db.members().upsertAll(
                listOf(MemberEntity(c.id, me, joinedAt = c.lastAt)) +
                    peers.map { MemberEntity(c.id, "u_" + it.lowercase(), joinedAt = c.lastAt) }
            )
            // Messages use insert rather than upsert, so this loop depends on the c1 guard to
            // avoid running twice.
            FakeData.messages(c.id).forEach { m ->
                val senderId = if (m.mine) me else "u_" + m.senderName.lowercase()
                // Own messages keep their FakeData status, mapped by enum name. Incoming ones get
                // one status for the whole chat: with unread = 2, every incoming message is
                // DELIVERED. Expiring messages get 86,400 seconds.
                db.messages().insert(
                    MessageEntity(
                        id = m.id, convId = c.id, senderUid = senderId,
                        mine = m.mine, kind = if (m.kind == MessageKind.VOICE) MsgKind.VOICE else MsgKind.TEXT,
                        body = m.text, sentAt = m.sentAt,
                        status = if (m.mine) MsgStatus.valueOf(m.status.name) else
                            (if (c.unread > 0) MsgStatus.DELIVERED else MsgStatus.READ),
                        edited = m.edited,
                        quoteId = m.quote?.messageId,
                        quoteSender = m.quote?.senderName,
                        quoteText = m.quote?.text,
                        expiresIn = if (m.expiresAt != null) 86_400 else 0,
                        expiresAt = m.expiresAt,
                    )
                )
                // A reaction that is not mine is always credited to u_maya, stamped with the
                // message's sentAt.
                m.reactions.forEach { r ->
                    db.messages().react(ReactionEntity(m.id, if (r.mine) me else "u_maya", r.emoji, m.sentAt))
                }
            }
        }
    }
}
