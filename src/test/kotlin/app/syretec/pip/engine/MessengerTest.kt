/*
 * Runs full Messenger flows between users who each own an in-memory database and Signal store but
 * share one FirebaseFirestore instance. A user signs up by writing handle and user documents and
 * registering keys. One side then acts (sendText, react, setTimer, group changes) and the other
 * calls drain, which processes what is waiting for that user and returns the messages it surfaced.
 * Receipts and replies reach the first side only once it drains too, so each test interleaves
 * drain calls in the order the envelopes must be handled.
 */
package app.syretec.pip.engine

import app.syretec.pip.crypto.KeyManager
import app.syretec.pip.crypto.RoomSignalStore
import app.syretec.pip.crypto.Sealer
import app.syretec.pip.data.db.MsgKind
import app.syretec.pip.data.db.MsgStatus
import app.syretec.pip.data.db.PipDatabase
import app.syretec.pip.net.FirestoreTransport
import com.google.firebase.firestore.FirebaseFirestore
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.tasks.await
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File
import java.util.UUID

/** Two or three users, each with their own database, talking over the one Firestore stand-in. */
@RunWith(RobolectricTestRunner::class)
class MessengerTest {
    private val ctx = RuntimeEnvironment.getApplication()
    private val fs = FirebaseFirestore.getInstance()

    /** A signed-in user whose Messenger is built and hooked up as di/Graph builds it. */
    private inner class User(val name: String, val uid: String = "u" + UUID.randomUUID().toString().take(12)) {
        // The handle is the name plus the uid's last six characters, so two users named amy in
        // different tests get different handles.
        val handle = name + uid.takeLast(6)
        var readReceipts = true
        val db: PipDatabase = PipDatabase.inMemory(ctx)
        val store = RoomSignalStore(db.signal())
        val transport = FirestoreTransport()
        val m = Messenger(me = uid, db = db, store = store, keys = KeyManager(store), sealer = Sealer(store),
            transport = transport, isOpen = { false }).apply {
            mediaDir = File(ctx.filesDir, "media/$uid")
            // The lambda reads readReceipts at each call, so flipping the field mid-test changes
            // what later markRead calls do.
            sendReadReceipts = { readReceipts }
            myHandleName = { handle to name }
        }

        suspend fun signUp(): User {
            // Writes a handles document mapping the handle to the uid and a users document with
            // handle and name, then publishes keys; the failed-send test does the first two by
            // hand to sign up without keys.
            fs.collection("handles").document(handle).set(mapOf("uid" to uid)).await()
            fs.collection("users").document(uid).set(mapOf("handle" to handle, "displayName" to name)).await()
            m.registerKeys()
            return this
        }

        // Fails with a null-pointer error if the other user's handle has not been written yet.
        suspend fun chatWith(other: User) = m.openDirect(transport.findByHandle(other.handle)!!)
    }

    /**
     * Signs up one user per name, in order, ready for destructuring such as val (amy, bob).
     */
    private fun users(vararg names: String) = runBlocking { names.map { User(it).signUp() } }

    @Test
    fun textIsDeliveredThenReadAndReceiptsHonourTheSetting() = runBlocking {
        val (amy, bob) = users("amy", "bob")
        val conv = amy.chatWith(bob)
        val sent = amy.m.sendText(conv.id, "hi bob")!!
        assertEquals(MsgStatus.SENT, sent.status)

        // single() asserts that Bob's drain surfaced exactly one message.
        val got = bob.m.drain().single()
        assertEquals("hi bob", got.message.body)
        assertEquals(conv.id, got.conversation.id)
        assertEquals("amy", got.senderName)
        // Amy drains to take in Bob's delivery receipt; only then does her copy move from SENT to
        // DELIVERED.
        amy.m.drain()
        assertEquals(MsgStatus.DELIVERED, amy.db.messages().get(sent.id)!!.status)

        bob.m.markRead(conv.id)
        amy.m.drain()
        assertEquals(MsgStatus.READ, amy.db.messages().get(sent.id)!!.status)

        // With Bob's receipts off, his markRead leaves Amy's copy of the second message at
        // DELIVERED.
        bob.readReceipts = false
        val second = amy.m.sendText(conv.id, "still there?")!!
        bob.m.drain(); amy.m.drain()
        bob.m.markRead(conv.id)
        amy.m.drain()
        assertEquals(MsgStatus.DELIVERED, amy.db.messages().get(second.id)!!.status)
    }

