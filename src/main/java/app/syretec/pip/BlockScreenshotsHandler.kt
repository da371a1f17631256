/*
 * Binds vm.chooseBlockScreenshots as a Boolean callback tied to this view model.
 */
package app.syretec.pip

internal fun blockScreenshotsHandler(vm: PipViewModel): (Boolean) -> Unit = vm::chooseBlockScreenshots
