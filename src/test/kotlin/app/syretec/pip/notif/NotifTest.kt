/*
 * Tests notifications end to end. Amy's Messenger sends over FirestoreTransport, and Bob's
 * app-wide Graph drains its inbox. The notification Bob's Notifier posts is then read from the
 * shadow NotificationManager by the conversation's id. Each test then drives the notification's
 * action intents, the muted and hidden flags, or the push path that enqueues and runs InboxWorker.
 * twoUsers clears any earlier Graph, writes both users' handle and profile documents, registers
 * their keys and opens the direct conversation from Amy's side. done clears the Graph again so the
 * next test starts from a new one.
 */
package app.syretec.pip.notif

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Looper
import androidx.core.app.RemoteInput
import androidx.startup.InitializationProvider
import androidx.work.Data
import androidx.work.ListenableWorker
import androidx.work.WorkInfo
import androidx.work.WorkerParameters
import androidx.work.impl.WorkManagerImpl
import androidx.work.impl.utils.WorkForegroundUpdater
import androidx.work.impl.utils.WorkProgressUpdater
import androidx.work.WorkManager
import app.syretec.pip.crypto.KeyManager
import app.syretec.pip.crypto.RoomSignalStore
import app.syretec.pip.crypto.Sealer
import app.syretec.pip.data.db.MessageEntity
import app.syretec.pip.data.db.MsgStatus
import app.syretec.pip.data.db.PipDatabase
import app.syretec.pip.di.Graph
import app.syretec.pip.engine.Messenger
import app.syretec.pip.net.FirestoreTransport
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.messaging.RemoteMessage
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.tasks.await
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.util.UUID

