package app.syretec.pip.net

import app.syretec.pip.crypto.PublicBundle
import app.syretec.pip.crypto.PublicOneTimeKey
import kotlinx.coroutines.flow.Flow

/** Where keys, envelopes, typing flags and blobs travel between users. */
interface Transport {
    suspend fun publishKeys(uid: String, bundle: PublicBundle)
    suspend fun publishOneTimeKeys(uid: String, keys: List<PublicOneTimeKey>)
    suspend fun countOneTimeKeys(uid: String): Int
    suspend fun listOneTimeKeys(uid: String): List<PublicOneTimeKey>
    suspend fun deleteOneTimeKeys(uid: String, ids: List<Int>)
    /** The user's published bundle plus one claimed one-time key, or null if none is published. */
    suspend fun fetchBundle(uid: String): Pair<PublicBundle, PublicOneTimeKey?>?

    suspend fun getUser(uid: String): RemoteUser?
    suspend fun findByHandle(handle: String): RemoteUser?
    suspend fun setFcmToken(uid: String, token: String)

    suspend fun send(envelopes: List<Envelope>)
    suspend fun fetchInbox(uid: String): List<Envelope>
    suspend fun deleteFromInbox(uid: String, ids: List<String>)
    /** Emits whenever the inbox may hold something new. */
    fun inboxChanges(uid: String): Flow<Unit>

    suspend fun setTyping(convId: String, uid: String, typing: Boolean)
    /** Uids currently typing in [convId], [exceptUid] left out. */
    fun typing(convId: String, exceptUid: String): Flow<Set<String>>

    /** Wakes the recipient's device. */
    suspend fun push(toUid: String)
    /** Sends a push to oneself and describes the outcome. */
    suspend fun testPush(uid: String): String = "Push is not available in this mode"
    suspend fun deleteAccount(uid: String, handle: String)

    suspend fun uploadBlob(blobId: String, owner: String, chunks: List<ByteArray>)
    suspend fun downloadBlob(blobId: String, expectedChunks: Int): ByteArray?
    suspend fun deleteBlob(blobId: String)
    suspend fun purgeMyBlobs(owner: String, olderThanMs: Long)
}
