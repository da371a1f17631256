/*
 * Runs the settings, privacy, lock, code, backup and info screens end to end inside MainActivity,
 * with all shared setup in the abstract SettingsScreens base. The order-0 rule wraps the order-1
 * compose rule, so before anything launches it starts a local PushRelay and DriveServer and
 * publishes their URLs as system properties. It then wipes app data, signs in and writes a handle.
 * Inner Peer objects act as other users, each with its own in-memory database and Messenger. The
 * helpers tap, waitFor, until and settings move through the UI, while vm and db reach the running
 * activity's view model and database. Each subclass holds a single scenario.
 */
package app.syretec.pip

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.hardware.biometrics.BiometricManager
import android.os.Looper
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.test.core.app.ActivityScenario
import app.syretec.pip.stubs.DriveServer
import pushrelay.PushRelay
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performTextReplacement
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
import java.time.Duration
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.tasks.await
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.FixMethodOrder
import org.junit.Test
import org.junit.runners.MethodSorters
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
// By name: the avatar test runs first, while the view model's and Graph's application contexts are
// still the same one (Robolectric can hand Graph an earlier test's), and the reinstall test last,
// as its second activity outlives it.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
abstract class SettingsScreens {
    protected val fs get() = FirebaseFirestore.getInstance()
    protected val app get() = RuntimeEnvironment.getApplication()
    /**
     * The random suffix keeps this handle apart from handles that earlier tests left in Firestore.
     */
    protected val handle = "me" + UUID.randomUUID().toString().take(6)
    protected lateinit var myUid: String

    /** Signed in with a claimed handle before MainActivity starts, so it opens on the chat list. */
    @get:Rule(order = 0) val signedIn = object : ExternalResource() {
        private lateinit var relay: PushRelay
        private lateinit var drive: DriveServer
        // Clears both properties and closes both servers, so the next test's before() publishes
        // fresh URLs.
        override fun after() {
            listOf("pip.pushUrl", "pip.driveUrl").forEach { System.clearProperty(it) }
            relay.close(); drive.close()
        }
        // Both servers are up and their URLs set before the wipe, the sign-in and the activity
        // launch.
        override fun before() = runBlocking {
            relay = PushRelay().also { System.setProperty("pip.pushUrl", it.url) }
            drive = DriveServer().also { System.setProperty("pip.driveUrl", it.url) }
            wipe()
            val auth = FirebaseAuth.getInstance()
            // The credential id is built from handle, so RestoreTest can sign the same account in
            // again with the same string.
            auth.signInWithCredential(GoogleAuthProvider.getCredential("google-$handle", null)).await()
            val uid = auth.currentUser!!.uid
            myUid = uid
            fs.collection("handles").document(handle).set(mapOf("uid" to uid)).await()
            fs.collection("users").document(uid).set(mapOf("handle" to handle, "displayName" to "Me")).await()
            Prefs(app).onboarded = true
        }
    }

    /**
     * The app's data gone, as after an uninstall. Robolectric keeps it between tests, and the
     * application context that Graph opens its database with can be an earlier test's.
     */
    protected fun wipe() {
        Graph.clear()
        // distinct() clears each context once when app and its applicationContext are the same
        // object. When they differ, both are wiped.
        listOf(app, app.applicationContext).distinct().forEach { c ->
            c.deleteDatabase("pip.db"); File(c.filesDir, "media").deleteRecursively()
            // commit() writes synchronously, so the cleared "pip" and "dbkey" preferences are on
            // disk before the next step reads them.
            listOf("pip", "dbkey").forEach { c.getSharedPreferences(it, 0).edit().clear().commit() }
        }
    }

    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()

    /** The running MainActivity: the rule's, or the one started after a fresh install. */
    protected var activity: () -> ComponentActivity = { compose.activity }
    /**
     * A new ViewModelProvider on the same activity returns the PipViewModel already in that
     * activity's store, so every access reaches the app's own instance.
     */
    protected val vm get() = ViewModelProvider(activity())[PipViewModel::class.java]

