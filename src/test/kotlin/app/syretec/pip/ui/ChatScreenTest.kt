/*
 * Drives the running MainActivity's chat screen, signed in with a random Google credential. A
 * separate Messenger for Bob, with its own in-memory database, acts as the peer. Setup writes both
 * users' handle and profile documents, registers Bob's keys and launches the activity. It waits
 * for the app's identity key, then has Bob open the chat and send a message, which the test opens.
 * Tests act on UI nodes, then poll Bob's drain and database or the app's Graph database within 20
 * s. Picker and camera results go through shadow activities.
 */
package app.syretec.pip.ui

import android.Manifest
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.provider.MediaStore
import androidx.core.content.FileProvider
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.isToggleable
import app.syretec.pip.data.db.MsgKind
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.io.ByteArrayOutputStream
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ActivityScenario
import androidx.lifecycle.ViewModelProvider
import app.syretec.pip.MainActivity
import app.syretec.pip.PipViewModel
import app.syretec.pip.media.VoiceRecorder
import app.syretec.pip.crypto.KeyManager
import app.syretec.pip.crypto.RoomSignalStore
import app.syretec.pip.crypto.Sealer
import app.syretec.pip.data.Prefs
import app.syretec.pip.data.db.MsgStatus
import app.syretec.pip.data.db.PipDatabase
import app.syretec.pip.di.Graph
import app.syretec.pip.freshStart
import app.syretec.pip.engine.Messenger
import app.syretec.pip.net.FirestoreTransport
import app.syretec.pip.stubs.GiphyServer
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.GoogleAuthProvider
import com.google.firebase.firestore.FirebaseFirestore
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.tasks.await
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File
import java.io.OutputStream
import java.util.UUID

