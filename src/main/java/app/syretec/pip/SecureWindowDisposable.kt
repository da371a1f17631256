/*
 * Compose disposal hook that removes FLAG_SECURE from the activity's window when the effect
 * leaves.
 */
package app.syretec.pip

import android.app.Activity
import android.view.WindowManager
import androidx.compose.runtime.DisposableEffectResult

internal class SecureWindowDisposable(private val activity: Activity) : DisposableEffectResult {

    override fun dispose() {
        // After this, screenshots and screen recording of the window are allowed again.
        activity.window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
    }
}
