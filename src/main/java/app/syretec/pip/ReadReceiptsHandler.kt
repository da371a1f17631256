/*
 * Binds vm.chooseReadReceipts as a Boolean callback tied to this view model.
 */
package app.syretec.pip

internal fun readReceiptsHandler(vm: PipViewModel): (Boolean) -> Unit = vm::chooseReadReceipts
