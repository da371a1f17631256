package app.syretec.pip

/** Delete the account through the messenger, using the stored handle. */
suspend fun PipViewModel.deleteAccountNow() {
    // Without a graph, deletion is skipped silently.
    val g = graph ?: return
    g.messenger.deleteAccount(prefs.handle ?: "")
}
