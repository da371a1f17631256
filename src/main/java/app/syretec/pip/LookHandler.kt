/*
 * Binds vm.chooseLook as a LookId callback tied to this view model.
 */
package app.syretec.pip

import app.syretec.pip.ui.theme.LookId

internal fun lookHandler(vm: PipViewModel): (LookId) -> Unit = vm::chooseLook