    @Test
    fun quoteReactEditUnsendAndDeleteForMe() = runBlocking {
        val (amy, bob) = users("amy", "bob")
        val conv = amy.chatWith(bob)
        val one = amy.m.sendText(conv.id, "one")!!
        bob.m.drain()
        // Bob quotes the copy of Amy's message from his own database; the reply Amy receives
        // carries its id and text.
        val reply = bob.m.sendText(conv.id, "re", bob.db.messages().get(one.id))!!
        val quoted = amy.m.drain().single().message
        assertEquals(one.id, quoted.quoteId)
        assertEquals("one", quoted.quoteText)

        amy.m.react(one.id, "👍")
        amy.m.edit(one.id, "uno")
        bob.m.drain()
        assertEquals("👍", bob.db.messages().reactions(one.id).single().emoji)
        val edited = bob.db.messages().get(one.id)!!
        assertEquals("uno", edited.body)
        assertTrue(edited.edited)

        // Unsend keeps Bob's row and flags it unsent, whereas deleteLocally removes only Bob's own
        // copy of his reply.
        amy.m.unsend(one.id)
        bob.m.drain()
        assertTrue(bob.db.messages().get(one.id)!!.unsent)

        bob.m.deleteLocally(reply.id)
        assertNull(bob.db.messages().get(reply.id))
        assertNotNull(amy.db.messages().get(reply.id))
    }

    @Test
    fun typingOnAndOff() = runBlocking {
        val (amy, bob) = users("amy", "bob")
        val conv = amy.chatWith(bob)
        // typing(conv, viewer) yields the uids typing in the conversation, leaving out the viewer.
        amy.m.setTyping(conv.id, true)
        assertEquals(setOf(amy.uid), bob.transport.typing(conv.id, bob.uid).first())
        amy.m.setTyping(conv.id, false)
        assertEquals(emptySet<String>(), bob.transport.typing(conv.id, bob.uid).first())
    }

    @Test
    fun disappearingTimerIsSharedAndMessagesExpire() = runBlocking {
        val (amy, bob) = users("amy", "bob")
        val conv = amy.chatWith(bob)
        amy.m.sendText(conv.id, "hi")
        amy.m.setTimer(conv.id, 1)
        // Bob learns the timer by draining, and his conversation stores disappearSeconds = 1.
        bob.m.drain()
        assertEquals(1, bob.db.conversations().get(conv.id)!!.disappearSeconds)

        val sent = amy.m.sendText(conv.id, "soon gone")!!
        assertEquals(1, bob.m.drain().single().message.expiresIn)
        bob.m.markRead(conv.id)
        amy.m.drain()
        assertNotNull(bob.db.messages().get(sent.id)!!.expiresAt)
        // After Bob reads, his copy has an expiresAt; sleeping 1100 ms, past the one-second timer,
        // lets expireMessages remove the message on both sides.
        Thread.sleep(1100)
        amy.m.expireMessages(); bob.m.expireMessages()
        assertNull(amy.db.messages().get(sent.id))
        assertNull(bob.db.messages().get(sent.id))
    }

    @Test
    fun attachmentIsDownloadedDecryptedAndConsumedOnce() = runBlocking {
        val (amy, bob) = users("amy", "bob")
        val conv = amy.chatWith(bob)
        // Bytes cycle through 0..250 so the decrypted file can be compared byte for byte.
        val bytes = ByteArray(700_000) { (it % 251).toByte() }
        val sent = amy.m.sendAttachment(conv.id,
            Messenger.Outgoing(bytes, "image/png", MsgKind.IMAGE, width = 10, height = 10, viewOnce = true))!!
        assertEquals(MsgStatus.SENT, sent.status)

        bob.m.drain()
        // Bob's drain downloads and decrypts the attachment into the local file named in
        // localPath.
        val path = bob.db.messages().get(sent.id)!!.localPath!!
        assertTrue(File(path).readBytes().contentEquals(bytes))

        // Consuming a view-once message marks it viewed, clears localPath and deletes the file.
        bob.m.consumeViewOnce(sent.id)
        val seen = bob.db.messages().get(sent.id)!!
        assertTrue(seen.viewed)
        assertNull(seen.localPath)
        assertFalse(File(path).exists())
    }