    /** Another user on their own device, talking over the same Firestore stand-in. */
    /** [first] plus a tag, so that chats left by earlier tests (Robolectric keeps them) never match. */
    protected inner class Peer(first: String) {
        val uid = "u" + UUID.randomUUID().toString().replace("-", "").take(12)
        /**
         * Both name and handle reuse the uid's tail: Peer("Ann") gets the name "Ann " plus four
         * uid characters, and the handle "ann" plus six.
         */
        val name = first + " " + uid.takeLast(4)
        val handle = first.lowercase() + uid.takeLast(6)
        /**
         * The peer keeps its own in-memory database, so its state never mixes with the database of
         * the app under test.
         */
        val db: PipDatabase = PipDatabase.inMemory(app)
        val transport = FirestoreTransport()
        val store = RoomSignalStore(db.signal())
        val m = Messenger(me = uid, db = db, store = store, keys = KeyManager(store), sealer = Sealer(store),
            transport = transport, isOpen = { false }).apply {
            // The peer's media goes under a per-uid folder inside the app's media directory, which
            // wipe() deletes.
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

        /** Says hi to me, so the chat shows up in my list. */
        fun sayHi() {
            // My keys are up before Ann writes to me.
            until { keysPublished(myUid) }
            // Runs on Dispatchers.IO to keep network and database work off the main looper that
            // compose drives. The peer finds me by my handle, opens our direct chat and writes the
            // greeting into it.
            runBlocking(Dispatchers.IO) { m.sendText(m.openDirect(transport.findByHandle(this@SettingsScreens.handle)!!).id, "hi from $name") }
            // Pulls the list down (refresh) while waiting, in case a change notice went to an earlier test.
            val vm = vm
            compose.waitUntil(30_000) {
                runBlocking(Dispatchers.IO) { vm.refresh() }
                compose.onAllNodesWithText("hi from $name", substring = true).fetchSemanticsNodes().isNotEmpty()
            }
        }
    }

    /**
     * Fails with a null error if the view model has no graph.
     */
    protected val db get() = vm.graph!!.db

    /** Opens the chat titled [title] from the list, then its info page. */
    protected fun info(title: String) {
        tap(title)
        compose.onNodeWithContentDescription("Info").performClick()
        // Idles so the info page has composed before the caller queries it.
        compose.waitForIdle()
    }

    /** Waits for app state that no UI node shows; idling runs what was posted to the main thread. */
    protected fun until(check: () -> Boolean) = compose.waitUntil(30_000) { compose.waitForIdle(); check() }

    protected fun waitFor(text: String) = compose.waitUntil(30_000) {
        compose.onAllNodesWithText(text, substring = true, ignoreCase = true).fetchSemanticsNodes().isNotEmpty()
    }

    protected fun tap(text: String) {
        val node = compose.onNodeWithText(text, ignoreCase = true)
        // Scrolling is tried and its failure ignored, because a node outside any scrolling
        // container cannot be scrolled to but can still be clicked.
        runCatching { node.performScrollTo() }
        node.performClick()
        compose.waitForIdle()
    }

    protected fun back() { compose.onNodeWithContentDescription("Back").performClick(); compose.waitForIdle() }

    protected fun settings() {
        // Waits for the home stage with no lock. On timeout the error reports the stage and lock
        // flag that blocked it.
        runCatching { until { vm.stage == Stage.HOME && !vm.locked } }
            .onFailure { throw AssertionError("stage ${vm.stage}, locked ${vm.locked}", it) }
        compose.onNodeWithContentDescription("Settings").performClick()
        // Sign out is the last item on the settings page, so seeing it means the page has
        // composed.
        waitFor("Sign out")
    }

}

/** Each class below runs in its own JVM (surefire reuseForks=false): these screens keep app state in statics. */
class SettingsTest : SettingsScreens() {
    @Test fun signOutReturnsToSignIn() {
        settings()
        tap("Sign out")
        // The sign-in screen is back once its Google button text shows.
        waitFor("Continue with Google")
    }

    @Test fun lockComesBackAfterTheDelayAndUnlocks() {
        // The biometric manager is made to report that it can authenticate, which the lock and its
        // unlock prompt rely on in this test.
        Shadow.extract<ShadowBiometricManager>(app.getSystemService(BiometricManager::class.java)).setCanAuthenticate(true)
        settings()
        tap("Privacy"); tap("App lock"); tap("Right away")
        // Dropping to CREATED and back to RESUMED after a short sleep acts as leaving the app and
        // returning, which with Right away brings up the lock.
        compose.activityRule.scenario.moveToState(Lifecycle.State.CREATED)
        Thread.sleep(20)
        compose.activityRule.scenario.moveToState(Lifecycle.State.RESUMED)
        waitFor("Pip is locked")
        tap("Unlock")
        // Idling the main looper lets the biometric prompt start before the shadow completes the
        // session.
        shadowOf(Looper.getMainLooper()).idle()
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        until { !vm.locked }
        compose.onNodeWithContentDescription("Settings").assertExists()
        vm.chooseAppLock(false) // the settings outlive the test under Robolectric
    }

