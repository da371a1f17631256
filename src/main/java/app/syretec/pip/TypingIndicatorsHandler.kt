/*
 * Binds vm.chooseTypingIndicators as a Boolean callback tied to this view model.
 */
package app.syretec.pip

internal fun typingIndicatorsHandler(vm: PipViewModel): (Boolean) -> Unit = vm::chooseTypingIndicators
