/*
 * Calls FirestoreTransport directly, with Firebase Auth sign-ins under Robolectric. It covers
 * one-time key claiming, inbox ordering and deletion, typing flags, chunked blobs, account
 * deletion and pushes to a local PushRelay. Tests that need a uid sign in with a fresh random
 * Google credential; the others use fixed ids.
 */
package app.syretec.pip.net

import androidx.test.core.app.ApplicationProvider
import app.syretec.pip.auth.AuthManager
import app.syretec.pip.crypto.PublicBundle
import app.syretec.pip.crypto.PublicOneTimeKey
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.GoogleAuthProvider
import com.google.firebase.firestore.FirebaseFirestore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.tasks.await
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import pushrelay.PushRelay
import java.util.UUID

@RunWith(RobolectricTestRunner::class)
class FirestoreTransportTest {
    private val t = FirestoreTransport()
    /**
     * A fixed public bundle; its field values only need to survive a publish and fetch unchanged.
     */
    private val bundle = PublicBundle("id", 7, 1, "spk", "spkSig", 1, "kyber", "kyberSig")

    private suspend fun signIn(): String = FirebaseAuth.getInstance()
        .signInWithCredential(GoogleAuthProvider.getCredential(UUID.randomUUID().toString(), null)).await().user!!.uid

    /**
     * The ciphertext is the single byte ts.toByte(), so an envelope with ts 10 carries [10].
     */
    private fun env(to: String, id: String, ts: Long) = Envelope(to, id, "sender", 2, byteArrayOf(ts.toByte()), ts)

    @Test fun bundleClaimsEachOneTimeKeyOnce() = runBlocking {
        val bob = signIn()
        t.publishKeys(bob, bundle)
        t.publishOneTimeKeys(bob, listOf(PublicOneTimeKey(1, "a"), PublicOneTimeKey(2, "b")))
        assertEquals(2, t.countOneTimeKeys(bob))
        // Each fetch claims a different one-time key; a third fetch returns the bundle with null,
        // and the count drops to 0.
        val first = t.fetchBundle(bob)!!
        val second = t.fetchBundle(bob)!!
        assertEquals(bundle, first.first)
        assertEquals(setOf(1, 2), setOf(first.second!!.id, second.second!!.id))
        assertEquals(bundle to null, t.fetchBundle(bob))
        assertEquals(0, t.countOneTimeKeys(bob))
    }

    @Test fun inboxWakesListsInOrderAndDeletes() = runBlocking {
        val bob = signIn()
        val woke = Channel<Unit>(Channel.UNLIMITED)
        // The watcher starts collecting before any send, and the next line checks that no wake is
        // queued yet.
        val watch = launch(Dispatchers.Unconfined) { t.inboxChanges(bob).collect { woke.send(Unit) } }
        assertTrue(woke.tryReceive().isFailure)
        t.send(listOf(env(bob, "late", 20), env(bob, "early", 10)))
        withTimeout(5000) { woke.receive() }
        watch.cancel()
        val inbox = t.fetchInbox(bob)
        // fetchInbox orders by timestamp, not by send order: early (10) comes before late (20).
        assertEquals(listOf("early", "late"), inbox.map { it.id })
        assertArrayEquals(byteArrayOf(10), inbox[0].ciphertext)
        t.deleteFromInbox(bob, listOf("early", "late"))
        assertEquals(emptyList<Envelope>(), t.fetchInbox(bob))
    }

    @Test fun typingFlagsShowFreshOthersOnly() = runBlocking {
        val conv = "c_" + UUID.randomUUID()
        t.setTyping(conv, "bob", true)
        t.setTyping(conv, "ann", true)
        // Writes a typing flag for cid stamped 9 seconds ago directly; typing leaves it out, along
        // with the viewer ann.
        FirebaseFirestore.getInstance().collection("typing").document(conv).collection("who").document("cid")
            .set(mapOf("at" to System.currentTimeMillis() - 9000)).await()
        assertEquals(setOf("bob"), t.typing(conv, "ann").first())
        t.setTyping(conv, "bob", false)
        assertEquals(emptySet<String>(), t.typing(conv, "ann").first())
    }

    @Test fun blobUploadsInChunksAndDownloadsWhole() = runBlocking {
        val id = UUID.randomUUID().toString()
        t.uploadBlob(id, "ann", listOf(byteArrayOf(1, 2, 3), byteArrayOf(4, 5)))
        // downloadBlob takes the chunk count: 2 joins both chunks, while 3 gives null, as does any
        // count after deleteBlob.
        assertArrayEquals(byteArrayOf(1, 2, 3, 4, 5), t.downloadBlob(id, 2))
        assertNull(t.downloadBlob(id, 3))
        t.deleteBlob(id)
        assertNull(t.downloadBlob(id, 2))
    }

    @Test fun deleteAccountRemovesDocumentsHandleAndUser() = runBlocking {
        val handle = "del" + UUID.randomUUID().toString().take(8)
        val ann = signIn()
        AuthManager(ApplicationProvider.getApplicationContext()).claimHandle(handle, "Ann")
        t.publishKeys(ann, bundle)
        t.publishOneTimeKeys(ann, listOf(PublicOneTimeKey(1, "a")))
        t.send(listOf(env(ann, "m1", 1)))
        // deleteAccount clears the handle, bundle, one-time keys and inbox, and signs the user
        // out.
        t.deleteAccount(ann, handle)
        assertNull(t.findByHandle(handle))
        assertNull(t.fetchBundle(ann))
        assertEquals(emptyList<PublicOneTimeKey>(), t.listOneTimeKeys(ann))
        assertEquals(emptyList<Envelope>(), t.fetchInbox(ann))
        assertNull(FirebaseAuth.getInstance().currentUser)
    }

    @Test fun pushesReachTheRelayWithTheUsersToken() = runBlocking {
        PushRelay().use { relay ->
            System.setProperty("pip.pushUrl", relay.url)
            // The finally clears the push url right after construction, so the transport must read
            // it while being built.
            val relayed = try { FirestoreTransport() } finally { System.clearProperty("pip.pushUrl") }
            val ann = signIn()
            relayed.push("bob")
            assertEquals("200 ok", relayed.testPush(ann))
            // push("bob") records a non-test push from ann to bob, and testPush records a test
            // push from ann to herself, each attributed to the signed-in ann.
            assertEquals(listOf(PushRelay.Push(ann, "bob", false), PushRelay.Push(ann, ann, true)), relay.pushes)
            FirebaseAuth.getInstance().signOut()
            assertEquals("Not signed in", relayed.testPush(ann))
        }
    }
}
