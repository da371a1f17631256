package app.syretec.pip

import app.syretec.pip.di.Graph
import kotlinx.coroutines.delay

/** Asks the messenger to expire messages once a minute. */
internal suspend fun expireMessagesLoop(g: Graph) {
    while (true) {
        // Waits before the first pass; a failure skips only that round.
        delay(60_000)
        runCatching { g.messenger.expireMessages() }
    }
}
