package app.syretec.pip.engine

import app.syretec.pip.crypto.KeyManager
import app.syretec.pip.crypto.RoomSignalStore
import app.syretec.pip.crypto.Sealer
import app.syretec.pip.crypto.Wire
import app.syretec.pip.data.db.KvRow
import app.syretec.pip.data.db.PipDatabase
import app.syretec.pip.net.Transport
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

class Messenger(
    val me: String,
    val db: PipDatabase,
    private val store: RoomSignalStore,
    private val keys: KeyManager,
    private val sealer: Sealer,
    private val transport: Transport,
    /** Whether the given conversation is open on screen. */
    private val isOpen: (String) -> Boolean = { false },
) {
    // Taken only through locked(). The kotlinx Mutex is not reentrant, so a locked block that
    // calls locked() again, directly or through a callee, suspends forever.
    private val mutex = Mutex()

    /** The message engine; incoming sender-key distributions are handed to the sealer. */
    val engine: MessageEngine = MessageEngine(me, db, transport, isOpen) { from, dist -> sealer.processSenderKey(from, dist) }

    private var mediaDir: java.io.File? = null

    init {
        // Profile messages carry the sender's avatar: store it.
        engine.onProfile = { from, w -> storeIncomingAvatar(from, w) }
    }

    /**
     * Builds the preview for a shared link. The default is a placeholder;
     * the app replaces it once the media store exists.
     */
    var linkPreview: suspend (url: String) -> Wire = { _ -> Wire(type = "text") }

    /** Our own avatar and handle / display name. */
    var myAvatar: () -> Pair<String?, ByteArray?> = { null to null }
    var myHandleName: () -> Pair<String, String> = { "" to "" }

    /**
     * Called with newly received messages.
     */
    var onIncoming: suspend (List<Incoming>) -> Unit = {}

    var sendReadReceipts: () -> Boolean = { true }
    var sendTypingIndicators: () -> Boolean = { true }
    var onKeysChanged: () -> Unit = {}

    private val retryAsked = HashMap<String, Long>()
    private val retryServed = HashMap<String, Long>()
    private val dupes = HashMap<String, List<Pair<String, String>>>()

    /** Runs [block] on the IO dispatcher while holding the messenger's mutex. */
    private suspend fun <T> locked(block: suspend () -> T): T =
        withContext(Dispatchers.IO) { mutex.withLock { block() } }

    /**
     * Publish our keys to the relay when the local identity differs from the one last published,
     * audit the one-time keys once per identity, then top up keys.
     */
    suspend fun registerKeys() = locked {
        val bundle = keys.ensureLocalKeys()
        // value = the identity the keys were published for
        val marker = db.signal().kv("publishedIdentity")
        // Keys are published once per identity. The marker is written only after publishKeys
        // returns, so a publish that throws is retried on the next call.
        if (marker != bundle.identityKey) {
            transport.publishKeys(me, bundle)
            db.signal().putKv(KvRow("publishedIdentity", bundle.identityKey))
        }
        // One-time key audit, recorded once it succeeds for this identity.
        val auditMark = db.signal().kv("otpAudit")
        if (auditMark != bundle.identityKey) {
            // A failed audit is logged but not recorded, so it runs again on the next call; it
            // does not stop the top-up below.
            runCatching { auditOneTimeKeys() }
                .onSuccess { db.signal().putKv(KvRow("otpAudit", bundle.identityKey)) }
                .onFailure { android.util.Log.w("Pip", "one-time key audit", it) }
        }
        // This runs with the mutex still held.
        replenishLocked()
    }

    companion object {
        const val RETRY_TYPE = 100
    }

}
