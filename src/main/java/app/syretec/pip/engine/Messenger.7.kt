package app.syretec.pip.engine

import android.util.Log
import app.syretec.pip.crypto.Wire
import app.syretec.pip.data.db.MessageEntity
import app.syretec.pip.data.db.MsgStatus
import java.util.UUID

class Messenger(val me: String) {

    companion object

    // Stores the message as SENDING, bumps the conversation, then delivers it.
    // Returns the stored message, or null if the conversation is gone or we left it.
    suspend fun sendText(convId: String, text: String, quote: MessageEntity?): MessageEntity? = locked<MessageEntity?> {
        val conv = db.conversations().get(convId) ?: return@locked null
        if (conv.myRole == "removed" || conv.myRole == "left") return@locked null
        val now = System.currentTimeMillis()
        val pv = linkPreview(text)
        val quoteSender = when {
            quote == null -> null
            quote.mine -> "You"
            else -> db.contacts().get(quote.senderUid)?.name
        }
        // expiresAt is in milliseconds: with disappearSeconds 30 it is now + 30000; a value of 0
        // or less means it never expires.
        val m = MessageEntity(
            id = UUID.randomUUID().toString(),
            convId = convId,
            senderUid = me,
            mine = true,
            text = text,
            ts = now,
            status = MsgStatus.SENDING,
            quoteId = quote?.id,
            quoteSender = quoteSender,
            quoteText = quote?.let { previewOf(it) },
            disappearSeconds = conv.disappearSeconds,
            expiresAt = if (conv.disappearSeconds > 0) conv.disappearSeconds * 1000L + now else null,
            previewUrl = pv?.previewUrl,
            previewTitle = pv?.previewTitle,
            previewDesc = pv?.previewDesc
        )
        // The row is written before delivery, so the message exists locally even when delivery
        // throws.
        db.messages().insert(m)
        db.conversations().bumpLast(convId, now, text, me, 0)
        // Sending into an archived conversation brings it back.
        if (conv.archived) db.conversations().setArchived(convId, false)
        // The quote fields come from m, so the sent and stored copies match. disappearSeconds goes
        // out as null unless positive.
        val w = Wire(
            type = "msg",
            msgId = m.id,
            convId = convId,
            ts = now,
            text = text,
            kind = "TEXT",
            quoteId = m.quoteId,
            quoteSender = m.quoteSender,
            quoteText = m.quoteText,
            disappearSeconds = conv.disappearSeconds.takeIf { it > 0 },
            previewUrl = pv?.previewUrl,
            previewTitle = pv?.previewTitle,
            previewDesc = pv?.previewDesc
        )
        // runCatching keeps a delivery exception from escaping, so the stored message is still
        // returned and stays SENDING.
        val result = runCatching { deliver(conv, w) }
        result.exceptionOrNull()?.let { Log.w("Pip", "send failed", it) }
        val ok = result.isSuccess
        // A failed delivery stays SENDING.
        db.messages().setStatus(m.id, if (ok) MsgStatus.SENT else MsgStatus.SENDING)
        // The row is read again so the returned status matches what was just written.
        db.messages().get(m.id)
    }
}
