package app.syretec.pip.data.db

/** A conversation with its member contacts. */
data class ConversationWithMembers(
    val conv: ConversationEntity,
    val members: List<ContactEntity>,
)
