package app.syretec.pip

import app.syretec.pip.data.DemoSeed
import app.syretec.pip.di.Graph
import app.syretec.pip.model.Profile
import com.google.firebase.messaging.FirebaseMessaging
import kotlinx.coroutines.tasks.await

/** The whole sync routine the moment Home opens: seed demo data, register keys, grab the FCM
 *  token, drain, retry queued sends, heal, expire and purge. */
internal suspend fun syncOnEnterHome(demo: Boolean, g: Graph, p: Profile, viewModel: PipViewModel) {
    if (demo) DemoSeed.seed(g.db, p.uid)
    runCatching { g.messenger.registerKeys() }
    // Demo mode skips the token; a failed fetch or upload is ignored.
    if (!demo) runCatching { FirebaseMessaging.getInstance().token.await() }.getOrNull()
        ?.let { runCatching { g.transport.setFcmToken(p.uid, it) } }
    // A failed drain is ignored too, so syncing is still cleared and the steps after it run.
    runCatching { g.messenger.drain() }
    viewModel.syncing = false
    g.messenger.retryPending()
    runCatching { g.messenger.healOnce() }
    g.messenger.expireMessages()
    g.messenger.purgeOldBlobs()
}
