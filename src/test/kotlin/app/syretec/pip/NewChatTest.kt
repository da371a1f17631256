/*
 * Exercises the ways to start a chat in MainActivity: searching a handle, following an invite
 * link, and building a group from picked people. Each test signs in a fresh user and creates Peer
 * users that register handles and keys on Firestore. It then drives the compose UI and confirms
 * the result by polling the Room database that Graph opens for this user. until runs a suspending
 * check in runBlocking, so DAO calls can be awaited inside waitUntil.
 */
package app.syretec.pip

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import app.syretec.pip.data.db.ConvType
import app.syretec.pip.di.Graph
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/** New chats and groups, with peers on the Firestore stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h2000dp")
class NewChatTest {
    @get:Rule val compose = createEmptyComposeRule()

    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * Each test starts with no user, no Graph and no cached view-model factory.
     */
    @Before fun fresh() = freshStart()

    private fun waitFor(text: String) = compose.waitUntil(10_000) {
        // Ignores case but needs the whole text, unlike HomeTest's substring match. So
        // waitFor("zoe") needs a node that reads just zoe, not @zoe plus the rest of the handle.
        compose.onAllNodesWithText(text, ignoreCase = true).fetchSemanticsNodes().isNotEmpty()
    }

    /** Waits for app state that no UI node shows; idling runs what was posted to the main thread. */
    private fun until(check: suspend () -> Boolean) = compose.waitUntil(10_000) { compose.waitForIdle(); runBlocking { check() } }

    private lateinit var me: String
    /**
     * Graph.get needs me, so every test assigns me before the first db() call.
     */
    private fun db() = Graph.get(app, me).db

    @Test fun aHandleFoundStartsAChat() {
        me = signedIn("ann")
        val zoe = Peer("zoe")
        ActivityScenario.launch(MainActivity::class.java).use {
            waitFor("Chats")
            compose.onNodeWithContentDescription("New chat").performClick()
            // onNode needs exactly one text field to match, which on this screen is the search
            // box.
            compose.onNode(hasSetTextAction()).performTextInput(zoe.handle)
            waitFor("@${zoe.handle}")
            compose.onNodeWithText("@${zoe.handle}").performClick()
            // The tap only succeeded once a direct conversation with zoe's uid exists in my
            // database.
            until { db().conversations().direct(zoe.uid) != null }
            // The chat is open: the search result is gone.
            compose.waitUntil(10_000) { compose.onAllNodesWithText("@${zoe.handle}").fetchSemanticsNodes().isEmpty() }
            waitFor("zoe")
        }
    }

    @Test fun anInviteLinkOpensItsChat() {
        me = signedIn("ann")
        val bob = Peer("bob")
        // An ACTION_VIEW intent whose path is /i/<handle> is aimed at MainActivity by class name,
        // the way the system hands over a tapped link.
        val link = Intent(Intent.ACTION_VIEW, Uri.parse("https://invite.example/i/${bob.handle}"))
            .setClassName(app, MainActivity::class.java.name)
        ActivityScenario.launch<MainActivity>(link).use {
            until { db().conversations().direct(bob.uid) != null }
            waitFor("bob")
        }
    }

    @Test fun aGroupIsCreatedFromPickedPeopleAndOpens() {
        me = signedIn("ann")
        val people = listOf(Peer("zoe"), Peer("max"))
        ActivityScenario.launch(MainActivity::class.java).use {
            waitFor("Chats")
            compose.onNodeWithContentDescription("New chat").performClick()
            compose.onNodeWithText("New group", ignoreCase = true).performClick()
            // The test treats the first field as the group title and the second as the people
            // search, and fills them in that order.
            val fields = compose.onAllNodes(hasSetTextAction())
            for (h in people.map { it.handle }) {
                // The search is cleared each round, so the second handle is not appended to the
                // first.
                fields[1].performTextClearance()
                fields[1].performTextInput(h)
                waitFor("@$h")
                compose.onNodeWithText("@$h").performClick()
            }
            fields[0].performTextInput("hikers")
            compose.onNodeWithText("Create group", ignoreCase = true).performClick()
            // max is picked last, so a conversation listing him as a member means the group was
            // created with everyone picked.
            until { db().members().convsOf(people[1].uid).isNotEmpty() }
            // The new group's chat is open: the picker is gone.
            compose.waitUntil(10_000) { compose.onAllNodesWithText("Create group", ignoreCase = true).fetchSemanticsNodes().isEmpty() }
            waitFor("hikers")
        }
        // single() also fails if max belongs to more than one conversation, which would mean a
        // duplicate group.
        val group = runBlocking { db().members().convsOf(people[1].uid) }.single()
        assertEquals(ConvType.GROUP, runBlocking { db().conversations().get(group) }!!.type)
        // Membership must be exactly me plus both peers, with nobody missing or extra.
        assertEquals(setOf(me) + people.map { it.uid }, runBlocking { db().members().members(group) }.map { it.uid }.toSet())
    }
}
