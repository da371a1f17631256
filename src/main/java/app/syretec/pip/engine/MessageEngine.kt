/*
 * Turns wire messages from other users into database changes. apply dispatches on the message
 * type. Chat messages are stored and returned as an Incoming, while edits, unsends, reactions,
 * receipts, sender-key distributions, group actions and timer changes only update state and return
 * null. Contacts and direct conversations are created on demand through ensureContact and
 * ensureDirectConversation. Group and timer events also add system messages, and a decoded sender
 * key is passed to the onSenderKey callback.
 */
package app.syretec.pip.engine

import app.syretec.pip.crypto.Wire
import app.syretec.pip.data.db.ContactEntity
import app.syretec.pip.data.db.ConvType
import app.syretec.pip.data.db.ConversationEntity
import app.syretec.pip.data.db.MemberEntity
import app.syretec.pip.data.db.MessageEntity
import app.syretec.pip.data.db.MsgKind
import app.syretec.pip.data.db.MsgStatus
import app.syretec.pip.data.db.PipDatabase
import app.syretec.pip.data.db.ReactionEntity
import app.syretec.pip.net.Transport
import java.util.Base64
import java.util.UUID
import kotlin.math.max

/**
 * Sorting means both sides derive the same id: ("bob", "alice") and ("alice", "bob") both give
 * "d_alice_bob".
 */
fun directConversationId(a: String, b: String): String {
    val (x, y) = listOf(a, b).sorted()
    return "d_${x}_$y"
}

/**
 * The unsent check comes before the kind check, and an image or video caption stored in the body
 * is appended after " · " when it is not blank.
 */
fun previewOf(m: MessageEntity): String = when {
    m.unsent -> "Message deleted"
    m.kind == MsgKind.TEXT -> m.body
    m.kind == MsgKind.VOICE -> "Voice note"
    m.kind == MsgKind.IMAGE -> if (m.body.isNotBlank()) "Photo · ${m.body}" else "Photo"
    m.kind == MsgKind.VIDEO -> if (m.body.isNotBlank()) "Video · ${m.body}" else "Video"
    m.kind == MsgKind.STICKER -> "Sticker"
    m.kind == MsgKind.GIF -> "GIF"
    else -> m.body
}

