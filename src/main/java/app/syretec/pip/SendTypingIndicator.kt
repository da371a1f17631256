package app.syretec.pip

import app.syretec.pip.di.Graph

import kotlinx.coroutines.delay

/**
 * Fires a single typing indicator (on, then off after 4s) for [convId]. The caller launches it, so
 * lifecycle and cancellation follow the caller's scope.
 */
internal suspend fun sendTypingIndicator(g: Graph, convId: String) {
    g.messenger.setTyping(convId, true)
    // If cancelled during this delay, the false signal is never sent.
    delay(4000L)
    g.messenger.setTyping(convId, false)
}
