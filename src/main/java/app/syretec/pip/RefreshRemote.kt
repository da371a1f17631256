package app.syretec.pip

/**
 * Starts vm.refreshRemote; the Drive lookup runs in the view model's scope and this returns at once.
 */
internal suspend fun refreshRemote(vm: PipViewModel) {
    vm.refreshRemote()
}
