/*
 * Binds vm.chooseLockAfter as an Int callback tied to this view model.
 */
package app.syretec.pip

internal fun lockAfterHandler(vm: PipViewModel): (Int) -> Unit = vm::chooseLockAfter