    @Test
    fun groupOfThree() = runBlocking {
        val (amy, bob, cat) = users("amy", "bob", "cat")
        val bobUser = amy.transport.findByHandle(bob.handle)!!
        // Amy creates the group with Bob only; Bob learns its title from his next drain.
        val conv = amy.m.createGroupSteps("trio", listOf(bobUser), amy.handle, amy.name)
        bob.m.drain()
        assertEquals("trio", bob.db.conversations().get(conv.id)!!.title)

        amy.m.sendText(conv.id, "hello group")
        assertEquals("hello group", bob.m.drain().single().message.body)

        amy.m.addMembers(conv.id, listOf(amy.transport.findByHandle(cat.handle)!!), amy.handle, amy.name)
        // Both Cat and Bob must drain before each holds the full member list and Cat can read
        // Bob's next message.
        cat.m.drain(); bob.m.drain()
        assertEquals(setOf(amy.uid, bob.uid, cat.uid), cat.db.members().members(conv.id).map { it.uid }.toSet())
        assertTrue(bob.db.members().members(conv.id).any { it.uid == cat.uid })
        bob.m.sendText(conv.id, "hi cat")
        assertEquals("hi cat", cat.m.drain().single().message.body)
        // Bob's group message reaches Amy as well as Cat.
        assertEquals("hi cat", amy.m.drain().single().message.body)

        amy.m.renameGroup(conv.id, "four minus one")
        bob.m.drain(); cat.m.drain()
        assertEquals("four minus one", cat.db.conversations().get(conv.id)!!.title)

        amy.m.removeMember(conv.id, cat.uid)
        cat.m.drain(); bob.m.drain()
        // After removal Cat's role is removed, and her drain of Amy's next message surfaces
        // nothing while Bob still gets it.
        assertEquals("removed", cat.db.conversations().get(conv.id)!!.myRole)
        amy.m.sendText(conv.id, "just us")
        assertTrue(cat.m.drain().isEmpty())
        assertEquals("just us", bob.m.drain().single().message.body)

        bob.m.leaveGroup(conv.id)
        amy.m.drain()
        // Cat was already removed, so once Bob leaves and Amy drains, Amy's member list holds only
        // herself.
        assertEquals(setOf(amy.uid), amy.db.members().members(conv.id).map { it.uid }.toSet())
    }

    @Test
    fun newIdentityIsFlaggedThenVerified() = runBlocking {
        val (amy, bob) = users("amy", "bob")
        val conv = amy.chatWith(bob)
        amy.m.sendText(conv.id, "hi")
        bob.m.drain()
        assertFalse(bob.db.contacts().get(amy.uid)!!.identityChanged)

        // Amy reinstalls: same account, fresh keys.
        val amy2 = User("amy", amy.uid).signUp()
        amy2.m.sendText(amy2.chatWith(bob).id, "new phone")
        bob.m.drain()
        assertTrue(bob.db.contacts().get(amy.uid)!!.identityChanged)
        // Bob's copy of the old conversation gains a SYSTEM message mentioning the safety number.
        assertTrue(bob.db.messages().observe(conv.id).first().any { it.kind == MsgKind.SYSTEM && "safety number" in it.body })
        // Both sides compute the same safety number for the new identity.
        assertEquals(amy2.m.safetyNumber(bob.uid), bob.m.safetyNumber(amy.uid))

        bob.m.setVerified(amy.uid, true)
        assertTrue(bob.db.contacts().get(amy.uid)!!.verified)
    }

