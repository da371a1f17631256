/*
 * Binds vm.suggest as a function from a String to a string list.
 */
package app.syretec.pip

internal fun suggestHandler(vm: PipViewModel): (String) -> List<String> = vm::suggest
