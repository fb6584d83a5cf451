/*
 * Drives background work through WorkManager: three periodic sync workers, one-time delayed
 * notifications, and an employee update limited to at most one every five minutes unless forced.
 * The timestamps are plain process-wide fields, so they reset to 0 whenever the process restarts.
 * schedulePeriodicWork always cancels before enqueuing, which keeps a single copy of each periodic
 * worker.
 */
package com.norvinia.time_and_attendance.network

import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequest
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager

import com.norvinia.time_and_attendance.R
import com.norvinia.time_and_attendance.application.MyApplication
import com.norvinia.time_and_attendance.data.session.UserSession
import com.norvinia.time_and_attendance.notification.NotificationType
import com.norvinia.time_and_attendance.util.AppUtils
import com.norvinia.time_and_attendance.workers.ScheduledNotificationWorker
import com.norvinia.time_and_attendance.workers.SyncEmployeeInfoWorker
import com.norvinia.time_and_attendance.workers.SyncPunchInfoWorker
import com.norvinia.time_and_attendance.workers.SyncPunchLocationWorker

import java.util.Collections
import java.util.concurrent.TimeUnit

object SyncScheduler {
    /**
     * Starts at 0, so the first syncIfDue in an active session always passes the five-minute
     * check.
     */
    var lastSyncTime: Long = 0
    var lastUpdateTime: Long = 0
    var lastLocationTime: Long = 0

    // Built afresh on each read: WorkManager ignores a request whose id it already holds, so
    // re-enqueuing a cancelled request object would leave the work cancelled.
    private val employeeInfoWork: PeriodicWorkRequest
        get() = PeriodicWorkRequest.Builder(SyncEmployeeInfoWorker::class.java, PeriodicWorkRequest.MIN_PERIODIC_INTERVAL_MILLIS, TimeUnit.MILLISECONDS).build()
    private val punchInfoWork: PeriodicWorkRequest
        get() = PeriodicWorkRequest.Builder(SyncPunchInfoWorker::class.java, PeriodicWorkRequest.MIN_PERIODIC_INTERVAL_MILLIS, TimeUnit.MILLISECONDS).build()
    private val punchLocationWork: PeriodicWorkRequest
        get() = PeriodicWorkRequest.Builder(SyncPunchLocationWorker::class.java, PeriodicWorkRequest.MIN_PERIODIC_INTERVAL_MILLIS, TimeUnit.MILLISECONDS).build()

    /**
     * Each periodic request runs at WorkManager's minimum interval of 15 minutes.
     */
    fun schedulePeriodicWork() {
        // WorkManager tags each request with its worker's full class name, so these cancels remove
        // the copies enqueued earlier and prevent duplicates.
        cancelPeriodicWork() // Cancel any existing work

        // Enqueue the periodic work requests
        WorkManager.getInstance().apply {
            enqueue(employeeInfoWork)
            enqueue(punchInfoWork)
            enqueue(punchLocationWork)
        }
    }

    /**
     * The tag strings must match the worker class names exactly; moving or renaming a worker class
     * leaves its old work uncancelled here.
     */
    fun cancelPeriodicWork() {
        WorkManager.getInstance().apply {
            cancelAllWorkByTag("com.norvinia.time_and_attendance.workers.SyncEmployeeInfoWorker")
            cancelAllWorkByTag("com.norvinia.time_and_attendance.workers.SyncPunchInfoWorker")
            cancelAllWorkByTag("com.norvinia.time_and_attendance.workers.SyncPunchLocationWorker")
        }
    }

    /**
     * Example: lastSyncTime 0 with an active session passes; a call 4 minutes later gives 240000 <
     * 300000 and is skipped. force skips both the session check and the interval, and it still
     * resets lastSyncTime.
     */
    fun syncIfDue(force: Boolean) {
        val currentTime = System.currentTimeMillis()

        // Check if 5 minutes have passed since last update
        if ((UserSession.sessionActive && currentTime - lastSyncTime >= 5 * 60 * 1000) || force) {
            AppUtils.logEvent(
                MyApplication.instance.resources
                    .getString(R.string.category_data),
                MyApplication.instance.resources
                    .getString(R.string.syncemployeestatus),
                MyApplication.instance.resources
                    .getString(R.string.ghsyncmanager),
                0L
            )
            // Set before the update starts, so the next five-minute window counts from this
            // attempt whatever its outcome.
            lastSyncTime = currentTime
            ServerApi.updateEmployee()

        }
    }

    fun scheduleNotification(
        delayMillis: Long,
        type: NotificationType,
        title: String,
        message: String,
        iconResId: Int
    ) {
        // The type is stored by ordinal, so the worker maps it back by enum order; reordering
        // NotificationType entries changes what pending work means.
        val workRequest = OneTimeWorkRequest.Builder(ScheduledNotificationWorker::class.java)
            .setInitialDelay(delayMillis, TimeUnit.MILLISECONDS)
            .setInputData(
                Data.Builder()
                    .putInt("type", type.ordinal)
                    .putString("title", title)
                    .putString("message", message)
                    .putInt("iconResId", iconResId) // custom key 'iconResId'
                    .build()
            )
            .build()

        WorkManager.getInstance().apply {
            // The unique name is the type's name, and REPLACE cancels any pending notification of
            // the same type, so only the latest one per type survives.
            enqueueUniqueWork(
                type.name, // you can use this to cancel later if needed
                ExistingWorkPolicy.REPLACE,
                Collections.singletonList(workRequest)
            )
        }
    }
}
