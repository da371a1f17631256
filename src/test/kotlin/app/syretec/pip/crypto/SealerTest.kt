/*
 * Drives Sealer end to end between users built on separate databases, passing key bundles directly
 * instead of fetching them. startSessionWith builds a bundle from the peer's KeyManager and hands
 * it to the local Sealer. send seals with the sender's Sealer, opens with the recipient's and
 * checks that the text survived. The tests cover pairwise sessions, sender-key group messages and
 * safety numbers across an identity change.
 */
package app.syretec.pip.crypto

import androidx.test.core.app.ApplicationProvider
import app.syretec.pip.data.db.PipDatabase
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.UUID

@RunWith(RobolectricTestRunner::class)
class SealerTest {
    /** One user as Graph joins it: a database, its store, KeyManager and Sealer. */
    private class User(val uid: String, val db: PipDatabase) {
        val store = RoomSignalStore(db.signal())
        val keys = KeyManager(store)
        val sealer = Sealer(store)

        /** What Messenger.ensureSession does with a fetched bundle and one-time key. */
        fun startSessionWith(peer: User, withOtp: Boolean = true) {
            // With withOtp the peer generates exactly one one-time key, which single() insists on;
            // without it the bundle carries null.
            val otp = if (withOtp) peer.keys.generateOneTimeKeys(0, 1).single() else null
            sealer.startSession(peer.uid, keys.bundleFor(peer.uid, peer.keys.ensureLocalKeys(), otp))
        }

        /**
         * The !! fails unless the store already holds the peer's identity, so call this only after
         * a session has been started with that peer or a message from it has been opened.
         */
        fun safetyNumberWith(peer: String) =
            keys.safetyNumber(uid, peer, store.getIdentity(KeyManager.address(peer))!!)
    }

    private val ctx = ApplicationProvider.getApplicationContext<android.content.Context>()
    private val dbs = mutableListOf<PipDatabase>()
    /**
     * Alice uses the database from open and Bob an in-memory one; each is added to dbs so close()
     * shuts them after every test.
     */
    private val alice = User("alice", PipDatabase.open(ctx).also { dbs += it })
    private val bob = User("bob", PipDatabase.inMemory(ctx).also { dbs += it })

    @After fun close() = dbs.forEach { it.close() }

    private fun wire(text: String) = Wire(type = "msg", id = text, convId = "d_alice_bob", ts = 1, text = text)

    /**
     * Returns the sealed message's type so tests can tell a session-starting message from the ones
     * after it.
     */
    private fun User.send(to: User, text: String): Int {
        val sealed = sealer.seal(to.uid, wire(text).encode())
        assertEquals(text, Wire.decode(to.sealer.open(uid, sealed)).text)
        return sealed.type
    }

    @Test fun sessionFromPublishedBundleSealsAndOpensBothWays() = runBlocking(Dispatchers.IO) {
        alice.startSessionWith(bob)
        // Alice's first message carries type 3, while Bob's reply and Alice's next message carry
        // type 2.
        assertEquals(3, alice.send(bob, "hi bob"))
        assertEquals(2, bob.send(alice, "hi alice"))
        assertEquals(2, alice.send(bob, "how are you"))
    }

    @Test fun groupMessageOpensAfterSenderKeyDistribution() = runBlocking(Dispatchers.IO) {
        val dist = UUID.randomUUID()
        // Bob must process Alice's sender key for this distribution id before he can open anything
        // sealed under it.
        bob.sealer.processSenderKey("alice", alice.sealer.createSenderKey("alice", dist))
        val sealed = alice.sealer.sealGroup("alice", dist, wire("to the group").encode())
        assertEquals(7, sealed.type)
        assertEquals("to the group", Wire.decode(bob.sealer.openGroup("alice", sealed)).text)
    }

    @Test fun safetyNumberMatchesOnBothSidesAndChangesWithIdentity() = runBlocking(Dispatchers.IO) {
        alice.startSessionWith(bob)
        alice.send(bob, "hi")
        val number = alice.safetyNumberWith("bob")
        assertEquals(number, bob.safetyNumberWith("alice"))

        // Bob reinstalls: a fresh database and identity; Alice starts over from his new bundle, whose
        // one-time keys have run out.
        val newBob = User("bob", PipDatabase.inMemory(ctx).also { dbs += it })
        alice.startSessionWith(newBob, withOtp = false)
        assertEquals(3, alice.send(newBob, "hi again"))
        assertNotEquals(number, alice.safetyNumberWith("bob"))
    }
}