/** Bob runs the app's own Graph (Notifier on onIncoming); Amy is a bare Messenger over the same Firestore stand-in. */
@RunWith(RobolectricTestRunner::class)
class NotifTest {
    private val ctx = RuntimeEnvironment.getApplication()
    private val fs = FirebaseFirestore.getInstance()
    /**
     * This shadow of the system NotificationManager lets posted notifications be looked up by id.
     */
    private val nm = shadowOf(ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
    /**
     * A random suffix gives each test run a new uid, so it never reuses the handle and user
     * documents of an earlier run.
     */
    private val amyUid = "u" + UUID.randomUUID().toString().take(12)
    /**
     * Amy has two in-memory databases: one backs her Signal store and the other her Messenger. Her
     * state is kept apart from Bob's.
     */
    private val amyStore = RoomSignalStore(PipDatabase.inMemory(ctx).signal())
    private val amy = Messenger(me = amyUid, db = PipDatabase.inMemory(ctx), store = amyStore, keys = KeyManager(amyStore),
        sealer = Sealer(amyStore), transport = FirestoreTransport()).apply { mediaDir = File(ctx.filesDir, "amy") }
    /**
     * This is assigned in twoUsers after Graph.clear, so each test gets a new Graph for a new uid.
     */
    private lateinit var bob: Graph
    private lateinit var conv: String

    /**
     * Both documents are keyed by the uid, and the handle field also equals it. That is why
     * findByHandle(bob.uid) resolves to Bob.
     */
    private suspend fun signUp(uid: String, name: String, m: Messenger) {
        fs.collection("handles").document(uid).set(mapOf("uid" to uid)).await()
        fs.collection("users").document(uid).set(mapOf("handle" to uid, "displayName" to name)).await()
        m.registerKeys()
    }

    @Before fun twoUsers() = runBlocking {
        Graph.clear()
        bob = Graph.get(ctx, "u" + UUID.randomUUID().toString().take(12))
        bob.prefs.displayName = "bob"
        signUp(amyUid, "amy", amy)
        signUp(bob.uid, "bob", bob.messenger)
        // Only the conversation id is kept. Later checks use it to read Bob's copy of the
        // conversation once he has drained a message.
        conv = amy.openDirect(FirestoreTransport().findByHandle(bob.uid)!!).id
    }

    @After fun done() = Graph.clear()

    /**
     * This returns null when nothing is posted for the conversation or the notification has been
     * cancelled.
     */
    private fun shown(): Notification? = nm.getNotification(Notifier.notificationId(conv))

    /** Lets the main looper deliver broadcasts while the receiver's coroutine runs, bounded to 10 s. */
    private fun <T> waitFor(what: () -> T?): T {
        // 200 rounds with a 50 ms sleep make up the 10 s bound. Each round idles the main looper
        // first, so queued broadcasts run before the check.
        repeat(200) {
            shadowOf(Looper.getMainLooper()).idle()
            what()?.let { return it }
            Thread.sleep(50)
        }
        // fail throws, so the following throw is never reached. It only gives the function an end
        // that returns no T.
        fail("timed out"); throw IllegalStateException()
    }

    /**
     * The action button is found by its label. Its PendingIntent is fired with fill as the fill-in
     * intent, which is how the typed reply reaches the receiver.
     */
    private fun Notification.act(title: String, fill: Intent = Intent()) =
        actions.first { it.title == title }.actionIntent.send(ctx, 0, fill)

    @Test
    fun messageOffScreenNotifiesWithPrivacyAndReplyAndMarkReadClearIt() = runBlocking {
        // With the conversation open in the foreground, an incoming message must post nothing.
        bob.prefs.notifPrivacy = NotifPrivacy.SENDER
        bob.foreground = true
        bob.openConversationId = conv
        amy.sendText(conv, "seen on screen")
        bob.messenger.drain()
        assertNull(shown())

        // Closing the conversation makes the next message notify.
        bob.openConversationId = null
        amy.sendText(conv, "secret plans")
        bob.messenger.drain()
        val n = shown()!!
        // PRIVATE visibility means the lock screen shows publicVersion. Under SENDER privacy, that
        // version must carry the conversation title but not the message text.
        assertEquals(Notification.VISIBILITY_PRIVATE, n.visibility)
        val lock = n.publicVersion.extras
        assertEquals(bob.db.conversations().get(conv)!!.title, lock.getString(Notification.EXTRA_TITLE))
        assertFalse(lock.getCharSequence(Notification.EXTRA_TEXT).toString().contains("secret"))

        // This puts the reply text into the fill-in intent the way the system does when the user
        // types into the notification.
        val fill = Intent()
        RemoteInput.addResultsToIntent(arrayOf(RemoteInput.Builder(Notifier.KEY_REPLY).build()), fill,
            Bundle().apply { putCharSequence(Notifier.KEY_REPLY, "on my way") })
        n.act("Reply", fill)
        // Amy drains until the reply arrives. The next wait then requires the reply to have
        // cleared Bob's notification.
        assertEquals("on my way", waitFor { runBlocking { amy.drain() }.firstOrNull() }.message.body)
        waitFor { if (shown() == null) true else null }

        amy.sendText(conv, "and?")
        bob.messenger.drain()
        // Mark read must both cancel the notification and bring the unread count to 0.
        shown()!!.act("Mark read")
        waitFor { if (shown() == null) true else null }
        assertEquals(0, bob.db.conversations().get(conv)!!.unread)
    }

    @Test
    fun mutedChatStaysSilentAndHiddenChatGetsOnlyAGenericNotice() = runBlocking {
        // The first message is drained and its notification cancelled, so the muted check starts
        // with nothing shown.
        amy.sendText(conv, "one")
        bob.messenger.drain()
        bob.notifier.cancel(conv)
        bob.db.conversations().setMuted(conv, true)
        amy.sendText(conv, "two")
        bob.messenger.drain()
        assertNull(shown())

        bob.db.conversations().setMuted(conv, false)
        // A hidden chat must get only the generic title and text, with no sender or message body.
        bob.messenger.setHidden(conv, true)
        amy.sendText(conv, "three")
        bob.messenger.drain()
        val n = shown()!!.extras
        assertEquals("Pip" to "New message", n.getString(Notification.EXTRA_TITLE) to n.getCharSequence(Notification.EXTRA_TEXT).toString())
        // Once it is read, a refresh clears the generic notice instead of posting it again.
        bob.messenger.markRead(conv)
        bob.notifier.show(bob.db.conversations().get(conv)!!, bob.prefs.notifPrivacy, "bob")
        assertNull(shown())
    }

    @Test
    fun pushSchedulesTheWorkerWhichDrainsRetriesAndExpires() = runBlocking {
        // Amy's first message is drained by both sides, and Amy's inbox is emptied, so the later
        // single() sees only what the worker sends.
        amy.sendText(conv, "while you were out")
        val now = System.currentTimeMillis()
        bob.messenger.drain()
        amy.drain()
        // Bob's database gets one outgoing message still SENDING and one whose expiresAt has
        // already passed. Amy's ping stays undrained for the worker to pick up.
        bob.db.messages().insert(MessageEntity(id = "queued", convId = conv, senderUid = bob.uid, mine = true,
            body = "queued reply", sentAt = now, status = MsgStatus.SENDING))
        bob.db.messages().insert(MessageEntity(id = "old", convId = conv, senderUid = bob.uid, mine = true,
            body = "gone", sentAt = now - 60_000, expiresIn = 30, expiresAt = now - 1))
        amy.sendText(conv, "ping")

        // On a device the startup provider initialises WorkManager when the app starts.
        Robolectric.setupContentProvider(InitializationProvider::class.java, "app.syretec.pip.androidx-startup")
        // A push with an empty payload must enqueue the unique work named inbox, which the next
        // line finds ENQUEUED.
        Robolectric.buildService(PushService::class.java).create().get()
            .onMessageReceived(RemoteMessage(Bundle()))
        val wm = WorkManager.getInstance(ctx)
        assertEquals(WorkInfo.State.ENQUEUED, wm.getWorkInfosForUniqueWork("inbox").get().single().state)

        // The shadow network never satisfies the constraint, so the scheduled worker is run here as WorkManager would.
        val impl = wm as WorkManagerImpl
        val te = impl.workTaskExecutor
        // The parameters are assembled from WorkManagerImpl's own executors, database, processor
        // and worker factory, so the worker gets the wiring WorkManager would give it. They use a
        // random id, empty input, no tags, and attempt and generation 0.
        val params = WorkerParameters(UUID.randomUUID(), Data.EMPTY, emptyList(), WorkerParameters.RuntimeExtras(), 0, 0,
            impl.configuration.executor, Dispatchers.Default, te, impl.configuration.workerFactory,
            WorkProgressUpdater(impl.workDatabase, te), WorkForegroundUpdater(impl.workDatabase, impl.processor, te))
        val worker = InboxWorker(ctx, params)
        // Before Android 12 the expedited run needs its foreground notice.
        assertEquals(Notifier.CHANNEL, worker.getForegroundInfo().notification.channelId)
        // A successful run must leave four effects: Amy's ping stored as unread, the queued
        // message SENT and delivered to Amy, and the expired message deleted.
        assertEquals(ListenableWorker.Result.success(), worker.doWork())

        assertTrue(bob.db.messages().recentUnread(conv, 6).any { it.body == "ping" })
        assertEquals(MsgStatus.SENT, bob.db.messages().get("queued")!!.status)
        assertEquals("queued reply", amy.drain().single().message.body)
        assertNull(bob.db.messages().get("old"))
    }
}
