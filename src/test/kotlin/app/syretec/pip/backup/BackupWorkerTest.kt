/*
 * Checks that BackupWorker.schedule enqueues the unique "backup" job with unmetered-network and
 * battery-not-low constraints when backups are on, and cancels it when they are off. It also
 * checks that one worker run uploads to the stub Drive server. A WorkManagerImpl is built by hand
 * and set as the delegate so that WorkManager calls reach it. stop resets the delegate, the Drive
 * URL property and Graph.
 */
package app.syretec.pip.backup

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.Data
import androidx.work.ListenableWorker
import androidx.work.NetworkType
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import androidx.work.impl.WorkManagerImpl
import androidx.work.impl.utils.WorkForegroundUpdater
import androidx.work.impl.utils.WorkProgressUpdater
import app.syretec.pip.data.Prefs
import app.syretec.pip.di.Graph
import app.syretec.pip.stubs.DriveServer
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BackupWorkerTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val drive = DriveServer().also { System.setProperty("pip.driveUrl", it.url) }

    @After fun stop() { System.clearProperty("pip.driveUrl"); drive.close(); Graph.clear(); WorkManagerImpl.setDelegate(null) }

    @Test fun nightlyJobScheduledWhenOnCancelledWhenOffAndItsRunUploads() = runBlocking {
        val wm = WorkManagerImpl(app, Configuration.Builder().build()).also { WorkManagerImpl.setDelegate(it) }
        // single throws unless the unique work name holds exactly one job.
        val job = { wm.getWorkInfosForUniqueWork("backup").get().single() }
        BackupWorker.schedule(app, true)
        assertEquals(WorkInfo.State.ENQUEUED, job().state)
        assertEquals(NetworkType.UNMETERED, job().constraints.requiredNetworkType)
        assertTrue(job().constraints.requiresBatteryNotLow())

        // The shadow network is never unmetered, so the run is made here as WorkManager would make it.
        Graph.get(app, "u1").db.openHelper.writableDatabase
        // The run needs a Drive token and phrase entropy, so the test sets both before doWork is
        // called.
        Prefs(app).driveToken = "tok"
        BackupManager.setPhraseEntropy(app, ByteArray(16) { 3 })
        val te = wm.workTaskExecutor
        // The parameters take their executors, database, processor and worker factory from the
        // same WorkManagerImpl, and use a run attempt count and generation of 0.
        val params = WorkerParameters(UUID.randomUUID(), Data.EMPTY, emptyList(), WorkerParameters.RuntimeExtras(), 0, 0,
            wm.configuration.executor, Dispatchers.Default, te, wm.configuration.workerFactory,
            WorkProgressUpdater(wm.workDatabase, te), WorkForegroundUpdater(wm.workDatabase, wm.processor, te))
        assertEquals(ListenableWorker.Result.success(), BackupWorker(app, params).doWork())
        assertNotNull(Drive().find("tok"))
        // A successful run records a backup time in lastBackupAt.
        assertTrue(Prefs(app).lastBackupAt > 0)

        BackupWorker.schedule(app, false)
        // Turning backups off cancels the same unique job, so its state reads CANCELLED.
        assertEquals(WorkInfo.State.CANCELLED, job().state)
    }
}
