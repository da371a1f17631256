/*
 * Holds a newly stored user-visible message, its conversation and the sender's display name.
 */
package app.syretec.pip.engine

import app.syretec.pip.data.db.ConversationEntity
import app.syretec.pip.data.db.MessageEntity

data class Incoming(
    val conversation: ConversationEntity,
    val message: MessageEntity,
    val senderName: String
)
