package app.syretec.pip

import android.app.Application
import android.content.Context
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import app.syretec.pip.auth.AuthManager
import app.syretec.pip.data.Prefs
import app.syretec.pip.di.Graph
import app.syretec.pip.model.Profile
import app.syretec.pip.notif.NotifPrivacy
import app.syretec.pip.ui.screens.HandleStatus
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class PipViewModel(app: Application) : AndroidViewModel(app) {

    private var graph: Graph? = null
    val auth: AuthManager
    val prefs: Prefs

    fun chooseNotifPrivacy(p: NotifPrivacy) {
        notifPrivacy = p
        prefs.setNotifPrivacy(p)
    }

    // ---- SIGN IN ------------------------------------------------------------------------

    fun signInWithGoogle(activity: Context) = viewModelScope.launch {
        busy = true; error = null
        when (val r = auth.signInWithGoogle(activity)) {
            is AuthManager.SignIn.Ok -> {
                pendingName = r.name
                // A failed profile load counts as no profile, so the user is sent on to pick a
                // handle.
                val existing = runCatching { auth.loadProfile() }.getOrNull()
                if (existing != null) { profile = existing; enterHome() }
                else stage = Stage.HANDLE
            }
            AuthManager.SignIn.Cancelled -> Unit
            is AuthManager.SignIn.Failed -> error = r.message
        }
        busy = false
    }

    fun enterDemo() = viewModelScope.launch {
        prefs.setDemo(true)
        val demo = Profile(id = "demo", handle = "you", displayName = "You")
        profile = demo
        enterHome(true)
    }

    private var pendingName: String = ""

    // ---- HANDLE (username) --------------------------------------------------------------

    private var handleJob: Job? = null

    fun onHandleChanged(h: String) {
        handle = h
        // Cancel the pending check first, so a lookup for older text can never overwrite the
        // status for what is typed now.
        handleJob?.cancel()
        // Handles under three characters are never sent for a lookup.
        if (h.length < 3) { handleStatus = HandleStatus.TOO_SHORT; return }
        handleStatus = HandleStatus.CHECKING
        handleJob = viewModelScope.launch {
            // debounce typing before asking whether the handle is free
            delay(400)
            // Any failure of the lookup shows as ERROR, not TAKEN.
            val status = runCatching {
                if (auth.isHandleAvailable(h)) HandleStatus.AVAILABLE else HandleStatus.TAKEN
            }.getOrDefault(HandleStatus.ERROR)
            handleStatus = status
        }
    }

    fun claimHandle() = viewModelScope.launch {
        busy = true
        // Use the handle as the display name when sign-in supplied none.
        val name = pendingName.ifBlank { handle }
        runCatching { auth.claimHandle(handle, name) }
            .onSuccess {
                profile = it
                myAvatar = myAvatar.copy(handle = it.handle, displayName = it.displayName)
                enterHome(newHandle = true)
            }
            .onFailure {
                // Only a failure whose message is exactly "taken" means the handle is in use;
                // anything else is ERROR.
                handleStatus = if (it.message == "taken") HandleStatus.TAKEN else HandleStatus.ERROR
            }
        busy = false
    }

    // ---- SIGN OUT -----------------------------------------------------------------------

    fun signOut() {
        auth.signOut()
        prefs.setDemo(false)
        profile = null
        // Clear both the shared graph and this model's reference; clearing only one would leave
        // the old graph reachable.
        Graph.clear()
        graph = null
        stage = Stage.SIGN_IN
    }
}