    @Test
    fun failedSendIsRetriedAndUnreadableEnvelopeRecovered() = runBlocking {
        val amy = users("amy").single()
        val bob = User("bob")
        // Bob gets handle and profile documents but no registerKeys call, so Amy has no keys to
        // seal for.
        fs.collection("handles").document(bob.handle).set(mapOf("uid" to bob.uid)).await()
        fs.collection("users").document(bob.uid).set(mapOf("handle" to bob.handle, "displayName" to "bob")).await()
        val conv = amy.chatWith(bob)
        // Bob has published no keys yet, so the send stays pending.
        val sent = amy.m.sendText(conv.id, "are you there")!!
        assertEquals(MsgStatus.SENDING, sent.status)
        bob.m.registerKeys()
        // retryPending resends the SENDING message once Bob's keys exist, moving it to SENT.
        amy.m.retryPending()
        assertEquals(MsgStatus.SENT, amy.db.messages().get(sent.id)!!.status)
        assertEquals("are you there", bob.m.drain().single().message.body)

        // A group message whose sender key got lost is parked, a resend is asked for and served.
        val group = amy.m.createGroupSteps("pair", listOf(amy.transport.findByHandle(bob.handle)!!), amy.handle, amy.name)
        bob.m.drain()
        val lost = amy.m.sendText(group.id, "secret")!!
        // Removing the sk_ envelope for this message leaves Bob unable to open it: his drain
        // surfaces nothing and parks one pending entry.
        bob.transport.deleteFromInbox(bob.uid, listOf("sk_${lost.id}"))
        assertTrue(bob.m.drain().isEmpty())
        assertEquals(1, bob.db.pending().all().size)
        // Amy's drain serves Bob's resend request, and Bob's next drain yields the secret.
        amy.m.drain()
        assertEquals(listOf("secret"), bob.m.drain().map { it.message.body })
    }

    @Test
    fun oldBlobsArePurged() = runBlocking {
        val amy = users("amy").single()
        val old = "old" + amy.uid
        fs.collection("blobs").document(old)
            .set(mapOf("owner" to amy.uid, "chunks" to 0, "size" to 0, "at" to System.currentTimeMillis() - 8 * 86_400_000L)).await()
        amy.transport.uploadBlob("new" + amy.uid, amy.uid, listOf(byteArrayOf(1)))
        assertTrue(amy.m.purgeOldBlobs().isSuccess)
        assertFalse(fs.collection("blobs").document(old).get().await().exists())
        assertNotNull(amy.transport.downloadBlob("new" + amy.uid, 1))
    }

    @Test
    fun rulesTheSendsRestOn() = runBlocking {
        val (amy, bob) = users("amy", "bob")
        val conv = amy.chatWith(bob)
        val old = amy.m.sendText(conv.id, "typo")!!
        bob.m.drain()
        // Past the 15-minute window an edit is refused.
        amy.db.messages().update(amy.db.messages().get(old.id)!!.copy(sentAt = old.sentAt - 16 * 60_000L))
        amy.m.edit(old.id, "fixed")
        assertEquals("typo", amy.db.messages().get(old.id)!!.body)
        // Over 12 MiB an attachment is refused before anything is stored.
        assertTrue(runCatching { amy.m.sendAttachment(conv.id, Messenger.Outgoing(ByteArray(12_582_913), "video/mp4", MsgKind.VIDEO)) }.isFailure)
        // A blocked sender's messages are dropped.
        bob.m.setBlocked(amy.uid, true)
        amy.m.sendText(conv.id, "let me in")
        assertTrue(bob.m.drain().isEmpty())
        // Nothing is sent into a group one has left.
        val group = amy.m.createGroupSteps("g", listOf(amy.transport.findByHandle(bob.handle)!!), amy.handle, amy.name)
        amy.m.leaveGroup(group.id)
        // sendText returns null instead of a message once Amy has left the group.
        assertNull(amy.m.sendText(group.id, "anyone?"))
    }

    @Test
    fun profileWithAvatarReachesThePeer() = runBlocking {
        val (amy, bob) = users("amy", "bob")
        val photo = ByteArray(5_000) { it.toByte() }
        // myAvatar supplies an emoji and photo bytes; Bob's contact gets the emoji, a local file
        // with the exact bytes and Amy's handle.
        amy.m.myAvatar = { "🐱" to photo }
        amy.m.sendText(amy.chatWith(bob).id, "hi")
        bob.m.drain()
        val contact = bob.db.contacts().get(amy.uid)!!
        assertEquals(amy.handle, contact.handle)
        assertEquals("🐱", contact.avatarEmoji)
        assertTrue(File(contact.avatarPath!!).readBytes().contentEquals(photo))
    }
}
