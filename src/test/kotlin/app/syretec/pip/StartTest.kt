/*
 * Launches MainActivity twice under Robolectric. The first launch clicks through "Skip" and
 * expects the Google sign-in button. The second launch expects the sign-in button straight away
 * and no "Skip".
 */
package app.syretec.pip

import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {
    /**
     * An empty compose rule attaches to whatever activity the scenario launches, so each test
     * starts MainActivity itself.
     */
    @get:Rule val compose = createEmptyComposeRule()

    @Before fun signedOut() = freshStart()

    @Test fun firstStartShowsIntroThenSignInAndLaterStartsGoToSignIn() {
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.onNodeWithText("Skip").performClick()
            compose.onNodeWithText("Continue with Google", ignoreCase = true).assertExists()
        }
        // freshStart runs once before the test and not between the two launches, so this launch
        // sees the state the first one left.
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.onNodeWithText("Continue with Google", ignoreCase = true).assertExists()
            compose.onNodeWithText("Skip").assertDoesNotExist()
        }
    }
}
