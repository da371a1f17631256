package app.syretec.pip

/**
 * Suspends for vm.refreshRemote, so callers resume only after it returns.
 */
internal suspend fun refreshRemote(vm: PipViewModel) {
    vm.refreshRemote()
}
