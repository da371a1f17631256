package app.syretec.pip

import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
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

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h2000dp")
class HomeTest {
    @get:Rule val compose = createEmptyComposeRule()

    @Before fun signedOut() {
        freshStart()
        Prefs(RuntimeEnvironment.getApplication()).onboarded = true
    }

    private fun waitFor(text: String) = compose.waitUntil(10_000) {
        compose.onAllNodesWithText(text, ignoreCase = true).fetchSemanticsNodes().isNotEmpty()
    }

    private fun demoHome(): ActivityScenario<MainActivity> =
        ActivityScenario.launch(MainActivity::class.java).also {
            compose.onNodeWithText("Look around without an account").performClick()
            waitFor("Maya")
        }

    private fun conv(id: String) = runBlocking {
        Graph.get(RuntimeEnvironment.getApplication(), "demo").db.conversations().get(id)!!
    }

    @Test fun demoReachesTheChatListWithTheSeededConversations() {
        demoHome().use { waitFor("band practice") }
    }

    @Test fun openingAChatMarksItRead() {
        demoHome().use {
            assertEquals(2, conv("c1").unread)
            compose.onNodeWithText("Maya").performClick()
            compose.waitUntil(10_000) { conv("c1").unread == 0 }
        }
    }

    @Test fun swipingRightPinsAChat() {
        demoHome().use {
            compose.onNodeWithText("Lena").performTouchInput { swipeRight() }
            compose.waitUntil(10_000) { conv("c7").pinned }
        }
    }

    @Test fun swipingLeftArchivesAChatShownUnderArchived() {
        demoHome().use {
            compose.onNodeWithText("Ari").performTouchInput { swipeLeft() }
            waitFor("1 archived")
            compose.onNodeWithText("1 archived").performClick()
            waitFor("Ari")
            assertTrue(conv("c5").archived)
        }
    }
}
