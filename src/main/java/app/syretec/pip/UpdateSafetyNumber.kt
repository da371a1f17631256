/*
 * Recomputes the safety number for the current peer uid into safety, or sets null when there is no
 * peer.
 */
package app.syretec.pip

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

internal suspend fun updateSafetyNumber(
    vm: PipViewModel,
    peerUid: State<String?>,
    safety: MutableState<String?>,
) {
    safety.value = peerUid.value?.let { vm.safetyNumber(it) }
}
