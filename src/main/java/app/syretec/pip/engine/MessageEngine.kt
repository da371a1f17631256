package app.syretec.pip.engine

import app.syretec.pip.data.db.MessageEntity
import app.syretec.pip.data.db.MsgKind

/**
 * Sorting makes the id independent of argument order: ("bob", "amy") and ("amy", "bob") both give
 * "d_amy_bob".
 */
fun directConversationId(a: String, b: String): String {
    val (x, y) = listOf(a, b).sorted()
    return "d_${x}_$y"
}

/**
 * Unsent is checked first, so a deleted message never shows its body or kind label.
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
