package app.syretec.pip.di

import android.content.Context
import app.syretec.pip.crypto.KeyManager
import app.syretec.pip.crypto.RoomSignalStore
import app.syretec.pip.crypto.Sealer
import app.syretec.pip.data.Prefs
import app.syretec.pip.data.db.PipDatabase
import app.syretec.pip.engine.Messenger
import app.syretec.pip.net.FirestoreTransport
import app.syretec.pip.net.LinkPreview
import app.syretec.pip.net.Transport
import app.syretec.pip.notif.Notifier
import com.google.firebase.auth.FirebaseAuth
import java.io.File

/**
 * Small service locator: wires the singletons the app needs. One [Graph] per
 * signed-in user; switching accounts rebuilds it instead of reusing the previous
 * user's stores.
 *
 * Two ways to obtain it, both keyed by the current uid:
 *  - [get]: creates it the first time.
 *  - [getOrNull]: returns the existing one, or lazily builds one from the
 *    currently-signed-in user.
 */
class Graph private constructor(context: Context, val uid: String, val transport: Transport) {
    val app: Context = context.applicationContext
    val prefs: Prefs = Prefs(app)
    val db: PipDatabase = PipDatabase.open(app)
    val signalStore: RoomSignalStore = RoomSignalStore(db.signal())
    val keys: KeyManager = KeyManager(signalStore)
    val sealer: Sealer = Sealer(signalStore)
    val notifier: Notifier = Notifier(app, db)

    /** True while the app is in the foreground. */
    @Volatile var foreground: Boolean = false

    /** The conversation currently open on screen, or null if none. */
    @Volatile var openConversationId: String? = null

    /**
     * Property initializers run in declaration order, so this must stay below the stores and prefs
     * it captures, or it would receive uninitialized values.
     */
    val messenger: Messenger = Messenger(
        me = uid,
        db = db,
        store = signalStore,
        keys = keys,
        sealer = sealer,
        transport = transport,
        // Only suppress the notification for a chat that is open AND visible.
        isOpen = { convId -> isOnScreen(convId) },
    ).apply {
        // Where attachment bytes live on this device.
        mediaDir = File(app.filesDir, "media")
        // Don't notify for a conversation that's already on screen.
        onIncoming = { incoming ->
            incoming.map { it.conversation.id }.distinct().forEach { convId ->
                if (!isOnScreen(convId)) {
                    // A conversation missing from the database gets no notification. A failure in
                    // one notification is swallowed so the remaining conversations still notify.
                    db.conversations().get(convId)?.let { conv ->
                        runCatching { notifier.show(conv, prefs.notifPrivacy, prefs.displayName) }
                    }
                }
            }
        }
        // Honor the user's receipt + typing settings.
        sendReadReceipts = { prefs.readReceipts }
        // These lambdas read prefs on every call, so setting changes apply without rebuilding the
        // Graph.
        sendTypingIndicators = { prefs.typingIndicators }
        // Build a link preview only if the user enabled it.
        linkPreview = { body -> if (prefs.linkPreviews) LinkPreview.fetch(body) else null }
        // My avatar emoji and photo bytes (if the photo file exists).
        myAvatar = {
            val emoji = prefs.avatarEmoji
            val path = prefs.avatarPath
            val bytes = path?.let { File(it) }?.takeIf { it.exists() }?.readBytes()
            emoji to bytes
        }
        // My @handle (empty if unset) + display name.
        myHandleName = { (prefs.handle ?: "") to prefs.displayName }
    }

    /**
     * Both must hold: an open chat notifies again once the app leaves the foreground.
     */
    fun isOnScreen(convId: String): Boolean = foreground && convId == openConversationId

    companion object {
        @Volatile private var instance: Graph? = null

        /** The Graph for the signed-in [uid], creating it if needed. A differing uid rebuilds. */
        fun get(context: Context, uid: String, transport: Transport? = null): Graph {
            // Lock-free fast path: the same uid returns the existing instance.
            instance?.let {
                if (it.uid == uid) return it
                it.db.close() // account switched: release the old user's database
            }
            // Check again under the lock, since another thread may have built the instance in the
            // meantime.
            return synchronized(this) {
                instance?.takeIf { it.uid == uid }
                    ?: Graph(context, uid, transport ?: FirestoreTransport()).also { instance = it }
            }
        }

        /**
         * Returns the Graph for the current signed-in user, or null if no one is
         * signed in.
         */
        fun getOrNull(context: Context): Graph? {
            // An existing instance is returned without re-reading the signed-in uid.
            instance?.let { return it }
            // Any exception from FirebaseAuth counts as not signed in.
            val uid = runCatching { FirebaseAuth.getInstance().currentUser?.uid }.getOrNull()
                ?: return null
            return get(context, uid)
        }

        /** Release the current Graph so the next call rebuilds it. */
        fun clear() {
            synchronized(this) {
                // After this, the next get opens the database again in a fresh Graph.
                instance?.db?.close()
                instance = null
            }
        }
    }
}
