/*
 * Shows the app-lock prompt and calls vm.unlocked only when the result is ok.
 */
package app.syretec.pip

import androidx.fragment.app.FragmentActivity
import app.syretec.pip.lock.AppLock

internal fun promptUnlock(activity: FragmentActivity, vm: PipViewModel) =
    AppLock.prompt(activity, "Unlock Pip") { ok -> if (ok) vm.unlocked() }
