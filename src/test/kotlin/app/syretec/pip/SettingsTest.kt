package app.syretec.pip

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.hardware.biometrics.BiometricManager
import android.os.Looper
import android.view.WindowManager
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModelProvider
import app.syretec.pip.crypto.KeyManager
import app.syretec.pip.crypto.RoomSignalStore
import app.syretec.pip.crypto.Sealer
import app.syretec.pip.data.Prefs
import app.syretec.pip.data.db.PipDatabase
import app.syretec.pip.di.Graph
import app.syretec.pip.engine.Messenger
import app.syretec.pip.net.FirestoreTransport
import app.syretec.pip.notif.NotifPrivacy
import app.syretec.pip.ui.screens.DarkMode
import app.syretec.pip.ui.screens.inviteLink
import app.syretec.pip.ui.screens.qrBitmap
import app.syretec.pip.ui.theme.LookId
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.GoogleAuthProvider
import com.google.firebase.firestore.FirebaseFirestore
import java.io.File
import java.util.UUID
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.tasks.await
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager
import org.robolectric.shadows.ShadowBiometricPrompt

/** The settings, privacy, lock, code, backup and info screens, driven in the running app by a signed-in user. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h1400dp")
class SettingsTest {
    private val fs get() = FirebaseFirestore.getInstance()
    private val app get() = RuntimeEnvironment.getApplication()
    private val handle = "me" + UUID.randomUUID().toString().take(6)

    /** Signed in with a claimed handle before MainActivity starts, so it opens on the chat list. */
    @get:Rule(order = 0) val signedIn = object : ExternalResource() {
        override fun before() = runBlocking {
            Graph.clear()
            app.getSharedPreferences("pip", 0).edit().clear().commit()
            val auth = FirebaseAuth.getInstance()
            auth.signInWithCredential(GoogleAuthProvider.getCredential("google-$handle", null)).await()
            val uid = auth.currentUser!!.uid
            fs.collection("handles").document(handle).set(mapOf("uid" to uid)).await()
            fs.collection("users").document(uid).set(mapOf("handle" to handle, "displayName" to "Me")).await()
            Prefs(app).onboarded = true
        }
    }

    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()

    private val vm get() = ViewModelProvider(compose.activity)[PipViewModel::class.java]

    /** Another user on their own device, talking over the same Firestore stand-in. */
    private inner class Peer(val name: String) {
        val uid = "u" + UUID.randomUUID().toString().take(12)
        val handle = name.lowercase() + uid.takeLast(6)
        val db: PipDatabase = PipDatabase.inMemory(app)
        val transport = FirestoreTransport()
        val store = RoomSignalStore(db.signal())
        val m = Messenger(me = uid, db = db, store = store, keys = KeyManager(store), sealer = Sealer(store),
            transport = transport, isOpen = { false }).apply {
            mediaDir = File(app.filesDir, "media/$uid")
            myHandleName = { handle to name }
        }

        init {
            runBlocking {
                fs.collection("handles").document(handle).set(mapOf("uid" to uid)).await()
                fs.collection("users").document(uid).set(mapOf("handle" to handle, "displayName" to name)).await()
                m.registerKeys()
            }
        }
    }

    private fun waitFor(text: String) = compose.waitUntil(15_000) {
        compose.onAllNodesWithText(text, substring = true, ignoreCase = true).fetchSemanticsNodes().isNotEmpty()
    }

    private fun tap(text: String) {
        val node = compose.onNodeWithText(text, ignoreCase = true)
        runCatching { node.performScrollTo() }
        node.performClick()
        compose.waitForIdle()
    }

    private fun back() { compose.onNodeWithContentDescription("Back").performClick(); compose.waitForIdle() }

    private fun settings() {
        runCatching { compose.waitUntil(15_000) { vm.stage == Stage.HOME && !vm.locked } }
            .onFailure { throw AssertionError("stage ${vm.stage}, locked ${vm.locked}", it) }
        compose.onNodeWithContentDescription("Settings").performClick()
        waitFor("Sign out")
    }

    @Test fun lookDarkModeAndNotificationPrivacyAreApplied() {
        settings()
        tap("Inkwell")
        assertEquals(LookId.INKWELL, vm.look.id)
        tap("Dark"); tap("Hide all")
        assertEquals(DarkMode.DARK, vm.darkMode)
        val prefs = Prefs(app)
        assertEquals(LookId.INKWELL, prefs.look)
        assertEquals(DarkMode.DARK, prefs.darkMode)
        assertEquals(NotifPrivacy.HIDDEN, prefs.notifPrivacy)
    }

    @Test fun signOutReturnsToSignIn() {
        settings()
        tap("Sign out")
        waitFor("Continue with Google")
    }

    @Test fun deleteAccountReturnsToSignInAndFreesTheHandle() {
        settings()
        tap("Privacy"); tap("Delete account")
        waitFor("Continue with Google")
        assertFalse(runBlocking { fs.collection("handles").document(handle).get().await().exists() })
    }

    @Test fun blockScreenshotsSetsFlagSecure() {
        settings()
        tap("Privacy"); tap("Block screenshots")
        compose.waitForIdle()
        val secure = { compose.activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE != 0 }
        assertTrue(secure())
        tap("Block screenshots")
        compose.waitForIdle()
        assertFalse(secure())
    }

    @Test fun appLockComesBackAfterTheDelayAndUnlocks() {
        Shadow.extract<ShadowBiometricManager>(app.getSystemService(BiometricManager::class.java)).setCanAuthenticate(true)
        settings()
        tap("Privacy"); tap("App lock"); tap("Right away")
        compose.activityRule.scenario.moveToState(Lifecycle.State.CREATED)
        Thread.sleep(20)
        compose.activityRule.scenario.moveToState(Lifecycle.State.RESUMED)
        waitFor("Pip is locked")
        tap("Unlock")
        shadowOf(Looper.getMainLooper()).idle()
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        compose.waitUntil(15_000) { !vm.locked }
        compose.onNodeWithContentDescription("Settings").assertExists()
    }

    @Test fun supporterSaysUnavailableAndStaysUnpaid() {
        settings()
        tap("Support the dev")
        waitFor("Play Billing unavailable")
        tap("Tip")
        compose.onNodeWithText("You're a Supporter. Thank you!").assertDoesNotExist()
        assertFalse(Prefs(app).supporter)
    }

    @Test fun myCodeShowsTheInviteAndScanningACodeOpensThatChat() {
        val ann = Peer("Ann")
        settings()
        tap("My code")
        compose.onNodeWithContentDescription("QR code for @$handle").assertExists()
        compose.onNodeWithText(inviteLink(handle)).assertExists()
        back(); back()
        compose.onNodeWithContentDescription("Scan code").performClick()
        compose.waitForIdle()
        val camera = shadowOf(compose.activity).nextStartedActivityForResult
        val picture = qrBitmap(inviteLink(ann.handle), 400, Color.BLACK, Color.WHITE)
        shadowOf(compose.activity).receiveResult(camera.intent, Activity.RESULT_OK, Intent().putExtra("data", picture))
        waitFor("Ann")
        compose.onNodeWithContentDescription("Settings").assertDoesNotExist()
    }
}
