package app.syretec.pip

import androidx.lifecycle.ViewModelProvider
import app.syretec.pip.auth.AuthManager
import app.syretec.pip.crypto.KeyManager
import app.syretec.pip.crypto.RoomSignalStore
import app.syretec.pip.crypto.Sealer
import app.syretec.pip.data.db.PipDatabase
import app.syretec.pip.engine.Messenger
import app.syretec.pip.net.FirestoreTransport
import app.syretec.pip.net.RemoteUser
import com.google.firebase.auth.GoogleAuthProvider
import com.google.firebase.firestore.FirebaseFirestore
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.tasks.await
import org.robolectric.RuntimeEnvironment
import java.util.UUID
import app.syretec.pip.di.Graph
import com.google.firebase.auth.FirebaseAuth

/**
 * A start as on a fresh install: nobody signed in, no Graph, and no view-model factory left over
 * from an earlier test's Application (lifecycle caches the first one in a static field, and
 * Robolectric keeps statics between tests).
 */
fun freshStart() {
    FirebaseAuth.getInstance().signOut()
    Graph.clear()
    ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
        .apply { isAccessible = true }.set(null, null)
}

/** Someone else on the Firestore stand-in with a handle and published keys, built as the engine tests build a user. */
class Peer(name: String) {
    val uid = "u" + UUID.randomUUID().toString().replace("-", "").take(12)
    val handle = name + uid.takeLast(6)
    private val db = PipDatabase.inMemory(RuntimeEnvironment.getApplication())
    private val store = RoomSignalStore(db.signal())
    private val m = Messenger(me = uid, db = db, store = store,
        keys = KeyManager(store), sealer = Sealer(store), transport = FirestoreTransport(), isOpen = { false })

    init {
        runBlocking {
            FirebaseFirestore.getInstance().collection("handles").document(handle).set(mapOf("uid" to uid)).await()
            FirebaseFirestore.getInstance().collection("users").document(uid).set(mapOf("handle" to handle, "displayName" to name)).await()
            m.registerKeys()
        }
    }

    /** Says [text] to the user [to] in their direct chat, once [to] has published keys; returns the chat's id. */
    fun says(to: String, text: String): String = runBlocking {
        m.openDirect(RemoteUser(to, "", "")).id.also { m.sendText(it, text) }
    }
}

/** Whether [uid] has published its keys on the Firestore stand-in, as the app does once home. */
fun keysPublished(uid: String): Boolean = runBlocking {
    FirebaseFirestore.getInstance().collection("users").document(uid).get().await().getString("identityKey") != null
}

/** Signs in through the Firebase Auth stand-in and claims a handle, as onboarding leaves an account. */
fun signedIn(name: String): String = runBlocking {
    FirebaseAuth.getInstance().signInWithCredential(GoogleAuthProvider.getCredential(UUID.randomUUID().toString(), null)).await()
    AuthManager(RuntimeEnvironment.getApplication()).claimHandle(name + UUID.randomUUID().toString().take(6), name).uid
}
