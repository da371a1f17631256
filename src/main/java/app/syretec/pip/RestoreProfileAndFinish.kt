package app.syretec.pip

import androidx.lifecycle.viewModelScope

import kotlinx.coroutines.launch

/**
 * The backup-restore onDone body: if a profile is present it is applied again and enterHome() is
 * launched in the view model's scope; [onDone] is called in either case.
 */
internal fun PipViewModel.restoreProfileAndFinish(onDone: () -> Unit) {
    val restored = profile
    if (restored != null) {
        profile = restored
        viewModelScope.launch {
            enterHome()
        }
    }
    // onDone() runs without waiting, since enterHome() is only launched and may still be running.
    onDone()
}
