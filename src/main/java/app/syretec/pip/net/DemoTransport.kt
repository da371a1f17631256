/*
 * Implements Transport entirely in memory with no network. Key, token, message, typing and push
 * calls do nothing, and lookups return fixed or empty results. Only blobs are kept: upload,
 * download and delete share one map, so a download returns data only after an upload with the same
 * id and before its delete.
 */
package app.syretec.pip.net

import app.syretec.pip.crypto.PublicBundle
import app.syretec.pip.crypto.PublicOneTimeKey
import java.io.ByteArrayOutputStream
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.flowOf

/** Offline demo transport. Keys and messages are dropped; only blobs are kept in memory. */
class DemoTransport : Transport {

    /**
     * Keyed by blob id; uploading again with the same id replaces the earlier chunk list.
     */
    private val blobs = mutableMapOf<String, List<ByteArray>>()

    override suspend fun publishKeys(uid: String, bundle: PublicBundle) {}

    override suspend fun publishOneTimeKeys(uid: String, keys: List<PublicOneTimeKey>) {}

    /**
     * Fixed at 100 for every uid, even though listOneTimeKeys always returns none.
     */
    override suspend fun countOneTimeKeys(uid: String): Int = 100
    override suspend fun listOneTimeKeys(uid: String): List<PublicOneTimeKey> = emptyList()
    override suspend fun deleteOneTimeKeys(uid: String, ids: List<Int>) {}

    /**
     * Always null, so no user's bundle is ever found.
     */
    override suspend fun fetchBundle(uid: String): Pair<PublicBundle, PublicOneTimeKey?>? = null

    /**
     * The uid serves as both id and handle, and the third field capitalizes its first character,
     * e.g. "alice" gives RemoteUser("alice", "alice", "Alice").
     */
    override suspend fun getUser(uid: String): RemoteUser =
        RemoteUser(uid, uid, uid.replaceFirstChar { it.uppercase() })

    /**
     * Handles under three characters find no one; e.g. "bob" gives RemoteUser("demo_bob", "bob",
     * "Bob").
     */
    override suspend fun findByHandle(handle: String): RemoteUser? =
        if (handle.length >= 3)
            RemoteUser("demo_$handle", handle, handle.replaceFirstChar { it.uppercase() })
        else null

    override suspend fun setFcmToken(uid: String, token: String) {}

    override suspend fun send(envelopes: List<Envelope>) {}

    override suspend fun fetchInbox(uid: String): List<Envelope> = emptyList()
    override suspend fun deleteFromInbox(uid: String, ids: List<String>) {}

    /**
     * Nothing ever emits to this new flow, so collectors just suspend.
     */
    override fun inboxChanges(uid: String): Flow<Unit> = MutableSharedFlow<Unit>()
    override suspend fun setTyping(convId: String, uid: String, typing: Boolean) {}
    override fun typing(convId: String, exceptUid: String): Flow<Set<String>> = flowOf(emptySet())
    override suspend fun push(toUid: String) {}

    override suspend fun deleteAccount(uid: String, handle: String) {}

    override suspend fun uploadBlob(blobId: String, owner: String, chunks: List<ByteArray>) { blobs[blobId] = chunks }
    /**
     * Joins the stored chunks in order, ignoring expectedChunks; an unknown or deleted id gives
     * null.
     */
    override suspend fun downloadBlob(blobId: String, expectedChunks: Int): ByteArray? =
        blobs[blobId]?.let { cs -> ByteArrayOutputStream().also { o -> cs.forEach { o.write(it) } }.toByteArray() }
    override suspend fun deleteBlob(blobId: String) { blobs.remove(blobId) }
    override suspend fun purgeMyBlobs(owner: String, olderThanMs: Long) { /* nothing to purge in the demo */ }
}
