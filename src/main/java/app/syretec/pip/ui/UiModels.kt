/*
 * Turns database rows into the models the screens render: contacts become avatars and handles,
 * conversations become Conversation items, and messages become Message items. The message mapping
 * reads attachment metadata from stored JSON, looks up sender names and avatars in caller-supplied
 * maps keyed by uid, and folds reaction rows into per-emoji counts.
 */
package app.syretec.pip.ui

import app.syretec.pip.crypto.Wire
import app.syretec.pip.data.db.ContactEntity
import app.syretec.pip.data.db.ConvType
import app.syretec.pip.data.db.ConversationEntity
import app.syretec.pip.data.db.MessageEntity
import app.syretec.pip.data.db.MsgKind
import app.syretec.pip.data.db.ReactionEntity
import app.syretec.pip.model.AvatarInfo
import app.syretec.pip.model.Conversation
import app.syretec.pip.model.DeliveryStatus
import app.syretec.pip.model.Message
import app.syretec.pip.model.MessageKind
import app.syretec.pip.model.Quote
import app.syretec.pip.model.Reaction

/** Map a persistence row to the UI model the screens render. */
fun ContactEntity.avatar(): AvatarInfo =
    AvatarInfo(uid, name, avatarPath, avatarEmoji)

fun ContactEntity.displayHandle(): String = "@$handle"

/**
 * Without an avatar, one is built from peerUid, or from the
 * conversation id when peerUid is null.
 */
fun ConversationEntity.toUi(
    memberNames: List<String>,
    identityChanged: Boolean = false,
    avatar: AvatarInfo? = null,
    memberAvatars: List<AvatarInfo> = emptyList(),
) = Conversation(
    id = id, title = title, isGroup = type == ConvType.GROUP, memberNames = memberNames,
    lastPreview = lastPreview, lastAt = lastAt, unread = unread,
    muted = muted, pinned = pinned, disappearSeconds = disappearSeconds,
    verifiedChanged = identityChanged,
    avatar = avatar ?: AvatarInfo(peerUid ?: id, title),
    memberAvatars = memberAvatars,
    archived = archived,
)

/**
 * The me parameter is the local uid and marks which reactions are the user's own. An unsent
 * message shows fixed text and is never reported as edited. With no expiresAt, expiresIn 30 gives
 * Long.MAX_VALUE and expiresIn 0 gives null.
 */
fun MessageEntity.toUi(me: String, reactions: List<ReactionEntity>, names: Map<String, String>, avatars: Map<String, AvatarInfo> = emptyMap()): Message {
    // If the JSON is absent or cannot be decoded, att is null. Duration and size then fall to 0,
    // the waveform is empty, and width and height stay null.
    val att = attachmentJson?.let { runCatching { Wire.json.decodeFromString(Wire.Attachment.serializer(), it) }.getOrNull() }
    // Reactions that belong to other messages are dropped. Two thumbs-up rows, one from me and one
    // from another uid, become one Reaction with count 2 that is flagged as including me. Status
    // is matched by constant name, so valueOf throws if DeliveryStatus has no constant with that
    // name.
    return Message(
        id = id, conversationId = convId, senderId = senderUid, senderName = if (mine) "You" else (names[senderUid] ?: "Unknown"),
        mine = mine,
        kind = when (kind) {
            MsgKind.TEXT -> MessageKind.TEXT
            MsgKind.VOICE -> MessageKind.VOICE
            MsgKind.IMAGE -> MessageKind.IMAGE
            MsgKind.VIDEO -> MessageKind.VIDEO
            MsgKind.STICKER -> MessageKind.STICKER
            MsgKind.GIF -> MessageKind.GIF
            MsgKind.SYSTEM -> MessageKind.SYSTEM
        },
        text = if (unsent) "Message deleted" else body, sentAt = sentAt,
        status = DeliveryStatus.valueOf(status.name),
        edited = edited && !unsent,
        quote = quoteId?.let { Quote(it, quoteSender ?: "", quoteText ?: "") },
        reactions = reactions.filter { it.msgId == id }.groupBy { it.emoji }
            .map { (emoji, rows) -> Reaction(emoji, rows.size, rows.any { it.uid == me }) },
        expiresAt = expiresAt ?: if (expiresIn > 0) Long.MAX_VALUE else null,
        durationMs = att?.durationMs ?: 0,
        waveform = att?.waveform ?: emptyList(),
        unsent = unsent,
        localPath = localPath,
        width = att?.width, height = att?.height,
        size = att?.size ?: 0,
        viewOnce = viewOnce, viewed = viewed,
        previewUrl = previewUrl, previewTitle = previewTitle, previewDesc = previewDesc,
        senderAvatar = avatars[senderUid] ?: AvatarInfo(senderUid, names[senderUid] ?: ""),
    )
}
