package app.syretec.pip

import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import app.syretec.pip.data.Prefs
import app.syretec.pip.di.Graph
import com.google.firebase.auth.FirebaseAuth
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class HomeTest {
    @get:Rule val compose = createEmptyComposeRule()

    @Before fun signedOut() {
        FirebaseAuth.getInstance().signOut(); Graph.clear()
        Prefs(RuntimeEnvironment.getApplication()).onboarded = true
    }

    private fun waitFor(text: String) = compose.waitUntil(10_000) {
        compose.onAllNodesWithText(text, ignoreCase = true).fetchSemanticsNodes().isNotEmpty()
    }

    @Test fun demoReachesTheChatListWithTheSeededConversations() {
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.onNodeWithText("Look around without an account").performClick()
            waitFor("Maya")
            waitFor("band practice")
        }
    }
}
