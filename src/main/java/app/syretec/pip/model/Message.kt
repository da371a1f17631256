/*
 * Holds one chat message as an immutable value, with the sender's avatar attached. Only id,
 * conversation, sender, mine and sentAt lack defaults. A plain text message therefore leaves
 * media, quote, reaction, expiry and link-preview fields empty, zero or null.
 */
package app.syretec.pip.model

/**
 * As a data class, changes are made through copy(), and equality compares every field, including
 * the reactions and waveform lists.
 */
data class Message(
    val id: String,
    val conversationId: String,
    val senderId: String,
    val senderName: String,
    val mine: Boolean,
    val kind: MessageKind = MessageKind.TEXT,
    val text: String = "",
    val sentAt: Long,
    val status: DeliveryStatus = DeliveryStatus.SENT,
    val edited: Boolean = false,
    val quote: Quote? = null,
    val reactions: List<Reaction> = emptyList(),
    val expiresAt: Long? = null,
    val durationMs: Long = 0,
    val waveform: List<Float> = emptyList(),
    val unsent: Boolean = false,
    val localPath: String? = null,
    val width: Int? = null,
    val height: Int? = null,
    val size: Long = 0,
    val viewOnce: Boolean = false,
    val viewed: Boolean = false,
    val previewUrl: String? = null,
    val previewTitle: String? = null,
    val previewDesc: String? = null,
    val senderAvatar: AvatarInfo = AvatarInfo(),
)
