package app.syretec.pip

import androidx.lifecycle.ViewModelProvider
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
