/*
 * Prepares images and voice notes with the media helpers and sends them between two Messenger
 * users, then checks what the receiver stores. Image input comes through Gallery, a content
 * provider registered under the authority gallery that serves files written to the cache dir.
 * ImageUtil.prepareImage reads that uri and returns bytes, mime and size for Messenger.Outgoing.
 * Voice tests drive VoiceRecorder and VoicePlayer under Robolectric's shadows, idling the main
 * looper where playback must advance.
 */
package app.syretec.pip.media

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import android.os.Looper
import android.os.ParcelFileDescriptor
import app.syretec.pip.crypto.KeyManager
import app.syretec.pip.crypto.RoomSignalStore
import app.syretec.pip.crypto.Sealer
import app.syretec.pip.crypto.Wire
import app.syretec.pip.data.db.MsgKind
import app.syretec.pip.data.db.PipDatabase
import app.syretec.pip.engine.Messenger
import app.syretec.pip.net.FirestoreTransport
import com.google.firebase.firestore.FirebaseFirestore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.tasks.await
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import java.io.ByteArrayOutputStream
import java.io.File
import java.time.Duration
import java.util.UUID

/** Media prepared by media/ and sent between two users over the Firestore stand-in, as the view model does. */
@RunWith(RobolectricTestRunner::class)
class MediaTest {
    private val ctx = RuntimeEnvironment.getApplication()

    private inner class User(val name: String) {
        // The random uid doubles as the user's handle in signUp, so pair() can find Bob by his
        // uid.
        val uid = "u" + UUID.randomUUID().toString().take(12)
        val db: PipDatabase = PipDatabase.inMemory(ctx)
        val store = RoomSignalStore(db.signal())
        val transport = FirestoreTransport()
        val m = Messenger(me = uid, db = db, store = store, keys = KeyManager(store), sealer = Sealer(store),
            transport = transport).apply { mediaDir = File(ctx.filesDir, "media/$uid") }

        suspend fun signUp() = apply {
            FirebaseFirestore.getInstance().collection("handles").document(uid).set(mapOf("uid" to uid)).await()
            FirebaseFirestore.getInstance().collection("users").document(uid).set(mapOf("handle" to uid, "displayName" to name)).await()
            m.registerKeys()
        }
    }

    /** A gallery app's provider: serves files from the cache dir with their image type. */
    class Gallery : ContentProvider() {
        override fun onCreate() = true
        /**
         * The type comes from the file extension: photo.png gives image/png and cat.gif gives
         * image/gif.
         */
        override fun getType(uri: Uri) = "image/" + uri.lastPathSegment!!.substringAfter('.')
        /**
         * Opens the cache-dir file named by the last path segment; every other operation does
         * nothing.
         */
        override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor = ParcelFileDescriptor.open(
            File(context!!.cacheDir, uri.lastPathSegment!!), ParcelFileDescriptor.MODE_READ_ONLY)
        override fun query(u: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?): Cursor? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun update(u: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
        override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
    }

    private fun galleryUri(name: String, bytes: ByteArray): Uri {
        File(ctx.cacheDir, name).writeBytes(bytes)
        Robolectric.setupContentProvider(Gallery::class.java, "gallery")
        return Uri.parse("content://gallery/$name")
    }

    private suspend fun pair(): Triple<User, User, String> {
        val amy = User("amy").signUp()
        val bob = User("bob").signUp()
        // Returns Amy, Bob and the id of Amy's direct conversation with Bob.
        return Triple(amy, bob, amy.m.openDirect(amy.transport.findByHandle(bob.uid)!!).id)
    }

    @Test
    fun photoFromContentUriIsShrunkSentAndArrivesWithItsSize() = runBlocking {
        val (amy, bob, conv) = pair()
        val png = ByteArrayOutputStream().also {
            // A 3200 × 1600 solid red PNG; prepareImage returns it as WebP at 1600 × 800, half on
            // each side.
            Bitmap.createBitmap(3200, 1600, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }
                .compress(Bitmap.CompressFormat.PNG, 100, it)
        }.toByteArray()
        val uri = galleryUri("photo.png", png)

        val p = ImageUtil.prepareImage(ctx, uri)!!
        assertEquals("image/webp", p.mime)
        assertEquals(1600 to 800, p.width to p.height)
        val sent = amy.m.sendAttachment(conv, Messenger.Outgoing(
            bytes = p.bytes, mime = p.mime, kind = MsgKind.IMAGE, width = p.width, height = p.height))!!

        bob.m.drain()
        val got = bob.db.messages().get(sent.id)!!
        // The received attachment's JSON keeps the prepared width, height and byte size, and the
        // decoded local file has the same pixel dimensions.
        val att = Wire.json.decodeFromString(Wire.Attachment.serializer(), got.attachmentJson!!)
        assertEquals(Triple(1600, 800, p.bytes.size.toLong()), Triple(att.width, att.height, att.size))
        val shown = BitmapFactory.decodeFile(got.localPath)
        assertEquals(1600 to 800, shown.width to shown.height)
    }

    @Test
    fun gifPassesThroughUntouchedAndATooShortRecordingIsDropped() {
        // The path is relative to the test's working directory.
        val gif = File("stubs/gifs/cat-happy.gif").readBytes()
        val p = ImageUtil.prepareImage(ctx, galleryUri("cat.gif", gif))!!
        assertTrue(p.bytes.contentEquals(gif))
        // The GIF's bytes come back unchanged with their own 24 × 16 size.
        assertEquals(Triple("image/gif", 24, 16), Triple(p.mime, p.width, p.height))

        val scope = CoroutineScope(Dispatchers.Default)
        val rec = VoiceRecorder(ctx)
        assertTrue(rec.start(scope))
        // Stopping straight after starting returns null and leaves no voice- file in the cache
        // dir.
        assertNull(rec.stop())
        assertTrue(ctx.cacheDir.listFiles()!!.none { it.name.startsWith("voice-") })
        scope.cancel()
    }

    @Test
    fun voiceNoteIsRecordedSentAndPlayedBack() = runBlocking {
        val (amy, bob, conv) = pair()
        val scope = CoroutineScope(Dispatchers.Default)
        try {
            val rec = VoiceRecorder(ctx)
            assertTrue(rec.start(scope))
            // Records for 800 ms before stopping; the result's waveform has 32 entries.
            Thread.sleep(800)
            val r = rec.stop()!!
            assertEquals(32, r.waveform.size)
            // The shadow recorder writes nothing: these bytes stand in for the microphone's clip.
            r.file.writeBytes(ByteArray(4000) { it.toByte() })
            // cancel() after stop() leaves r.file in place, since its bytes are read next.
            rec.cancel()
            val sent = amy.m.sendAttachment(conv, Messenger.Outgoing(
                bytes = r.file.readBytes(), mime = "audio/mp4", kind = MsgKind.VOICE,
                durationMs = r.durationMs, waveform = r.waveform))!!

            bob.m.drain()
            val path = bob.db.messages().get(sent.id)!!.localPath!!
            // Tells the shadow player that the file at path lasts 2000 ms, so idling the main
            // looper for 3 seconds lets playback finish and clears playingId.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), ShadowMediaPlayer.MediaInfo(2000, 0))
            val player = VoicePlayer()
            // toggle on an idle player starts playback of that message id.
            player.toggle(scope, sent.id, path)
            assertEquals(sent.id, player.playingId)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
            assertNull(player.playingId)
        } finally {
            // The scope is cancelled even if an assertion fails.
            scope.cancel()
        }
    }
}
