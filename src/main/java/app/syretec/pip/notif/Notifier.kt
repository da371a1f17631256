package app.syretec.pip.notif

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.app.Person
import androidx.core.app.RemoteInput
import androidx.core.content.pm.ShortcutInfoCompat
import androidx.core.content.pm.ShortcutManagerCompat
import androidx.core.graphics.drawable.IconCompat
import app.syretec.pip.MainActivity
import app.syretec.pip.R
import app.syretec.pip.data.db.ConvType
import app.syretec.pip.data.db.ConversationEntity
import app.syretec.pip.data.db.PipDatabase
import app.syretec.pip.engine.previewOf

/**
 * Notifications built from local conversation/message data. Uses MessagingStyle
 * + a dynamic conversation shortcut so the system groups by chat and shows
 * inline Reply/Mark-read on the notification.
 */
class Notifier(
    private val context: Context,
    private val db: PipDatabase,
) {
    private val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    fun ensureChannel() {
        // Recreating an existing channel updates only its name and description; importance and
        // vibration are left as the user set them.
        val ch = NotificationChannel(CHANNEL, "Messages", NotificationManager.IMPORTANCE_HIGH).apply {
            description = "New messages"
            enableVibration(true)
            lockscreenVisibility = Notification.VISIBILITY_PRIVATE
        }
        nm.createNotificationChannel(ch)
    }

    /** Show/refresh a notification for one conversation. Skips muted; cancels when nothing is unread. */
    suspend fun show(conv: ConversationEntity, privacy: NotifPrivacy, meName: String) {
        // Muted chats return before anything is posted or cancelled.
        if (conv.muted) return
        // Hidden chats notify generically — never reveal the sender, text,
        // or which chat. The UI reads "New message" and opens the app.
        if (conv.hidden) {
            // As below, a chat with nothing unread has its notice removed instead.
            if (db.messages().recentUnread(conv.id, 1).isEmpty()) { cancel(conv.id); return }
            // No extras are attached, so tapping opens the app without saying which chat.
            ensureChannel()
            val generic = NotificationCompat.Builder(context, CHANNEL)
                .setSmallIcon(R.drawable.ic_notif)
                .setContentTitle("Pip").setContentText("New message")
                .setAutoCancel(true).setPriority(NotificationCompat.PRIORITY_HIGH)
                .setContentIntent(PendingIntent.getActivity(
                    context, 0, Intent(context, MainActivity::class.java),
                    PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT))
                .build()
            if (NotificationManagerCompat.from(context).areNotificationsEnabled()) {
                nm.notify(notificationId(conv.id), generic)
            }
            return
        }
        // Sorted ascending so messages are added oldest first and all.last() is the newest one,
        // which is used for setWhen.
        val all = db.messages().recentUnread(conv.id, 6).sortedBy { it.sentAt }
        // When nothing is unread, any shown notification for this chat is removed rather than left
        // stale.
        if (all.isEmpty()) { cancel(conv.id); return }
        ensureChannel()

        val me = Person.Builder().setName(meName).setKey("me").build()
        // The cache is per call, so each sender's contact lookup and avatar render happens once
        // per refresh.
        val personCache = mutableMapOf<String, Person>()
        val style = NotificationCompat.MessagingStyle(me)
            .setGroupConversation(conv.type == ConvType.GROUP)
            .setConversationTitle(if (conv.type == ConvType.GROUP) conv.title else null)
        for (m in all) {
            val text = previewOf(m)
            val sender = personFor(personCache, m.senderUid)
            style.addMessage(NotificationCompat.MessagingStyle.Message(text, m.sentAt, sender))
        }

        // Dynamic shortcut makes this a conversation.
        pushShortcut(conv)

        val openIntent = PendingIntent.getActivity(
            context, notificationId(conv.id),
            Intent(context, MainActivity::class.java).apply {
                action = Intent.ACTION_VIEW
                putExtra(EXTRA_CONV, conv.id)
                // CLEAR_TOP reuses an existing MainActivity in the task instead of stacking a new
                // copy.
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            },
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )

        // Inline Reply
        val replyPi = PendingIntent.getBroadcast(
            context, notificationId(conv.id),
            Intent(context, NotificationReceiver::class.java).apply {
                action = NotificationReceiver.ACTION_REPLY
                putExtra(EXTRA_CONV, conv.id)
            },
            PendingIntent.FLAG_MUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        // Uses a different request code and action from replyPi, so the two broadcasts stay
        // separate PendingIntents and neither overwrites the other's extras.
        val readPi = PendingIntent.getBroadcast(
            context, notificationId(conv.id) + 1,
            Intent(context, NotificationReceiver::class.java).apply {
                action = NotificationReceiver.ACTION_READ
                putExtra(EXTRA_CONV, conv.id)
            },
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        val reply = NotificationCompat.Action.Builder(R.drawable.ic_notif, "Reply", replyPi)
            .addRemoteInput(RemoteInput.Builder(KEY_REPLY).setLabel("Reply").build())
            .setSemanticAction(NotificationCompat.Action.SEMANTIC_ACTION_REPLY)
            .setAllowGeneratedReplies(true).build()
        val markRead = NotificationCompat.Action.Builder(R.drawable.ic_notif, "Mark read", readPi)
            .setSemanticAction(NotificationCompat.Action.SEMANTIC_ACTION_MARK_AS_READ).build()

        // Public (lock-screen) version controlled by privacy level.
        val publicVersion = NotificationCompat.Builder(context, CHANNEL)
            .setSmallIcon(R.drawable.ic_notif)
            .setContentTitle(if (privacy == NotifPrivacy.HIDDEN) "Pip" else conv.title)
            .setContentText(
                if (privacy == NotifPrivacy.HIDDEN) "New message"
                else "${all.size} new message${if (all.size>1)"s" else ""}"
            ).build()

        // With FULL the full content shows on the lock screen; otherwise the lock screen shows
        // publicVersion instead.
        val builder = NotificationCompat.Builder(context, CHANNEL)
            .setSmallIcon(R.drawable.ic_notif)
            .setStyle(style)
            .setShortcutId(conv.id)
            .setCategory(NotificationCompat.CATEGORY_MESSAGE)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setContentIntent(openIntent)
            .setAutoCancel(true)
            .setOnlyAlertOnce(false)
            .setVisibility(if (privacy == NotifPrivacy.FULL)
                NotificationCompat.VISIBILITY_PUBLIC else NotificationCompat.VISIBILITY_PRIVATE)
            .setPublicVersion(publicVersion)
            .addAction(reply).addAction(markRead)
            .setGroup("pip_messages")
            .setWhen(all.last().sentAt).setShowWhen(true)

        if (NotificationManagerCompat.from(context).areNotificationsEnabled()) {
            nm.notify(notificationId(conv.id), builder.build())
            // Fixed id 0 is the group summary that bundles all per-chat notifications under
            // "pip_messages"; reposting it just replaces it.
            nm.notify(0, NotificationCompat.Builder(context, CHANNEL)
                .setSmallIcon(R.drawable.ic_notif).setGroup("pip_messages").setGroupSummary(true)
                .setAutoCancel(true).build())
        }
    }

    private suspend fun personFor(cache: MutableMap<String, Person>, uid: String): Person =
        cache.getOrPut(uid) {
            val c = db.contacts().get(uid)
            val name = c?.name ?: "Unknown"
            Person.Builder().setName(name).setKey(uid)
                .setIcon(IconCompat.createWithBitmap(avatar(name))).build()
        }

    fun cancel(convId: String) = nm.cancel(notificationId(convId))

    /** Plain transient notice (not MessagingStyle). */
    fun plain(title: String, text: String) {
        ensureChannel()
        if (!NotificationManagerCompat.from(context).areNotificationsEnabled()) return
        // Fixed id 1 means each plain notice replaces the previous one.
        nm.notify(1, NotificationCompat.Builder(context, CHANNEL)
            .setSmallIcon(R.drawable.ic_notif)
            .setContentTitle(title).setContentText(text).setAutoCancel(true)
            .setPriority(NotificationCompat.PRIORITY_HIGH).build())
    }

    private fun pushShortcut(conv: ConversationEntity) {
        val intent = Intent(context, MainActivity::class.java).apply {
            action = Intent.ACTION_VIEW; putExtra(EXTRA_CONV, conv.id)
        }
        val sc = ShortcutInfoCompat.Builder(context, conv.id)
            .setShortLabel(conv.title).setLongLived(true)
            .setIcon(IconCompat.createWithBitmap(avatar(conv.title)))
            .setIntent(intent)
            .setCategories(setOf("android.shortcut.conversation"))
            .build()
        // Any exception from the shortcut push is swallowed, so the notification is still posted
        // without a conversation shortcut.
        runCatching { ShortcutManagerCompat.pushDynamicShortcut(context, sc) }
    }

    private fun avatar(name: String): Bitmap {
        val size = 128
        val bmp = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bmp)
        val bg = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.parseColor("#1A2410") }
        canvas.drawCircle(size / 2f, size / 2f, size / 2f, bg)
        val p = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.parseColor("#CFD8B0"); textSize = size * 0.5f
            textAlign = Paint.Align.CENTER; isFakeBoldText = true
        }
        // ascent is negative, so this puts the text's vertical middle at the centre; with ascent
        // -60 and descent 16, y = 64 + 22 = 86.
        val y = size/2f - (p.descent() + p.ascent()) / 2
        // Falls back to "#" when the name has no letter or digit, including an empty name.
        val initial = name.trim().firstOrNull { it.isLetterOrDigit() }?.uppercaseChar()?.toString() ?: "#"
        canvas.drawText(initial, size / 2f, y, p)
        return bmp
    }

    companion object {
        const val CHANNEL = "messages"
        const val KEY_REPLY = "reply"
        const val EXTRA_CONV = "conv"
        /**
         * Masking off the sign bit keeps ids non-negative; a hash of -5 becomes 2147483643.
         */
        fun notificationId(convId: String) = (convId.hashCode() and 0x7FFFFFFF)
    }
}
