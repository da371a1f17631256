package app.syretec.pip.notif

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.core.app.RemoteInput
import app.syretec.pip.di.Graph
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Handles the "Mark as read" and "Reply" notification actions.
 *
 * **goAsync, no activity** — for the inline reply we pull the typed text out of
 * `RemoteInput.getResultsFromIntent(intent)` and hand it straight to the
 * messenger's normal send path.
 */
class NotificationReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        // Return before goAsync, so an intent without a conversation never leaves a pending result
        // open.
        val id = intent.getStringExtra(Notifier.EXTRA_CONV) ?: return
        val graph = Graph.getOrNull(context) ?: return
        // The PendingResult keeps the broadcast alive after onReceive returns. It must be finished
        // on every path, including exceptions.
        val pending = goAsync()
        CoroutineScope(Dispatchers.IO).launch {
            try {
                // An unrecognised action does nothing, and the result is still finished.
                when (intent.action) {
                    ACTION_READ -> {
                        graph.messenger.markRead(id)
                        graph.notifier.cancel(id)
                    }
                    ACTION_REPLY -> {
                        // Null when no reply was typed. The trim means a whitespace-only reply
                        // sends nothing but still marks read and cancels.
                        val text = RemoteInput.getResultsFromIntent(intent)
                            ?.getCharSequence(Notifier.KEY_REPLY)
                            ?.toString()?.trim()
                        // Replying is itself a read.
                        graph.messenger.markRead(id)
                        if (!text.isNullOrEmpty()) {
                            graph.messenger.sendText(id, text)
                        }
                        graph.notifier.cancel(id)
                    }
                }
            } finally {
                pending.finish()
            }
        }
    }

    companion object {
        const val ACTION_READ = "app.syretec.pip.READ"
        const val ACTION_REPLY = "app.syretec.pip.REPLY"
    }
}
