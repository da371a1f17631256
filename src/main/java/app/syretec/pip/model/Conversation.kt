package app.syretec.pip.model

// Uma conversa (contato ou grupo)
data class Conversation(
    val id: String,
    val title: String,
    val isGroup: Boolean,
    val memberNames: List<String>,
    val lastPreview: String,
    val lastSenderName: String? = null,   // quem mandou a última
    val lastAt: Long,
    val unread: Int = 0,
    val muted: Boolean = false,
    val pinned: Boolean = false,
    val disappearSeconds: Int = 0,
    val verifiedChanged: Boolean = false,
    val avatar: AvatarInfo = AvatarInfo(),                 // avatar do contato/grupo
    val memberAvatars: List<AvatarInfo> = emptyList(),     // avatares dos membros
    val archived: Boolean = false,
) { val initial: String get() = title.trim().firstOrNull { it.isLetterOrDigit() }?.uppercaseChar()?.toString() ?: "#" }
