package app.syretec.pip.auth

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

    private suspend fun signIn(): String = FirebaseAuth.getInstance()
        .signInWithCredential(GoogleAuthProvider.getCredential(UUID.randomUUID().toString(), null)).await().user!!.uid

    @Test fun claimedHandleIsTakenLoadsAndIsFound() = runBlocking {
        val handle = "ann" + UUID.randomUUID().toString().take(8)
        val ann = signIn()
        assertTrue(auth.isHandleAvailable(handle))
        assertEquals(Profile(ann, handle, "Ann"), auth.claimHandle(handle, "Ann"))
        assertFalse(auth.isHandleAvailable(handle))
        assertEquals(Profile(ann, handle, "Ann"), auth.loadProfile())

        signIn()
        assertEquals("taken", runCatching { auth.claimHandle(handle, "Other") }.exceptionOrNull()?.message)
        assertEquals(null, auth.loadProfile())
        assertEquals(RemoteUser(ann, handle, "Ann"), FirestoreTransport().findByHandle(handle))
    }
}
