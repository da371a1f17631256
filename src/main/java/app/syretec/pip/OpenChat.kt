/*
 * Records the chat with the given id as opened by calling vm.opened.
 */
package app.syretec.pip

internal suspend fun openChat(vm: PipViewModel, id: String) {
    vm.opened(id)
}
