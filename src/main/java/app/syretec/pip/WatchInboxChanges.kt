package app.syretec.pip

import app.syretec.pip.di.Graph
import app.syretec.pip.model.Profile

/** Drains whenever the inbox reports a change. */
internal suspend fun watchInboxChanges(g: Graph, p: Profile) {
    g.transport.inboxChanges(p.uid).collect {
        // A failed drain is swallowed so collection continues for later changes.
        runCatching { g.messenger.drain() }
    }
}