/** Applies incoming wire messages to local state. */
class MessageEngine(
    private val me: String,
    private val db: PipDatabase,
    private val transport: Transport,
    private val isOpen: (String) -> Boolean,
    private val onSenderKey: (sender: String, skdm: ByteArray) -> Unit
) {
    /** Handler for incoming profile messages. */
    var onProfile: suspend (from: String, w: Wire) -> Unit = ::onProfileHandler

    /** Returns an Incoming when a user-visible message was added, else null. */
    suspend fun apply(from: String, w: Wire): Incoming? {
        // Events whose sender uid equals this user are ignored, so none of the branches below
        // handles this user's own events.
        if (from == me) return null
        when (w.type) {
            "profile" -> { ensureContact(from, w.handle, w.name); onProfile(from, w) }
            "msg" -> return incomingMessage(from, w)
            "edit" -> w.text?.let { db.messages().edit(w.id, from, it) }
            "unsend" -> { db.messages().unsend(w.id, from); refreshPreview(w.convId) }
            "reaction" -> reaction(from, w)
            "receipt" -> {
                // Any receipt value other than "read" is treated as delivered.
                val status = if (w.receipt == "read") MsgStatus.READ else MsgStatus.DELIVERED
                w.ids?.let { db.messages().raiseStatus(it, status) }
            }
            "skdm" -> w.skdm?.let { onSenderKey(from, Base64.getDecoder().decode(it)) }
            "group" -> group(from, w)
            "timer" -> timer(from, w)
            else -> Unit
        }
        // Only the "msg" branch can return an Incoming.
        return null
    }

    // ---- contacts ----

    suspend fun ensureContact(uid: String, handle: String? = null, name: String? = null): ContactEntity {
        db.contacts().get(uid)?.let {
            // Because && binds tighter than ||, a differing handle or a differing name triggers
            // the update, and the row is then read again.
            if (handle != null && handle != it.handle || name != null && name != it.name) {
                db.contacts().upsert(it.copy(handle = handle ?: it.handle, name = name ?: it.name))
            } else return it
            return db.contacts().get(uid)!!
        }
        // The remote lookup runs only when no handle was given, and any failure becomes null.
        val remote = if (handle == null) runCatching { transport.getUser(uid) }.getOrNull() else null
        // Example: for uid "u1234567890" with no handle and a failed lookup, the handle is
        // "u1234567" and the name is "Unknown".
        val contact = ContactEntity(uid, handle ?: remote?.handle ?: uid.take(8), name ?: remote?.displayName ?: handle ?: "Unknown")
        db.contacts().upsert(contact)
        return contact
    }

    private suspend fun ensureDirectConversation(peer: String): ConversationEntity {
        val id = directConversationId(me, peer)
        // An existing conversation is returned as is. Otherwise a new one is titled with the
        // contact's name, and both uids join at its lastAt.
        db.conversations().get(id)?.let { return it }
        val contact = ensureContact(peer)
        val conv = ConversationEntity(id, ConvType.DIRECT, contact.name, peerUid = peer, createdAt = System.currentTimeMillis())
        db.conversations().upsert(conv)
        db.members().upsertAll(listOf(
            MemberEntity(id, me, joinedAt = conv.lastAt),
            MemberEntity(id, peer, joinedAt = conv.lastAt)
        ))
        return conv
    }

    // ---- messages ----

    private suspend fun incomingMessage(from: String, w: Wire): Incoming? {
        // Direct chats are created on demand; other conversations must already exist.
        val conv = if (w.convId.startsWith("d_")) {
            // A "d_" id must be the one derived from this user and the sender, so a message naming
            // any other pair is dropped.
            if (w.convId != directConversationId(me, from)) return null
            ensureDirectConversation(from)
        } else {
            // Messages for unknown non-direct conversations are dropped, so a group must first
            // arrive through a create.
            db.conversations().get(w.convId) ?: return null
        }
        val sender = ensureContact(from)
        // The contact row has already been created or updated before a blocked sender is rejected.
        if (sender.blocked) return null
        // A missing or unrecognised kind falls back to TEXT instead of failing.
        val kind = runCatching { MsgKind.valueOf(w.kind ?: "TEXT") }.getOrDefault(MsgKind.TEXT)
        val now = System.currentTimeMillis()
        // When the chat is open, the message is stored as READ and its expiry starts now. For
        // example, expiresIn 30 gives expiresAt = now + 30000 ms; otherwise expiresAt stays null.
        val open = isOpen(conv.id)
        val msg = MessageEntity(
            id = w.id, convId = conv.id, senderUid = from, mine = false,
            kind = kind, body = w.text ?: "", sentAt = w.ts, receivedAt = now,
            status = if (open) MsgStatus.READ else MsgStatus.DELIVERED,
            quoteId = w.quoteId, quoteSender = w.quoteSender, quoteText = w.quoteText,
            expiresIn = w.expiresIn ?: 0, expiresAt = if (open && (w.expiresIn ?: 0) > 0) now + w.expiresIn!! * 1000L else null,
            attachmentJson = w.attachment?.let { Wire.json.encodeToString(Wire.Attachment.serializer(), it) },
            viewOnce = w.viewOnce == true,
            previewUrl = w.previewUrl, previewTitle = w.previewTitle, previewDesc = w.previewDesc
        )
        if (db.messages().insert(msg) == -1L) return null // duplicate
        // max keeps lastAt from moving backwards when an older message arrives late, and the last
        // argument is 0 for an open chat and 1 otherwise.
        db.conversations().bumpLast(conv.id, max(w.ts, conv.lastAt), previewOf(msg), from, if (open) 0 else 1)
        // A new message takes the conversation out of the archive.
        if (conv.archived) db.conversations().setArchived(conv.id, false)
        // The conversation is read again so the returned Incoming carries the bumped fields.
        return Incoming(db.conversations().get(conv.id)!!, msg, sender.name)
    }

    private suspend fun reaction(from: String, w: Wire) {
        // Reactions to unknown messages are ignored, and a null or empty emoji removes this
        // sender's reaction.
        if (db.messages().get(w.id) == null) return
        if (w.emoji.isNullOrEmpty()) db.messages().unreact(w.id, from)
        else db.messages().react(ReactionEntity(w.id, from, w.emoji, w.ts))
    }

    private suspend fun timer(from: String, w: Wire) {
        // Timer events for unknown conversations are ignored, and a missing seconds value is
        // treated as 0, meaning off.
        db.conversations().get(w.convId) ?: return
        val seconds = w.seconds ?: 0
        db.conversations().setTimer(w.convId, seconds)
        val name = ensureContact(from).name
        systemMessage(w.convId, if (seconds > 0) "$name set disappearing messages to ${timerLabel(seconds)}" else "$name turned off disappearing messages", w.ts)
    }

    // ---- groups ----

    private suspend fun group(from: String, w: Wire) {
        // Group events with no action are ignored.
        when (w.action ?: return) {
            "create" -> {
                // A create for an id that already exists is ignored, so repeated creates change
                // nothing.
                if (db.conversations().get(w.convId) != null) return
                val members = w.members ?: return
                if (members.none { it.uid == me }) return // not addressed to us
                db.conversations().upsert(ConversationEntity(w.convId, ConvType.GROUP, w.title ?: "Group",
                    distributionId = w.distributionId, createdAt = w.ts))
                members.forEach { ensureContact(it.uid, it.handle, it.name) }
                // The sender becomes admin, and every member except this user is marked as needing
                // a sender key.
                db.members().upsertAll(members.map { MemberEntity(w.convId, it.uid, if (it.uid == from) "admin" else "member", w.ts, it.uid != me) })
                systemMessage(w.convId, "${ensureContact(from).name} created the group", w.ts)
            }
            "add" -> {
                val conv = db.conversations().get(w.convId) ?: return
                val members = w.members ?: return
                members.forEach {
                    ensureContact(it.uid, it.handle, it.name)
                    // Every added member other than this user is flagged as needing a sender key.
                    db.members().upsert(MemberEntity(conv.id, it.uid, joinedAt = w.ts, needsSenderKey = it.uid != me))
                }
                systemMessage(conv.id, "${ensureContact(from).name} added ${members.joinToString { it.name }}", w.ts)
            }
            "remove", "leave" -> {
                val conv = db.conversations().get(w.convId) ?: return
                // A leave affects only the sender, while a remove uses the listed members; a
                // remove without a member list is ignored.
                val uids = if (w.action == "leave") listOf(from) else w.members?.map { it.uid } ?: return
                uids.forEach { db.members().remove(conv.id, it) }
                val names = uids.map { ensureContact(it).name }
                if (w.action == "leave") systemMessage(conv.id, "${names.first()} left", w.ts)
                else systemMessage(conv.id, "${ensureContact(from).name} removed ${names.joinToString()}", w.ts)
                if (uids.contains(me)) { // we were removed
                    // When this user is removed, only the role is changed and no rotation happens.
                    db.conversations().update(db.conversations().get(conv.id)!!.copy(myRole = "removed"))
                } else {
                    // For other removals the group switches to the distribution id carried in the
                    // event. If there is none, the method returns after the membership and message
                    // changes.
                    rotate(conv.id, w.distributionId ?: return)
                }
            }
            "rename" -> {
                val conv = db.conversations().get(w.convId) ?: return
                db.conversations().setTitle(conv.id, w.title ?: return)
                systemMessage(conv.id, "${ensureContact(from).name} renamed the group to ${w.title}", w.ts)
            }
            else -> Unit
        }
    }

    /** Switches the group to a new distribution id and marks every member
     *  as needing a new sender key. */
    suspend fun rotate(convId: String, newDistributionId: String) {
        val conv = db.conversations().get(convId) ?: return
        // The same id is a no-op, so repeated rotations do not flag members again.
        if (conv.distributionId == newDistributionId) return
        db.conversations().update(conv.copy(distributionId = newDistributionId))
        db.members().setAllNeedSenderKey(convId, true)
    }

    // ---- helpers ----

    suspend fun systemMessage(convId: String, text: String, at: Long = System.currentTimeMillis()) {
        // System messages get a fresh random id and the sender "system", are stored as READ, and
        // bump the conversation with a null sender and 0.
        db.messages().insert(MessageEntity(id = UUID.randomUUID().toString(), convId = convId,
            senderUid = "system", mine = false, kind = MsgKind.SYSTEM, body = text,
            sentAt = at, status = MsgStatus.READ))
        db.conversations().bumpLast(convId, at, text, null, 0)
    }

    private suspend fun refreshPreview(convId: String) {
        val conv = db.conversations().get(convId) ?: return
        // Overwrites lastPreview with "Message deleted", and a missing conversation is skipped.
        db.conversations().update(conv.copy(lastPreview = "Message deleted"))
    }

    companion object {
        /**
         * Uses the largest unit that fits and rounds down: 90 → "1 min", 7200 → "2 h", 172800 → "2
         * d", 1209600 → "2 w", while 30 gives "0 min".
         */
        fun timerLabel(sec: Int): String = when {
            sec <= 0 -> "off"
            sec < 3600 -> "${sec / 60} min"
            sec < 86400 -> "${sec / 3600} h"
            sec < 604800 -> "${sec / 86400} d"
            else -> "${sec / 604800} w"
        }
    }
}