    @Test fun supporterSaysUnavailableAndStaysUnpaid() {
        settings()
        tap("Support the dev")
        // With billing unavailable, the tip must not make the user a supporter, neither on screen
        // nor in Prefs.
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
        // Two backs leave My code and then settings, returning to the chat list where the Scan
        // code button is.
        back(); back()
        compose.onNodeWithContentDescription("Scan code").performClick()
        compose.waitForIdle()
        // The scan button starts an activity for a result, and the shadow hands back the intent it
        // started.
        val camera = shadowOf(compose.activity).nextStartedActivityForResult
        // A 400-pixel QR code of Ann's invite link is returned as the camera's data extra. The app
        // has to read her handle from it to open her chat.
        val picture = qrBitmap(inviteLink(ann.handle), 400, Color.BLACK, Color.WHITE)
        shadowOf(compose.activity).receiveResult(camera.intent, Activity.RESULT_OK, Intent().putExtra("data", picture))
        waitFor(ann.name)
        // No Settings button means the screen moved from the list into Ann's chat.
        compose.onNodeWithContentDescription("Settings").assertDoesNotExist()
    }

}

class LookSettingsTest : SettingsScreens() {
    @Test fun aPaidLookNeedsTheSupporterAndDarkModeAndNotificationPrivacyAreApplied() {
        settings()
        val prefs = Prefs(app)
        tap("Inkwell")
        // Without supporter, tapping the paid Inkwell look leaves both the live look and the saved
        // look on PIP.
        assertEquals(LookId.PIP to LookId.PIP, vm.look.id to prefs.look)
        prefs.supporter = true
        // With supporter now set in Prefs, the same tap switches the look.
        tap("Inkwell")
        assertEquals(LookId.INKWELL, vm.look.id)
        // Each choice is checked twice: in the live view model and in Prefs, so it persists.
        tap("Dark"); tap("Hide all")
        assertEquals(DarkMode.DARK, vm.darkMode)
        assertEquals(LookId.INKWELL, prefs.look)
        assertEquals(DarkMode.DARK, prefs.darkMode)
        assertEquals(NotifPrivacy.HIDDEN, prefs.notifPrivacy)
    }
}

class DeleteAccountTest : SettingsScreens() {
    @Test fun deleteAccountReturnsToSignInAndFreesTheHandle() {
        settings()
        tap("Privacy"); tap("Delete account")
        waitFor("Continue with Google")
        // The handle document is deleted, so another account can claim the handle.
        assertFalse(runBlocking { fs.collection("handles").document(handle).get().await().exists() })
    }
}

class BlockScreenshotsTest : SettingsScreens() {
    @Test fun blockScreenshotsSetsFlagSecure() {
        settings()
        tap("Privacy")
        // Reads FLAG_SECURE from the window attributes afresh on each call. Infix and binds
        // tighter than !=.
        val secure = { compose.activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE != 0 }
        compose.waitUntil(5_000) { secure() } // on by default
        // Toggled twice, to show the switch clears the flag and then sets it again.
        tap("Block screenshots")
        compose.waitUntil(5_000) { !secure() }
        tap("Block screenshots")
        compose.waitUntil(5_000) { secure() }
    }
}

class ContactInfoTest : SettingsScreens() {
    @Test fun verifyBySafetyNumberBlockAndHideThenFindItBehindTheUnlock() {
        Shadow.extract<ShadowBiometricManager>(app.getSystemService(BiometricManager::class.java)).setCanAuthenticate(true)
        val ann = Peer("Ann")
        ann.sayHi()
        info(ann.name)
        // Waits until the info page no longer says "No session yet", so Verified acts on a session
        // that exists.
        compose.waitUntil(30_000) { compose.onAllNodesWithText("No session yet", substring = true).fetchSemanticsNodes().isEmpty() }
        tap("Verified"); tap("Block"); tap("Hide")
        val db = db
        runCatching { compose.waitUntil(30_000) {
            // All three flags are checked in one poll: verified and blocked on Ann's contact, and
            // hidden on our direct conversation. On timeout the error dumps the contact and
            // conversation lists.
            runBlocking(Dispatchers.IO) { db.contacts().get(ann.uid)?.let { it.verified && it.blocked } == true && db.conversations().direct(ann.uid)?.hidden == true }
        } }.onFailure { throw AssertionError(runBlocking(Dispatchers.IO) { "${ann.uid} ${db.contacts().observeAll().first()} ${db.conversations().observeHidden().first()} ${db.conversations().observeAll().first()}" }, it) }
        back(); back()
        // The hidden chats open from a list entry, behind the biometric prompt that the shadow
        // then completes.
        compose.onNodeWithText("hidden chat", substring = true).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        waitFor("Hidden chats")
        // Ann's chat, now hidden, is listed behind the unlock.
        compose.onNodeWithText(ann.name).assertExists()
    }
}

class GroupInfoTest : SettingsScreens() {
    @Test fun groupInfoRenamesAddsRemovesAndLeaves() {
        val ann = Peer("Ann"); val bob = Peer("Bob")
        ann.sayHi()
        // The view model is read once, so the group calls and the picker reset go to the same
        // instance.
        val vm = vm
        val band = "Band $handle"; val crew = "Crew $handle"
        // The group is built through the view model rather than the UI: set the title, pick Ann by
        // looking up her handle, create the group, then reset the picker.
        vm.groupTitle = band
        vm.pick(runBlocking(Dispatchers.IO) { vm.lookupHandle(ann.handle)!! })
        runBlocking(Dispatchers.IO) { vm.createGroup() }
        vm.resetPicker()
        waitFor(band)
        info(band)
        // The info page has a single text field, the group title, which the test replaces with the
        // new name.
        compose.onNode(hasSetTextAction()).performTextReplacement(crew)
        tap("Rename")
        waitFor(crew)
        tap("Add people")
        // onLast takes the search field that Add people opened, the last text field on screen.
        compose.onAllNodes(hasSetTextAction()).onLast().performTextReplacement(bob.handle)
        waitFor("@${bob.handle}")
        tap("@${bob.handle}")
        waitFor("1 picked")
        tap("Add 1")
        // Ann and Bob, each with Remove.
        val removes = { compose.onAllNodesWithText("Remove").fetchSemanticsNodes().size }
        // The member list updates only after the add goes through, so the count of Remove buttons
        // is polled.
        compose.waitUntil(30_000) { removes() == 2 }
        compose.onAllNodesWithText("Remove")[0].performClick()
        // Removing the first member leaves one Remove button.
        compose.waitUntil(30_000) { removes() == 1 }
        tap("Leave group")
        // After leaving, my own row reads "You · left" and Add people is no longer offered.
        waitFor("You · left")
        compose.onNodeWithText("Add people").assertDoesNotExist()
    }
}

class RestoreTest : SettingsScreens() {
    @Test fun wipedPhoneRestoresTheBackupWithTheTwelveWords() {
        val ann = Peer("Ann")
        ann.sayHi()
        // driveReady gets a string built from handle, and the same string is passed again after
        // the reinstall.
        vm.driveReady("drive-$handle") // what the Drive consent launcher hands over
        settings(); tap("Backup")
        // Polls until the backup screen has made the phrase. words keeps it for typing in after
        // the wipe.
        until { vm.backup.phrase != null }
        val words = vm.backup.phrase!!
        tap("I wrote it down"); tap("Back up now")
        waitFor("Backed up")

        // A fresh install: the app's data is gone, and the same Google account signs in again.
        compose.activityRule.scenario.moveToState(Lifecycle.State.DESTROYED)
        // wipe() and onboarded repeat the rule's setup, without writing a new handle.
        wipe()
        Prefs(app).onboarded = true
        FirebaseAuth.getInstance().signOut()
        // Signs in with the same credential string the rule used before the wipe.
        runBlocking { FirebaseAuth.getInstance().signInWithCredential(GoogleAuthProvider.getCredential("google-$handle", null)).await() }
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            scenario.onActivity { a -> activity = { a } }
            // activity now points at the new activity, so vm reads its view model rather than the
            // destroyed one's.
            until { vm.stage == Stage.HOME }
            // Before the restore Ann's greeting is absent, which shows the wipe took.
            compose.onNodeWithText("hi from ${ann.name}").assertDoesNotExist()
            vm.driveReady("drive-$handle")
            settings(); tap("Backup"); tap("Restore from Drive")
            waitFor("Found a backup")
            // Typing twelve words outlasts the five seconds that the chat list's flows outlive the list.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7))
            // Each text field gets the word at its own index, so field i receives words[i] and the
            // number of fields sets how many words are typed.
            compose.onAllNodes(hasSetTextAction()).fetchSemanticsNodes().indices.forEach { i ->
                compose.onAllNodes(hasSetTextAction())[i].performTextReplacement(words[i])
            }
            // More than one node reads Restore, and the last one is taken as the button that
            // starts the restore.
            compose.onAllNodesWithText("Restore", ignoreCase = true).onLast().performClick()
            // Ann's greeting is back once the backup has been restored into the new install.
            waitFor("hi from ${ann.name}")
        }
    }
}

class AvatarTest : SettingsScreens() {
    @Test fun avatarEmojiReachesThePeer() {
        val ann = Peer("Ann")
        ann.sayHi()
        settings()
        tap("🐦")
        // Each poll drains Ann's incoming messages, then reads the avatar emoji her contacts store
        // for my uid, until it equals the tapped emoji. On timeout the error dumps her contacts.
        runCatching { compose.waitUntil(30_000) { runBlocking(Dispatchers.IO) { ann.m.drain(); ann.db.contacts().get(myUid)?.avatarEmoji } == "🐦" } }
            .onFailure { throw AssertionError("Ann's contacts: " + runBlocking(Dispatchers.IO) { ann.db.contacts().observeAll().first() }, it) }
    }
}
