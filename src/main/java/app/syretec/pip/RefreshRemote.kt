package app.syretec.pip

/**
 * Suspends for vm.refreshRemote, so callers resume only after it returns.
 */
private suspend fun refreshRemote(vm: PipViewModel) {
    vm.refreshRemote()
}
