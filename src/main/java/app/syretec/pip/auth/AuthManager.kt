/*
 * Signs a user in with a Google ID token from Credential Manager, exchanges it for a Firebase Auth
 * session, and keeps handles and profiles in Firestore. loadProfile and claimHandle both read
 * auth.currentUser, so they depend on a prior successful signInWithGoogle. A handle is reserved by
 * a "handles" document keyed by the handle itself, written in one transaction with the user's
 * "users" document keyed by uid. loadProfile returns null until claimHandle has stored a handle,
 * which separates new accounts from returning ones.
 */
package app.syretec.pip.auth

import android.content.Context
import androidx.credentials.CredentialManager
import androidx.credentials.CustomCredential
import androidx.credentials.GetCredentialRequest
import androidx.credentials.exceptions.GetCredentialCancellationException
import androidx.credentials.exceptions.NoCredentialException
import app.syretec.pip.model.Profile
import com.google.android.libraries.identity.googleid.GetGoogleIdOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.GoogleAuthProvider
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import kotlinx.coroutines.tasks.await

/**
 * Identity: Google sign-in (Credential Manager) exchanged for a Firebase Auth
 * session; handles and profiles are kept in Firestore.
 */
class AuthManager(private val context: Context) {

    /**
     * Lazy, so the Firebase instances are fetched only on first use.
     */
    private val auth by lazy { FirebaseAuth.getInstance() }
    private val db by lazy { FirebaseFirestore.getInstance() }

    val configured: Boolean get() = true

    /**
     * Since configured is always true, this is simply the signed-in user's uid, or null when
     * nobody is signed in.
     */
    val uid: String? get() = if (configured) auth.currentUser?.uid else null

    /**
     * Cancelled is returned only when the user dismisses the picker, kept apart from Failed.
     */
    sealed class SignIn {
        data class Ok(val uid: String, val name: String) : SignIn()
        object Cancelled : SignIn()
        data class Failed(val message: String) : SignIn()
    }

    /** The Web-client id Firebase generated; the app never hardcodes it. */
    private fun webClientId(): String {
        // getIdentifier returns 0 when no string resource with this name exists.
        val id = context.resources.getIdentifier(
            "default_web_client_id", "string", context.packageName
        )
        // The IllegalArgumentException thrown here is caught by signInWithGoogle's generic catch
        // and comes back as Failed carrying this message.
        require(id != 0) {
            "google-services.json has no OAuth web client. " +
                "Enable Google sign-in in the Firebase console."
        }
        return context.getString(id)
    }

    /**
     * Always an explicit ceremony: never "pick up where you left off".
     */
    suspend fun signInWithGoogle(activityContext: Context): SignIn {
        return try {
            // Every Google account on the device is offered, not only previously authorized ones,
            // and auto-select is off so the picker is always shown.
            val option = GetGoogleIdOption.Builder()
                .setFilterByAuthorizedAccounts(false)
                .setServerClientId(webClientId())
                .setAutoSelectEnabled(false)
                .build()
            val request = GetCredentialRequest.Builder()
                .addCredentialOption(option)
                .build()
            // The suspending call needs the activity context to show its UI, while the manager
            // itself is created from the stored context.
            val result = CredentialManager.create(context)
                .getCredential(activityContext, request)
            val cred = result.credential
            if (cred is CustomCredential &&
                cred.type == GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL
            ) {
                val google = GoogleIdTokenCredential.createFrom(cred.data)
                // Only the ID token is exchanged, so the access token is null.
                val fb = auth.signInWithCredential(
                    GoogleAuthProvider.getCredential(google.idToken, null)
                ).await()
                // Returning here leaves the whole function, bypassing the catch blocks.
                val user = fb.user ?: return SignIn.Failed("No Firebase user")
                // The display name falls back from Google, to Firebase, to an empty string.
                SignIn.Ok(user.uid, google.displayName ?: user.displayName ?: "")
            } else {
                SignIn.Failed("Unexpected credential type")
            }
        } catch (e: GetCredentialCancellationException) {
            SignIn.Cancelled
        } catch (e: NoCredentialException) {
            SignIn.Failed("No Google account on this device. Add one in system settings.")
        } catch (e: Exception) {
            SignIn.Failed(e.message ?: e.javaClass.simpleName)
        }
    }

    /** Rebuild the profile for an existing account, or null when nobody is
     *  signed in or the user document carries no handle yet. */
    suspend fun loadProfile(): Profile? {
        val u = auth.currentUser ?: return null
        val snap = db.collection("users").document(u.uid).get().await()
        val handle = snap.getString("handle") ?: return null
        return Profile(
            uid = u.uid,
            handle = handle,
            displayName = snap.getString("displayName") ?: u.displayName ?: handle,
            supporter = snap.getBoolean("supporter") ?: false,
        )
    }

    /** True when no document exists yet for the handle. */
    suspend fun isHandleAvailable(handle: String): Boolean =
        !db.collection("handles").document(handle).get().await().exists()

    /**
     * Claim the handle and write the profile.
     * The transaction fails with "taken" if the handle already exists.
     */
    suspend fun claimHandle(handle: String, displayName: String): Profile {
        val u = auth.currentUser ?: error("Not signed in")
        val handleDoc = db.collection("handles").document(handle)
        val userDoc = db.collection("users").document(u.uid)
        // The handle is read before any write, and an existing one throws "taken". That exception
        // fails the task, and await rethrows it to the caller.
        db.runTransaction { tx ->
            if (tx.get(handleDoc).exists()) error("taken")
            tx.set(handleDoc, mapOf("uid" to u.uid))
            // set replaces any existing user document, so supporter is reset to false.
            tx.set(
                userDoc,
                mapOf(
                    "handle" to handle,
                    "displayName" to displayName,
                    "createdAt" to FieldValue.serverTimestamp(),
                    "findable" to true,
                    "supporter" to false,
                ),
            )
        }.await()
        // Built from the arguments without rereading the user document.
        return Profile(uid = u.uid, handle = handle, displayName = displayName)
    }

    fun signOut() {
        if (configured) auth.signOut()
    }
}
