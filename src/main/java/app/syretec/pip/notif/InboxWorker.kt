package app.syretec.pip.notif

import android.content.Context
import androidx.core.app.NotificationCompat
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingWorkPolicy
import androidx.work.ForegroundInfo
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.OutOfQuotaPolicy
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import app.syretec.pip.R
import app.syretec.pip.di.Graph

/**
 * Best-effort pickup of relay traffic while the app is backgrounded, so
 * notifications fire even when no foreground socket is alive. Drains the
 * blind-mailbox, retries parked sends and expires TTL.
 */
class InboxWorker(context: Context, params: WorkerParameters) :
    CoroutineWorker(context, params) {

    override suspend fun doWork(): Result {
        // When no graph is available the run still reports success, so WorkManager schedules no
        // retry.
        val g = Graph.getOrNull(applicationContext) ?: return Result.success()
        // The steps run in this order, and a throw from one skips those after it.
        val outcome = runCatching {
            g.messenger.drain()
            g.messenger.retryPending()
            g.messenger.expireMessages()
        }
        // runAttemptCount starts at 0, so failures on attempts 0 to 2 retry and the fourth run's
        // failure is final.
        return outcome.fold(
            onSuccess = { Result.success() },
            onFailure = { if (runAttemptCount < 3) Result.retry() else Result.failure() },
        )
    }

    /** Before Android 12 an expedited run is a foreground service, which shows this notice. */
    override suspend fun getForegroundInfo(): ForegroundInfo {
        Graph.getOrNull(applicationContext)?.notifier?.ensureChannel()
        return ForegroundInfo(2, NotificationCompat.Builder(applicationContext, Notifier.CHANNEL)
            .setSmallIcon(R.drawable.ic_notif).setContentTitle("Pip").setContentText("Checking for messages").build())
    }

    companion object {
        private const val WORK_NAME = "inbox"

        /** Schedule one expedited pickup now. */
        fun enqueue(context: Context) {
            val req = OneTimeWorkRequest.Builder(InboxWorker::class.java)
                .setExpedited(OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST)
                .setConstraints(
                    Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build(),
                )
                .build()
            // APPEND_OR_REPLACE chains this request after pending inbox work, or starts a new
            // chain if that work failed or was cancelled.
            WorkManager.getInstance(context).enqueueUniqueWork(
                WORK_NAME, ExistingWorkPolicy.APPEND_OR_REPLACE, req,
            )
        }
    }
}
