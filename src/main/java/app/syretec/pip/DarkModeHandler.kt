/*
 * Binds vm.chooseDarkMode as a DarkMode callback tied to this view model.
 */
package app.syretec.pip

import app.syretec.pip.ui.screens.DarkMode

internal fun darkModeHandler(vm: PipViewModel): (DarkMode) -> Unit = vm::chooseDarkMode
