/*
 * Adds the picked id through the model, clears busy and the picker, then pops back.
 */
package app.syretec.pip

import androidx.compose.runtime.MutableState
import androidx.navigation.NavHostController

internal suspend fun addPickedAndClose(
    model: PipViewModel, id: String, nav: NavHostController, busy: MutableState<Boolean>
) { model.addPicked(id); busy.value = false; model.resetPicker(); nav.popBackStack() }
