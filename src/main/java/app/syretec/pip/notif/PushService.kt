package app.syretec.pip.notif

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

/**
 * Receiving end of the relay's push: the push carries no content, it only wakes the inbox pickup.
 */
class PushService : FirebaseMessagingService() {
    override fun onMessageReceived(message: RemoteMessage) = InboxWorker.enqueue(this)
}
