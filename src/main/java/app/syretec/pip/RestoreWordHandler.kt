/*
 * Binds vm.setRestoreWord as an (Int, String) callback for this view model.
 */
package app.syretec.pip

internal fun restoreWordHandler(vm: PipViewModel): (Int, String) -> Unit = vm::setRestoreWord
