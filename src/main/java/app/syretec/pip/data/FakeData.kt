/*
 * Supplies a fixed, in-memory set of sample conversations and messages, with every timestamp
 * placed relative to one clock reading taken when the object is first initialized. The
 * conversation list is built once, while messages() builds a new list on each call: hand-written
 * threads for c1 and c2, and a two-message filler for any other id. The filler takes its sender
 * title and text from the matching conversations entry, so the list preview and the thread agree.
 */
package app.syretec.pip.data

import app.syretec.pip.model.AvatarInfo
import app.syretec.pip.model.Conversation
import app.syretec.pip.model.DeliveryStatus
import app.syretec.pip.model.Message
import app.syretec.pip.model.MessageKind
import app.syretec.pip.model.Quote
import app.syretec.pip.model.Reaction

/**
 * As a Kotlin object this is initialized on first access, so now and conversations are computed
 * once for the life of the process.
 */
object FakeData {
    /**
     * Read once; every relative time below, such as now - 4 * 60_000 for four minutes ago, is
     * offset from this same instant, so the sample ages grow stale while the process keeps
     * running.
     */
    private val now = System.currentTimeMillis()
    /**
     * One hour in milliseconds: 60 × 60,000 = 3,600,000.
     */
    private const val H = 60L * 60_000
    /**
     * One day in milliseconds: 24 × 3,600,000 = 86,400,000, so c5's now - D - H lies 25 hours
     * back.
     */
    private const val D = 24 * H

    /**
     * Passes the lowercased name, then the name as given, so avatarFor("Maya") yields "maya" and
     * "Maya".
     */
    private fun avatarFor(name: String) = AvatarInfo(name.lowercase(), name)

    /**
     * Eight entries, c1 to c8, ordered newest first by their offsets, from 4 minutes to 6 days
     * ago; messages() looks up titles and previews here by id.
     */
    val conversations = listOf(
        Conversation("c1", "Maya", false, listOf("Maya"),
            "yo did you see the pic i sent 👀", null, now - 4 * 60_000, 2, false, false, 86400, false, avatarFor("Maya")),
        Conversation("c2", "study group 📚", true, listOf("Jordan", "Priya", "Sam", "You"),
            "quiz is thursday not friday", "Jordan", now - 28 * 60_000, 5, false, false, 0, false, avatarFor("study group"),
            memberAvatars = listOf(avatarFor("Jordan"), avatarFor("Priya"), avatarFor("Sam"))),
        Conversation("c3", "Jordan", false, listOf("Jordan"),
            "Voice note · 0:12", null, now - 2 * H, 0, false, false, 0, false, avatarFor("Jordan")),
        Conversation("c4", "band practice", true, listOf("Ava", "Theo", "You"),
            "ok 6pm works", "You", now - D, 0, false, true, 0, false, avatarFor("band practice"),
            memberAvatars = listOf(avatarFor("Ava"), avatarFor("Theo"))),
        Conversation("c5", "Ari", false, listOf("Ari"),
            "this message will disappear", null, now - D - H, 1, false, false, 3600, false, avatarFor("Ari")),
        Conversation("c6", "Theo", false, listOf("Theo"),
            "Sticker", null, now - 3 * D, 0, true, false, 0, false, avatarFor("Theo")),
        Conversation("c7", "Lena", false, listOf("Lena"),
            "Safety number changed", null, now - 4 * D, 0, false, false, 0, true, avatarFor("Lena")),
        Conversation("c8", "Priya", false, listOf("Priya"),
            "lmaooo no way", null, now - 6 * D, 0, false, false, 0, false, avatarFor("Priya")),
    )

    /**
     * Ids other than c1 and c2 go through conversations.first, which throws NoSuchElementException
     * for an unknown id; for c3 the result is Jordan's preview one hour ago and the reply "on it"
     * at now - H + 60_000, which is 59 minutes ago.
     */
    fun messages(conversationId: String): List<Message> = when (conversationId) {
        "c1" -> listOf(
            Message("m1", "c1", "u_maya", "Maya", false, text = "yo did you see the pic i sent 👀",
                sentAt = now - 14 * 60_000, senderAvatar = avatarFor("Maya")),
            Message("m2", "c1", "me", "You", true, text = "yes. why is your cat wearing a hat",
                sentAt = now - 13 * 60_000, status = DeliveryStatus.READ,
                reactions = listOf(Reaction("😂", 2, true)), senderAvatar = avatarFor("You")),
            Message("m3", "c1", "u_maya", "Maya", false, text = "he chose that life",
                sentAt = now - 12 * 60_000, quote = Quote("m2", "You", "why is your cat wearing a hat"), senderAvatar = avatarFor("Maya")),
            Message("m4", "c1", "u_maya", "Maya", false, kind = MessageKind.VOICE,
                durationMs = 12_000,
                waveform = listOf(0.3f, 0.5f, 0.8f, 0.45f, 1.0f, 0.7f, 0.4f, 0.9f, 0.6f, 0.3f, 0.7f, 1.0f, 0.5f, 0.35f, 0.75f, 0.45f, 0.6f, 0.9f, 0.4f, 0.2f),
                sentAt = now - 11 * 60_000, senderAvatar = avatarFor("Maya")),
            Message("m5", "c1", "me", "You", true, text = "ok but are you coming saturday or not",
                sentAt = now - 4 * 60_000, status = DeliveryStatus.DELIVERED, senderAvatar = avatarFor("You"),
                expiresAt = now + D),
        )
        "c2" -> listOf(
            Message("g1", "c2", "u_priya", "Priya", false, text = "wait is the quiz friday",
                sentAt = now - 40 * 60_000, senderAvatar = avatarFor("Priya")),
            Message("g2", "c2", "u_jordan", "Jordan", false, text = "quiz is thursday not friday",
                sentAt = now - 28 * 60_000, reactions = listOf(Reaction("😭", 3, false)), senderAvatar = avatarFor("Jordan")),
            Message("g3", "c2", "u_sam", "Sam", false, text = "i have done zero of the reading",
                sentAt = now - 27 * 60_000, senderAvatar = avatarFor("Sam")),
            Message("g4", "c2", "me", "You", true, text = "library at 7? i'll bring snacks",
                sentAt = now - 20 * 60_000, status = DeliveryStatus.READ, senderAvatar = avatarFor("You")),
        )
        else -> listOf(
            Message("x1", conversationId, "u", conversations.first { it.id == conversationId }.title,
                false, text = conversations.first { it.id == conversationId }.lastPreview,
                sentAt = now - H),
            Message("x2", conversationId, "me", "You", true, text = "on it",
                sentAt = now - H + 60_000, status = DeliveryStatus.SENT),
        )
    }
}
