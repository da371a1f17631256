package app.syretec.pip.ui.components

import android.os.Build
import android.view.HapticFeedbackConstants
import androidx.compose.ui.hapticfeedback.HapticFeedbackType

/**
 * A tiny classed haptic vocabulary. Every call is a no-op when the user has
 * switched haptics off. On API 30+ the CONFIRM / REJECT constants are used;
 * older releases fall back to KEYBOARD_TAP / LONG_PRESS.
 */
class Haptics(
  private val on: Boolean,
  private val view: (Int) -> Unit,
  private val compose: (HapticFeedbackType) -> Unit,
) {

  /** Lightweight feedback for an ordinary button press. */
  fun tick() = if (on) view(HapticFeedbackConstants.KEYBOARD_TAP) else Unit

  /** Routine soft acknowledgment. */
  fun confirm() {
    // Returning early means the view callback is never invoked while haptics are off.
    if (!on) return
    view(if (Build.VERSION.SDK_INT >= 30) HapticFeedbackConstants.CONFIRM else HapticFeedbackConstants.KEYBOARD_TAP)
  }

  /** A significant commitment. */
  fun heavy() {
    if (!on) return
    // This goes through the Compose callback, which needs no SDK check.
    compose(HapticFeedbackType.LongPress)
  }

  /** Recoverable problem. */
  fun reject() {
    if (!on) return
    // REJECT and CONFIRM exist only from API 30, so the SDK check must come before either constant
    // is used.
    view(if (Build.VERSION.SDK_INT >= 30) HapticFeedbackConstants.REJECT else HapticFeedbackConstants.LONG_PRESS)
  }
}
