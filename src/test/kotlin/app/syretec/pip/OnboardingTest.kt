/*
 * Walks a new account through onboarding in MainActivity and checks what the chosen look leaves
 * behind. The user signs in before launch, so the first screen is the handle step. The test then
 * claims a random handle, picks the paid Inkwell look with supporter set, and finishes on the chat
 * list. Afterwards it checks that the IconInkwell and IconPip components swapped their enabled
 * states, that the splash theme follows the saved look, and that a second launch goes straight to
 * Chats.
 */
package app.syretec.pip

import android.content.ComponentName
import android.content.pm.PackageManager.COMPONENT_ENABLED_STATE_DISABLED
import android.content.pm.PackageManager.COMPONENT_ENABLED_STATE_ENABLED
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import app.syretec.pip.data.Prefs
import app.syretec.pip.ui.theme.LookIcons
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.GoogleAuthProvider
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.tasks.await
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import java.util.UUID

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h2000dp")
class OnboardingTest {
    @get:Rule val compose = createEmptyComposeRule()

    @Before fun fresh() = freshStart()

    private fun waitFor(text: String) = compose.waitUntil(10_000) {
        compose.onAllNodesWithText(text, ignoreCase = true).fetchSemanticsNodes().isNotEmpty()
    }

    /**
     * Reads the enabled state of the component app.syretec.pip.<name> in this package, for example
     * IconInkwell.
     */
    private fun alias(name: String) = RuntimeEnvironment.getApplication().packageManager
        .getComponentEnabledSetting(ComponentName("app.syretec.pip", "app.syretec.pip.$name"))

    @Test fun aNewAccountClaimsAHandlePicksALookAndLaterStartsGoHome() {
        // Signed in through the Firebase Auth stand-in, as the Google step leaves it.
        runBlocking {
            FirebaseAuth.getInstance().signInWithCredential(GoogleAuthProvider.getCredential(UUID.randomUUID().toString(), null)).await()
        }
        Prefs(RuntimeEnvironment.getApplication()).supporter = true // Inkwell is a paid look
        ActivityScenario.launch(MainActivity::class.java).use {
            // Eight random characters keep the handle clear of handles claimed in earlier runs.
            compose.onNode(hasSetTextAction()).performTextInput("ann" + UUID.randomUUID().toString().take(8))
            // "Available." appears only after the typed handle has been checked, so the claim
            // button is not tapped too early.
            waitFor("Available.")
            compose.onNodeWithText("That's me", ignoreCase = true).performClick()
            waitFor("Looks good")
            compose.onNodeWithText("Inkwell").performClick()
            // Inkwell writes titles as they are, so the screen has repainted in the new look.
            compose.onNodeWithText("Pick your look").assertExists()
            compose.onNodeWithText("Looks good", ignoreCase = true).performClick()
            waitFor("Chats")
        }
        // The component switch can land after the scenario closes, so it is polled rather than
        // asserted once.
        compose.waitUntil(10_000) { alias("IconInkwell") == COMPONENT_ENABLED_STATE_ENABLED }
        // Once Inkwell's component is enabled, the default IconPip component must be disabled.
        assertEquals(COMPONENT_ENABLED_STATE_DISABLED, alias("IconPip"))
        // The next start's splash follows the saved look, and it goes straight home.
        assertEquals(R.style.Theme_Pip_Splash_Inkwell, LookIcons.splashTheme(Prefs(RuntimeEnvironment.getApplication()).look))
        ActivityScenario.launch(MainActivity::class.java).use { waitFor("Chats") }
    }
}
