/*
 * Drives MainActivity under Robolectric for a signed-in, onboarded user and checks the chat list
 * against chats started by Peer users on Firestore. Each test resets process state with
 * freshStart, signs in, and then calls home, which launches the activity. home waits until my keys
 * are published, then has every peer send every text and waits until each text is on screen. UI
 * steps wait on visible text, while assertions about unread, pinned and archived read the
 * conversation row straight from the database that Graph opens for me.
 */
package app.syretec.pip

import android.content.Intent
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeLeft
import androidx.compose.ui.test.swipeRight
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import androidx.test.core.app.ActivityScenario
import app.syretec.pip.data.Prefs
import app.syretec.pip.di.Graph
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/** The chat list of a signed-in user, with chats that peers on the Firestore stand-in start. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h2000dp")
class HomeTest {
    @get:Rule val compose = createEmptyComposeRule()
    private lateinit var me: String

    @Before fun signedIn() {
        freshStart()
        // Onboarding is marked done before the activity exists, so a launch does not stop at the
        // intro.
        Prefs(RuntimeEnvironment.getApplication()).onboarded = true
        me = signedIn("me")
    }

    /**
     * Matches by substring and ignores case, so waitFor("maya") finds a peer whose handle is maya
     * plus six uid characters.
     */
    private fun waitFor(text: String) = compose.waitUntil(20_000) {
        compose.onAllNodesWithText(text, ignoreCase = true, substring = true).fetchSemanticsNodes().isNotEmpty()
    }

    /** Waits for app state that no UI node shows; idling runs what was posted to the main thread. */
    private fun until(check: () -> Boolean) = compose.waitUntil(20_000) { compose.waitForIdle(); check() }

    /** The app started, its keys published, and each of [peers] has said [texts] to me. */
    private fun home(peers: List<Peer>, vararg texts: String): ActivityScenario<MainActivity> =
        ActivityScenario.launch(MainActivity::class.java).also {
            // Peers may only write after my keys are up, because Peer.says opens a direct chat
            // that needs them.
            until { keysPublished(me) }
            // Each text must appear before the next is sent. With two texts from one peer, that
            // leaves two unread messages in one chat.
            for (p in peers) for (t in texts) { p.says(me, t); waitFor(t) }
        }

    private fun conv(peer: Peer) = runBlocking {
        // !! fails the test at once if no direct chat with that peer exists in my database.
        Graph.get(RuntimeEnvironment.getApplication(), me).db.conversations().direct(peer.uid)!!
    }

    @Test fun theChatListShowsTheChatsThatPeersStarted() {
        home(listOf(Peer("maya"), Peer("lena")), "band practice").use { waitFor("maya"); waitFor("lena") }
    }

    @Test fun openingAChatMarksItRead() {
        val maya = Peer("maya")
        home(listOf(maya), "band practice", "at eight").use {
            // Two texts were sent before the chat was opened, so the count is 2 until the tap.
            assertEquals(2, conv(maya).unread)
            compose.onNodeWithText("maya").performClick()
            until { conv(maya).unread == 0 }
        }
    }

    @Test fun aNotificationsConversationOpensAtStart() {
        val ari = Peer("ari")
        // The first scenario is closed so that the next launch starts from the intent that carries
        // the conv extra.
        home(listOf(ari), "see you").close()
        val intent = Intent(RuntimeEnvironment.getApplication(), MainActivity::class.java).putExtra("conv", conv(ari).id)
        ActivityScenario.launch<MainActivity>(intent).use {
            until { conv(ari).unread == 0 }
            // With no New chat button on screen, the launch skipped the list and opened the
            // conversation.
            compose.onNodeWithContentDescription("New chat").assertDoesNotExist()
        }
    }

    @Test fun swipingRightPinsAChatAndAgainUnpinsIt() {
        val lena = Peer("lena")
        home(listOf(lena), "hello").use {
            // The same right swipe toggles pinning: the first sets pinned, and the second clears
            // it.
            compose.onNodeWithText("lena").performTouchInput { swipeRight() }
            until { conv(lena).pinned }
            compose.onNodeWithText("lena").performTouchInput { swipeRight() }
            until { !conv(lena).pinned }
        }
    }

    @Test fun swipingLeftArchivesTheOnlyChatShownUnderArchived() {
        val ari = Peer("ari")
        home(listOf(ari), "hello").use {
            compose.onNodeWithText("ari").performTouchInput { swipeLeft() }
            // The archived chat leaves the main list, and the list offers an archived entry with a
            // count of one.
            waitFor("1 archived")
            compose.onNodeWithText("1 archived").performClick()
            waitFor("ari")
            assertTrue(conv(ari).archived)
        }
    }
}
