/*
 * Compose disposal hook that first clears the opened chat, then stops the view model's player.
 */
package app.syretec.pip

import androidx.compose.runtime.DisposableEffectResult

internal class OpenedPlayerDisposable(private val vm: PipViewModel) : DisposableEffectResult {

    override fun dispose() {
        vm.opened(null)
        vm.player.stop()
    }
}
