/*
 * Exercises AuthManager's Google sign-in, handle claiming and profile loading. signIn signs in
 * directly through FirebaseAuth with a random credential. Handles get a random eight-character
 * suffix so they don't clash with handles claimed in earlier runs. The first test goes from having
 * no device account, through account sign-in and claiming a handle, to reloading that handle after
 * sign-out. The second test checks that a claimed handle becomes unavailable to another user and
 * can be found through FirestoreTransport.
 */
package app.syretec.pip.auth

import android.accounts.Account
import android.accounts.AccountManager
import android.content.Context
import androidx.core.os.bundleOf
import androidx.test.core.app.ApplicationProvider
import app.syretec.pip.model.Profile
import app.syretec.pip.net.FirestoreTransport
import app.syretec.pip.net.RemoteUser
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.GoogleAuthProvider
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.tasks.await
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.UUID

@RunWith(RobolectricTestRunner::class)
class AuthManagerTest {
    private val auth = AuthManager(ApplicationProvider.getApplicationContext())

    /**
     * Signs in with a random ID token and returns the current user's uid. The second test relies
     * on a second call giving a different user from the first.
     */
    private suspend fun signIn(): String = FirebaseAuth.getInstance()
        .signInWithCredential(GoogleAuthProvider.getCredential(UUID.randomUUID().toString(), null)).await().user!!.uid

    @Test fun googleSignInGivesTheAccountsUidAndNameThenAHandle() = runBlocking {
        val ctx = ApplicationProvider.getApplicationContext<Context>()
        assertEquals(AuthManager.SignIn.Failed("No Google account on this device. Add one in system settings."), auth.signInWithGoogle(ctx))
        // The "name" entry in the account's user data is what signInWithGoogle returns as the
        // display name, "Ann" here.
        AccountManager.get(ctx).addAccountExplicitly(Account("ann@example.com", "com.google"), null, bundleOf("name" to "Ann"))
        val ok = auth.signInWithGoogle(ctx) as AuthManager.SignIn.Ok
        assertEquals(AuthManager.SignIn.Ok(FirebaseAuth.getInstance().currentUser!!.uid, "Ann"), ok)
        // A newly signed-in user has no profile until claimHandle stores one.
        assertEquals(null, auth.loadProfile())
        val handle = "ann" + UUID.randomUUID().toString().take(8)
        assertEquals(Profile(ok.uid, handle, "Ann"), auth.claimHandle(handle, "Ann"))
        auth.signOut()
        // Signing in again with the same account after signOut gives back the same uid and name,
        // and the claimed profile loads again.
        assertEquals(ok, auth.signInWithGoogle(ctx))
        assertEquals(Profile(ok.uid, handle, "Ann"), auth.loadProfile())
    }

    @Test fun claimedHandleIsTakenLoadsAndIsFound() = runBlocking {
        val handle = "ann" + UUID.randomUUID().toString().take(8)
        val ann = signIn()
        assertTrue(auth.isHandleAvailable(handle))
        assertEquals(Profile(ann, handle, "Ann"), auth.claimHandle(handle, "Ann"))
        assertFalse(auth.isHandleAvailable(handle))
        assertEquals(Profile(ann, handle, "Ann"), auth.loadProfile())

        signIn()
        // The second user's claim of the same handle fails with the message "taken", and that user
        // still has no profile.
        assertEquals("taken", runCatching { auth.claimHandle(handle, "Other") }.exceptionOrNull()?.message)
        assertEquals(null, auth.loadProfile())
        assertEquals(RemoteUser(ann, handle, "Ann"), FirestoreTransport().findByHandle(handle))
    }
}
