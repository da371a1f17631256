/*
 * Implements the app's transport over Cloud Firestore: publishing and fetching key bundles,
 * claiming one-time prekeys, delivering ciphertext envelopes to per-recipient inbox collections,
 * and storing encrypted media as chunked blobs. Most operations are suspend functions that build a
 * Firestore reference through the small path helpers and await the resulting task. Bulk writes and
 * deletes are split into batches of at most 400 operations. Live inbox and typing updates are
 * exposed as callback-based Flows whose snapshot listeners are removed when the collector cancels.
 * Push and push-test calls need the signed-in user's ID token and an HTTP relay at pushUrl.
 */
package app.syretec.pip.net

import android.util.Base64
import app.syretec.pip.crypto.PublicBundle
import app.syretec.pip.crypto.PublicOneTimeKey
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.Query
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.tasks.await
import okhttp3.OkHttpClient

/**
 * Firestore-backed real-time transport with an optional push relay. Layout:
 *   users/{uid}                      : identityKey, signedPreKey, kyberPreKey, fcmToken
 *   prekeys/{uid}/otp/{keyId}        : public one-time prekeys (claimed atomically on session start)
 *   inbox/{recipientUid}/msgs/{id}   : opaque ciphertext envelopes
 */
class FirestoreTransport(
    private val db: FirebaseFirestore = FirebaseFirestore.getInstance(),
    private val auth: FirebaseAuth = FirebaseAuth.getInstance(),
    // The relay's base URL; the system property "pip.pushUrl" points it elsewhere.
    internal val pushUrl: String = System.getProperty("pip.pushUrl") ?: "https://pip-push.example",
) : Transport {
    /**
     * The call timeout bounds each whole HTTP call, from connecting through reading the response
     * body, to 15 seconds.
     */
    internal val http = OkHttpClient.Builder().callTimeout(15, java.util.concurrent.TimeUnit.SECONDS).build()

    private fun users(uid: String) = db.collection("users").document(uid)
    private fun otp(uid: String) = db.collection("prekeys").document(uid).collection("otp")
    private fun inbox(uid: String) = db.collection("inbox").document(uid).collection("msgs")

    /**
     * Merge mode keeps fields written by other calls, such as fcmToken or handle, while the key
     * fields are replaced.
     */
    override suspend fun publishKeys(uid: String, bundle: PublicBundle) {
        users(uid).set(mapOf(
            "identityKey" to bundle.identityKey,
            "registrationId" to bundle.registrationId,
            "signedPreKey" to mapOf("id" to bundle.signedPreKeyId, "key" to bundle.signedPreKey, "sig" to bundle.signedPreKeySignature),
            "kyberPreKey" to mapOf("id" to bundle.kyberPreKeyId, "key" to bundle.kyberPreKey, "sig" to bundle.kyberPreKeySignature),
            "keysAt" to FieldValue.serverTimestamp(),
        ), com.google.firebase.firestore.SetOptions.merge()).await()
    }

    override suspend fun publishOneTimeKeys(uid: String, keys: List<PublicOneTimeKey>) {
        // Firestore caps a write batch at 500 operations, so 400 per chunk stays under it. Each
        // chunk commits on its own, so if a later chunk fails, the earlier chunks stay written.
        keys.chunked(400).forEach { chunk ->
            val batch = db.batch()
            for (k in chunk) batch.set(otp(uid).document(k.id.toString()), mapOf("key" to k.key))
            batch.commit().await()
        }
    }

    /**
     * Documents whose id is not an integer or that lack a string "key" field are skipped rather
     * than failing the whole list.
     */
    override suspend fun listOneTimeKeys(uid: String): List<PublicOneTimeKey> =
        otp(uid).get().await().documents.mapNotNull {
            val id = it.id.toIntOrNull() ?: return@mapNotNull null
            PublicOneTimeKey(id, it.getString("key") ?: return@mapNotNull null)
        }

    override suspend fun deleteOneTimeKeys(uid: String, ids: List<Int>) {
        ids.chunked(400).forEach { chunk ->
            val batch = db.batch()
            for (id in chunk) batch.delete(otp(uid).document(id.toString()))
            batch.commit().await()
        }
    }

    /**
     * The count runs as a server-side aggregation, so it does not reflect the local cache.
     */
    override suspend fun countOneTimeKeys(uid: String): Int =
        otp(uid).count().get(com.google.firebase.firestore.AggregateSource.SERVER).await().count.toInt()

    /**
     * Returns null when the identity key or either prekey map is missing. If a map is present but
     * its id, key or sig has the wrong type or is absent, the cast throws instead. A missing
     * registrationId becomes 0.
     */
    override suspend fun fetchBundle(uid: String): Pair<PublicBundle, PublicOneTimeKey?>? {
        val snap = users(uid).get().await()
        val ident = snap.getString("identityKey") ?: return null
        val signed = snap.get("signedPreKey") as? Map<*, *> ?: return null
        val kyber = snap.get("kyberPreKey") as? Map<*, *> ?: return null
        val bundle = PublicBundle(
            identityKey = ident,
            registrationId = (snap.getLong("registrationId") ?: 0).toInt(),
            signedPreKeyId = (signed["id"] as Number).toInt(),
            signedPreKey = signed["key"] as String,
            signedPreKeySignature = signed["sig"] as String,
            kyberPreKeyId = (kyber["id"] as Number).toInt(),
            kyberPreKey = kyber["key"] as String,
            kyberPreKeySignature = kyber["sig"] as String,
        )
        // Atomically claim a one-time prekey so two initiators never reuse the same one.
        val oneTime = (1..3).firstNotNullOfOrNull {
            // Makes up to three attempts. Each attempt picks the first remaining key document, and
            // if none exists it yields null and the next attempt runs.
            val doc = otp(uid).limit(1).get().await().documents.firstOrNull() ?: return@firstNotNullOfOrNull null
            runCatching {
                // The transaction rereads the document. If another client deleted it after the
                // query, "gone" aborts the transaction, runCatching turns that into null, and the
                // next attempt picks a different document.
                db.runTransaction { tx ->
                    val current = tx.get(doc.reference)
                    if (!current.exists()) error("gone")
                    tx.delete(doc.reference)
                    PublicOneTimeKey(current.id.toInt(), current.getString("key")!!)
                }.await()
            }.getOrNull()
        }
        // The one-time key is null when all three attempts fail or the collection is empty, so
        // callers must handle a bundle without one.
        return bundle to oneTime
    }

    /**
     * A user without a handle counts as absent. The display name falls back to the handle, and
     * supporter defaults to false.
     */
    override suspend fun getUser(uid: String): RemoteUser? {
        val s = users(uid).get().await()
        val handle = s.getString("handle") ?: return null
        return RemoteUser(uid, handle, s.getString("displayName") ?: handle, s.getBoolean("supporter") ?: false)
    }

    /**
     * Handles are looked up lowercased in the handles collection, which maps each handle to a uid.
     */
    override suspend fun findByHandle(handle: String): RemoteUser? {
        val h = handle.lowercase()
        val doc = db.collection("handles").document(h).get().await()
        val uid = doc.getString("uid") ?: return null
        return getUser(uid)
    }

    override suspend fun setFcmToken(uid: String, token: String) {
        users(uid).set(mapOf("fcmToken" to token, "tokenAt" to FieldValue.serverTimestamp()),
            com.google.firebase.firestore.SetOptions.merge()).await()
    }

    /**
     * The envelope id is used as the document id, so sending the same id twice overwrites the
     * earlier envelope. The ciphertext is stored as unwrapped Base64 text. "ts" holds the server
     * time and "cts" holds the sender's own timestamp.
     */
    override suspend fun send(envelopes: List<Envelope>) {
        envelopes.chunked(400).forEach { chunk ->
            val batch = db.batch()
            for (e in chunk) {
                batch.set(inbox(e.to).document(e.id), mapOf(
                    "from" to e.from,
                    "type" to e.type,
                    "ciphertext" to Base64.encodeToString(e.ciphertext, Base64.NO_WRAP),
                    "ts" to FieldValue.serverTimestamp(),
                    "cts" to e.ts,
                ))
            }
            batch.commit().await()
        }
    }

    /**
     * Returns at most 200 envelopes, oldest first by the sender's "cts". Firestore's orderBy
     * leaves out documents that lack that field. Documents missing ciphertext or sender are
     * skipped, type defaults to 2 and ts to 0.
     */
    override suspend fun fetchInbox(uid: String): List<Envelope> =
        inbox(uid).orderBy("cts", Query.Direction.ASCENDING).limit(200).get().await().documents.mapNotNull { d ->
            val blob = d.getString("ciphertext") ?: return@mapNotNull null
            Envelope(
                to = uid, id = d.id, from = d.getString("from") ?: return@mapNotNull null,
                type = (d.getLong("type") ?: 2).toInt(),
                ciphertext = Base64.decode(blob, Base64.NO_WRAP),
                ts = d.getLong("cts") ?: 0,
            )
        }

    override suspend fun deleteFromInbox(uid: String, ids: List<String>) {
        ids.chunked(400).forEach { chunk ->
            val batch = db.batch()
            for (id in chunk) batch.delete(inbox(uid).document(id))
            batch.commit().await()
        }
    }

    /**
     * Emits a bare signal only when a snapshot contains documents. Nothing is emitted for an empty
     * inbox.
     */
    override fun inboxChanges(uid: String): Flow<Unit> = callbackFlow {
        val reg = inbox(uid).addSnapshotListener { snap, err ->
            // A listener error is logged rather than treated as an empty inbox.
            if (err != null) { android.util.Log.w("Pip", "inbox listener: $err"); return@addSnapshotListener }
            if (snap != null && !snap.isEmpty) trySend(Unit)
        }
        awaitClose { reg.remove() }
    }

    // ---- Ephemeral typing signal: typing/{convId}/who/{uid} (self-expiring) ----
    override suspend fun setTyping(convId: String, uid: String, typing: Boolean) {
        val doc = db.collection("typing").document(convId).collection("who").document(uid)
        // The timestamp comes from the local clock, and readers compare it with their own clock.
        if (typing) doc.set(mapOf("at" to System.currentTimeMillis())).await() else doc.delete().await()
    }

    override fun typing(convId: String, exceptUid: String): Flow<Set<String>> = callbackFlow {
        val col = db.collection("typing").document(convId).collection("who")
        val reg = col.addSnapshotListener { snap, _ ->
            val fresh = System.currentTimeMillis() - 8000   // ignore stale entries
            // Freshness is checked only when a snapshot arrives. For example, with at=100000, an
            // entry counts at now=107000 (cutoff 99000) but not at now=109000 (cutoff 101000). A
            // listener error yields a null snapshot and so an empty set.
            trySend(snap?.documents?.filter { it.id != exceptUid && (it.getLong("at") ?: 0) > fresh }
                ?.map { it.id }?.toSet() ?: emptySet())
        }
        awaitClose { reg.remove() }
    }

    /**
     * Returns a readable status message instead of throwing when no relay is configured or no user
     * is signed in. getIdToken(false) reuses the cached token unless it has expired.
     */
    override suspend fun testPush(uid: String): String {
        if (pushUrl.isBlank()) return "No push relay configured in this build"
        val token = auth.currentUser?.getIdToken(false)?.await()?.token ?: return "Not signed in"
        return testPush(uid, token)
    }

    /**
     * Returns silently without a relay URL or a signed-in user.
     */
    override suspend fun push(toUid: String) {
        if (pushUrl.isBlank()) return
        val token = auth.currentUser?.getIdToken(false)?.await()?.token ?: return
        push(toUid, token)
    }

    // ---- Encrypted media blobs: blobs/{id} doc (owner + chunk count) + blobs/{id}/chunks/{i}
    private fun blobs() = db.collection("blobs")

    /**
     * The parent document is written first, then each chunk in order under its index. If a write
     * fails partway, the parent exists with some chunks missing.
     */
    override suspend fun uploadBlob(blobId: String, owner: String, chunks: List<ByteArray>) {
        blobs().document(blobId).set(
            mapOf("owner" to owner, "chunks" to chunks.size,
                  "size" to chunks.sumOf { it.size }, "at" to System.currentTimeMillis()),
        ).await()
        chunks.forEachIndexed { i, c ->
            blobs().document(blobId).collection("chunks").document(i.toString())
                .set(mapOf("data" to com.google.firebase.firestore.Blob.fromBytes(c))).await()
        }
    }

    @Throws(java.io.IOException::class)
    override suspend fun downloadBlob(blobId: String, expectedChunks: Int): ByteArray? {
        val out = java.io.ByteArrayOutputStream()
        for (i in 0 until expectedChunks) {
            val snap = blobs().document(blobId).collection("chunks").document(i.toString()).get().await()
            // If any chunk is absent, the whole result is null, not the partial bytes read so far.
            val b = snap.getBlob("data") ?: return null   // chunk missing
            out.write(b.toBytes())
        }
        return out.toByteArray()
    }

    override suspend fun deleteBlob(blobId: String) {
        // Delete the chunks, then the parent blob doc.
        val chunks = blobs().document(blobId).collection("chunks").get().await().documents
        // The chunk deletes and the parent delete share one batch, so they commit together.
        val batch = db.batch()
        chunks.forEach { batch.delete(it.reference) }
        batch.delete(blobs().document(blobId))
        batch.commit().await()
    }

    override suspend fun purgeMyBlobs(owner: String, olderThanMs: Long) {
        // Deletes up to 20 of the owner's blobs older than olderThanMs; failures are ignored.
        val expired = blobs().whereEqualTo("owner", owner)
            .whereLessThan("at", System.currentTimeMillis() - olderThanMs)
            .limit(20).get().await().documents
        // The "at" cutoff uses this device's clock, matching how uploadBlob stamped it.
        for (d in expired) runCatching { deleteBlob(d.id) }
    }

    override suspend fun deleteAccount(uid: String, handle: String) {
        // 1. Inbox + remaining one-time prekeys
        val inboxDocs = inbox(uid).get().await().documents
        // Both collections are read in full, then deleted together in 400-operation batches.
        val otpDocs = otp(uid).get().await().documents
        (inboxDocs + otpDocs).chunked(400).forEach { chunk ->
            val batch = db.batch()
            chunk.forEach { batch.delete(it.reference) }
            batch.commit().await()
        }
        // 2. Handle reservation
        db.collection("handles").document(handle).delete().await()
        // 3. Public profile / keys
        users(uid).delete().await()
        // 4. Auth account (failures propagate to the caller)
        auth.currentUser?.delete()?.await()
    }
}