/** The chat screen of the running app, signed in, talking to a peer on a second Messenger over the Firestore stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w393dp-h851dp")
class ChatScreenTest {
    /**
     * The empty rule attaches to whatever activity the scenario launches, rather than starting one
     * itself.
     */
    @get:Rule val compose = createEmptyComposeRule()
    private val ctx = RuntimeEnvironment.getApplication()
    private val fs = FirebaseFirestore.getInstance()
    /**
     * A fresh tag per test keeps handles and uids apart from earlier runs' documents in Firestore.
     */
    private val tag = UUID.randomUUID().toString().take(8)
    private val myHandle = "me$tag"
    /**
     * This is set from the FirebaseAuth user created at sign-in.
     */
    private lateinit var me: String
    private lateinit var scenario: ActivityScenario<MainActivity>

    /** The peer: Bob's own database and Messenger. */
    private val bobUid = "u$tag"
    private val bobDb = PipDatabase.inMemory(ctx)
    /**
     * Bob is built directly rather than through Graph, so Graph stays with the app's signed-in
     * user, which appDb reads.
     */
    private val bob = RoomSignalStore(bobDb.signal()).let { store ->
        Messenger(me = bobUid, db = bobDb, store = store, keys = KeyManager(store), sealer = Sealer(store),
            transport = FirestoreTransport()).apply {
            mediaDir = File(ctx.filesDir, "media/$bobUid")
            myHandleName = { "bob$tag" to "Bob" }
        }
    }
    private lateinit var conv: String
    /**
     * The server starts when the test instance is built. Its URL and a key are passed through
     * system properties, which close clears.
     */
    private val giphy = GiphyServer().also {
        System.setProperty("pip.giphyUrl", it.url); System.setProperty("pip.giphyKey", "test")
    }

    @Before fun signInAndOpenBobsChat() = runBlocking {
        freshStart()
        Prefs(ctx).onboarded = true
        // A random id token gives a new Firebase user on each run.
        me = FirebaseAuth.getInstance()
            .signInWithCredential(GoogleAuthProvider.getCredential(UUID.randomUUID().toString(), null)).await().user!!.uid
        // These documents let Bob's findByHandle(myHandle) resolve to this uid.
        fs.collection("handles").document(myHandle).set(mapOf("uid" to me)).await()
        fs.collection("users").document(me).set(mapOf("handle" to myHandle, "displayName" to "Me")).await()
        fs.collection("handles").document("bob$tag").set(mapOf("uid" to bobUid)).await()
        fs.collection("users").document(bobUid).set(mapOf("handle" to "bob$tag", "displayName" to "Bob")).await()
        bob.registerKeys()

        scenario = ActivityScenario.launch(MainActivity::class.java)
        // Bob opens the chat only after the app's own user document carries an identityKey.
        until { fs.collection("users").document(me).get().await().getString("identityKey") != null }
        conv = bob.openDirect(FirestoreTransport().findByHandle(myHandle)!!).id
        bob.sendText(conv, "hi from bob")
        // Bob's message must show before his chat is opened. Text containing Message then marks
        // the chat screen as ready.
        waitFor("hi from bob")
        compose.onNodeWithText("Bob").performClick()
        waitFor("Message")
    }

    @After fun close() {
        // The activity closes first, then the GIF server, Bob's database and the auth session.
        scenario.close(); giphy.close(); bobDb.close(); FirebaseAuth.getInstance().signOut()
        System.clearProperty("pip.giphyUrl"); System.clearProperty("pip.giphyKey")
    }

    /**
     * Matching is by substring, so a word inside a longer bubble or label counts. waitUntil throws
     * once the 20 s pass.
     */
    private fun waitFor(text: String) = compose.waitUntil(20_000) {
        compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    }

    /**
     * This passes once no node's text contains the given string, within the same 20 s bound.
     */
    private fun gone(text: String) = compose.waitUntil(20_000) {
        compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isEmpty()
    }

    // Robolectric runs the main looper only while the test idles it, and a check that reads no nodes
    // does not: without waitForIdle, the app's start could wait on the main thread past the timeout.
    private fun until(check: suspend () -> Boolean) = compose.waitUntil(20_000) { compose.waitForIdle(); runBlocking { check() } }

    /** Bob's copy of a message with this text, once it has arrived. */
    private fun bobGets(text: String) = run {
        // Each poll drains Bob's inbox and takes one snapshot of the conversation's messages. Once
        // the text is there, another snapshot returns that message.
        until { bob.drain(); bobDb.messages().observe(conv).first().any { it.body == text } }
        runBlocking { bobDb.messages().observe(conv).first().first { it.body == text } }
    }

    /**
     * onNode requires exactly one matching node. When a screen has several text fields, the test
     * picks one by index instead.
     */
    private fun type(text: String) = compose.onNode(hasSetTextAction()).performTextInput(text)

    private fun sendText(text: String) {
        type(text)
        compose.onNodeWithContentDescription("Send").performClick()
        waitFor(text)
    }

    /**
     * A long press on the bubble opens the message menu, and the item is then picked by its text.
     */
    private fun menu(onText: String, item: String) {
        compose.onNodeWithText(onText).performTouchInput { longClick() }
        compose.onNodeWithText(item).performClick()
    }

    @Test fun textReachesThePeerAndThePeersReplyShowsAndIsRead() = runBlocking {
        // Opening the chat read Bob's first message, and Bob hears of it.
        until { bob.drain(); bobDb.messages().observe(conv).first().single { it.body == "hi from bob" }.status == MsgStatus.READ }
        sendText("hello bob")
        bobGets("hello bob")
        // The returned message is Bob's. Its id is looked up in the app's database below.
        val reply = bob.sendText(conv, "hello you")!!
        waitFor("hello you")
        val db = Graph.getOrNull(ctx)!!.db
        // The reply arrived while the chat was open, so the app stores it READ and leaves unread
        // at 0.
        assertEquals(MsgStatus.READ, db.messages().get(reply.id)!!.status)
        assertEquals(0, db.conversations().get(conv)!!.unread)
        // It arrived in the open chat: Bob hears that it was read.
        until { bob.drain(); bobDb.messages().get(reply.id)!!.status == MsgStatus.READ }
    }

    @Test fun quoteReactEditUnsendAndDeleteForMe() = runBlocking {
        menu("hi from bob", "👍")
        // The reaction shows as the emoji with a count of 1. Bob's side only has to hold a
        // reaction row on any message.
        waitFor("👍 1")
        until { bob.drain(); bobDb.messages().observe(conv).first().any { bobDb.messages().reactions(it.id).isNotEmpty() } }

        menu("hi from bob", "Reply")
        waitFor("Replying to Bob")
        sendText("quoting")
        // Bob's copy of the reply must carry the quoted message's text.
        assertEquals("hi from bob", bobGets("quoting").quoteText)

        menu("quoting", "Edit")
        // Replacement overwrites whatever the field holds, unlike type, which appends to it.
        compose.onNode(hasSetTextAction()).performTextReplacement("quoted")
        compose.onNodeWithContentDescription("Send").performClick()
        waitFor("edited")
        until { bob.drain(); bobDb.messages().observe(conv).first().any { it.body == "quoted" && it.edited } }

        menu("quoted", "Unsend")
        // Unsending leaves Message deleted on screen and must mark Bob's copy as unsent.
        waitFor("Message deleted")
        until { bob.drain(); bobDb.messages().observe(conv).first().any { it.unsent } }

        bob.sendText(conv, "bye")
        waitFor("bye")
        // Delete for me is checked only on the app's screen.
        menu("bye", "Delete for me")
        gone("bye")
    }

    @Test fun thePeerTypingShowsItsName() = runBlocking {
        bob.setTyping(conv, true)
        waitFor("Bob is typing…")
        bob.setTyping(conv, false)
        gone("Bob is typing…")
    }

    @Test fun disappearingTimerAndMute() = runBlocking {
        // Each click on More reopens the overflow menu. The last one opens it only to see that
        // Mute has turned into Unmute.
        compose.onNodeWithContentDescription("More").performClick()
        compose.onNodeWithText("Disappearing messages").performClick()
        compose.onNodeWithText("1 h").performClick()
        waitFor("You set disappearing messages to 1 h")
        // The 1 h choice reaches Bob as 3600 seconds.
        until { bob.drain(); bobDb.conversations().get(conv)!!.disappearSeconds == 3600 }

        compose.onNodeWithContentDescription("More").performClick()
        compose.onNodeWithText("Mute").performClick()
        compose.onNodeWithContentDescription("More").performClick()
        waitFor("Unmute")
    }

    /** A red PNG, as a picker hands it over. */
    private fun photo(): Uri {
        // The nanoTime in the name keeps two picks in one test from sharing a file.
        val f = File(ctx.cacheDir, "camera/pick-${System.nanoTime()}.png").apply { parentFile!!.mkdirs() }
        f.outputStream().use { redPng(it) }
        return Uri.fromFile(f)
    }

    /**
     * This is a 64 by 48 bitmap filled red. PNG is lossless, so the quality argument has no
     * effect.
     */
    private fun redPng(out: OutputStream) =
        Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }
            .compress(Bitmap.CompressFormat.PNG, 100, out)

    /** The picker the screen just started returns [uri]. */
    private fun pickerReturns(uri: Uri) {
        // Idling first lets the click start the picker before the shadow is asked which activity
        // was started.
        compose.waitForIdle()
        scenario.onActivity { a ->
            val started = shadowOf(a).nextStartedActivityForResult
            shadowOf(a).receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(uri))
        }
    }

    private fun attach(option: String) {
        compose.onNodeWithContentDescription("Attach").performClick()
        compose.onNodeWithText(option).performClick()
    }

    /** Of the nodes matching [m], the one lowest on screen: the newest message's. */
    private fun lowest(m: SemanticsMatcher): SemanticsNodeInteraction {
        compose.waitUntil(20_000) { compose.onAllNodes(m).fetchSemanticsNodes().isNotEmpty() }
        val nodes = compose.onAllNodes(m)
        // The node with the largest top edge is lowest on screen. The wait above makes sure the
        // list is not empty for maxBy.
        val i = nodes.fetchSemanticsNodes().withIndex().maxBy { it.value.boundsInRoot.top }.index
        return nodes[i]
    }

    /**
     * This fails if the app has not yet built its Graph.
     */
    private fun appDb() = Graph.getOrNull(ctx)!!.db

    @Test fun photoWithCaptionThenViewOnceAndThePeersPhotoDownloadsAndOpens() = runBlocking {
        attach("Photo / video")
        pickerReturns(photo())
        waitFor("Add a caption")
        compose.onNode(hasSetTextAction()).performTextInput("a red square")
        compose.onNodeWithText("Send", ignoreCase = true).performClick()
        waitFor("a red square")
        val got = bobGets("a red square")
        // Bob receives an IMAGE that is not view-once.
        assertEquals(MsgKind.IMAGE to false, got.kind to got.viewOnce)

        attach("Photo / video")
        pickerReturns(photo())
        waitFor("Add a caption")
        // The caption screen's toggle is expected to set view-once, which Bob's copy must show.
        compose.onNode(isToggleable()).performClick()
        compose.onNode(hasSetTextAction()).performTextInput("just once")
        compose.onNodeWithText("Send", ignoreCase = true).performClick()
        assertEquals(true, bobGets("just once").viewOnce)

        // A blank 40 by 30 bitmap is enough to produce a valid PNG.
        val png = ByteArrayOutputStream().also {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it)
        }.toByteArray()
        val sent = bob.sendAttachment(conv, Messenger.Outgoing(png, "image/png", MsgKind.IMAGE, width = 40, height = 30,
            caption = "from bob"))!!
        // localPath is set once the app holds the attachment, so the photo node is only looked for
        // after that.
        until { appDb().messages().get(sent.id)?.localPath != null }
        waitFor("from bob")
        compose.waitForIdle()
        // The newest photo is Bob's, below the two photos sent earlier.
        lowest(hasContentDescription("Photo")).performClick()
        compose.onNodeWithContentDescription("Save sticker").assertExists()
        compose.onNodeWithContentDescription("Media").assertExists()
        compose.onNodeWithContentDescription("Close").performClick()
        waitFor("from bob")

        val once = bob.sendAttachment(conv, Messenger.Outgoing(png, "image/png", MsgKind.IMAGE, viewOnce = true))!!
        until { appDb().messages().get(once.id)?.localPath != null }
        waitFor("Tap to view once")
        compose.onNodeWithText("Tap to view once").performClick()
        // Opened once, the viewer must not offer Save sticker, and the bubble then reads Opened.
        compose.onNodeWithContentDescription("Save sticker").assertDoesNotExist()
        compose.onNodeWithContentDescription("Close").performClick()
        waitFor("Opened")
    }

    @Test fun aLongPressOnAPhotoOpensTheMessageMenu() = runBlocking {
        val png = ByteArrayOutputStream().also { redPng(it) }.toByteArray()
        val sent = bob.sendAttachment(conv, Messenger.Outgoing(png, "image/png", MsgKind.IMAGE, width = 64, height = 48))!!
        until { appDb().messages().get(sent.id)?.localPath != null }
        lowest(hasContentDescription("Photo")).performTouchInput { longClick() }
        compose.onNodeWithText("👍").performClick()
        waitFor("👍 1")
    }

    @Test fun cameraShotIsPreviewedAndSent() = runBlocking {
        // FileProvider caches an earlier test's folders in a static field; this run's replace them.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()
        attach("Camera")
        compose.waitForIdle()
        scenario.onActivity { a ->
            val started = shadowOf(a).nextStartedActivityForResult
            // The app names the output URI in the camera intent. The red PNG is written there as a
            // camera would, so the result carries no data.
            val out = started.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri::class.java)!!
            ctx.contentResolver.openOutputStream(out)!!.use { redPng(it) }
            shadowOf(a).receiveResult(started.intent, Activity.RESULT_OK, null)
        }
        waitFor("Add a caption")
        compose.onNodeWithText("Send", ignoreCase = true).performClick()
        until { bob.drain(); bobDb.messages().observe(conv).first().any { it.kind == MsgKind.IMAGE } }
    }

    @Test fun voiceNotePlaysAndOneIsRecordedAndSent() = runBlocking {
        // 3000 bytes counting up stand in for an audio file, with a 2000 ms duration and a flat
        // 32-point waveform.
        val clip = bob.sendAttachment(conv, Messenger.Outgoing(ByteArray(3000) { it.toByte() }, "audio/mp4", MsgKind.VOICE,
            durationMs = 2000, waveform = List(32) { 0.5f }))!!
        until { appDb().messages().get(clip.id)?.localPath != null }
        val path = appDb().messages().get(clip.id)!!.localPath!!
        // The shadow player needs media info registered for this path: 2000 ms long with no
        // preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), ShadowMediaPlayer.MediaInfo(2000, 0))
        lowest(hasContentDescription("Play")).performClick()
        // The Pause icon is merged into its button, so it is only found in the unmerged tree.
        compose.onNodeWithContentDescription("Pause", useUnmergedTree = true).assertExists()

        // Granting the permission lets the record button start recording directly.
        shadowOf(ctx).grantPermissions(Manifest.permission.RECORD_AUDIO)
        compose.onNodeWithContentDescription("Record voice note").performClick()
        waitFor("Recording")
        // The shadow recorder writes nothing: these bytes stand in for the microphone's clip.
        scenario.onActivity { a ->
            val recorder = ViewModelProvider(a)[PipViewModel::class.java].recorder
            // The recorder's private file field is read by reflection to fill the file it writes
            // to.
            val file = VoiceRecorder::class.java.getDeclaredField("file").apply { isAccessible = true }.get(recorder) as File
            file.writeBytes(ByteArray(2000) { 1 })
        }
        Thread.sleep(800)
        compose.onNodeWithContentDescription("Send voice note").performClick()
        until { bob.drain(); bobDb.messages().observe(conv).first().any { it.kind == MsgKind.VOICE && !it.mine } }
    }

    @Test fun gifSearchAndSend() = runBlocking {
        attach("GIF")
        // The first text field on the GIF sheet takes the search text.
        compose.onAllNodes(hasSetTextAction())[0].performTextInput("kitten")
        lowest(hasContentDescription("GIF")).performClick()
        until { bob.drain(); bobDb.messages().observe(conv).first().any { it.kind == MsgKind.GIF } }
    }

    @Test fun stickerFromPhotoIsSentAReceivedOneSavedAndOneDeleted() = runBlocking {
        attach("Sticker")
        compose.onNodeWithText("From photo").performClick()
        pickerReturns(photo())
        // Picking a photo as a sticker must add exactly one saved sticker.
        until { appDb().stickers().observeAll().first().size == 1 }
        lowest(hasContentDescription("Sticker")).performClick()
        until { bob.drain(); bobDb.messages().observe(conv).first().any { it.kind == MsgKind.STICKER } }

        val webp = ByteArrayOutputStream().also {
            Bitmap.createBitmap(32, 32, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.WEBP_LOSSLESS, 100, it)
        }.toByteArray()
        // A 32 by 32 lossless WebP is declared as 512 by 512.
        val got = bob.sendAttachment(conv, Messenger.Outgoing(webp, "image/webp", MsgKind.STICKER, width = 512, height = 512))!!
        until { appDb().messages().get(got.id)?.localPath != null }
        lowest(hasContentDescription("Sticker")).performClick()
        compose.onNodeWithContentDescription("Save sticker").performClick()
        // Saving Bob's sticker from the viewer brings the saved count to 2.
        until { appDb().stickers().observeAll().first().size == 2 }
        compose.onNodeWithContentDescription("Close").performClick()

        attach("Sticker")
        // A long press on the newest sticker in the sheet must delete it, leaving one.
        lowest(hasContentDescription("Sticker")).performTouchInput { longClick() }
        until { appDb().stickers().observeAll().first().size == 1 }
    }

    @Test fun aLinkShowsItsPreviewWhenPreviewsAreOn() = runBlocking {
        // The page has only a title, with &amp; expected back as a plain ampersand.
        val page = "<html><head><title>Fish &amp; Chips</title></head></html>".toByteArray()
        val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        server.createContext("/menu") { ex -> ex.sendResponseHeaders(200, page.size.toLong()); ex.responseBody.use { it.write(page) } }
        server.start()
        try {
            val url = "http://127.0.0.1:${server.address.port}/menu"
            sendText("lunch? $url")
            waitFor("Fish & Chips")
            assertEquals("Fish & Chips", bobGets("lunch? $url").previewTitle)
            // After previews are turned off, Bob's copy of the next message must carry no preview
            // title.
            Prefs(ctx).linkPreviews = false
            sendText("again $url")
            assertEquals(null, bobGets("again $url").previewTitle)
        } finally { server.stop(0) }
    }
}
