/*
 * Asks the punch location manager to send stored locations, at most once per 15 minutes. The check
 * uses the shared SyncScheduler.lastLocationTime, which is apart from the punch and employee
 * timestamps. An early run returns failure without syncing, and any other run updates the time and
 * returns success.
 */
package com.norvinia.time_and_attendance.workers

import android.content.Context

import androidx.work.ListenableWorker
import androidx.work.Worker
import androidx.work.WorkerParameters

import com.norvinia.time_and_attendance.R
import com.norvinia.time_and_attendance.application.MyApplication
import com.norvinia.time_and_attendance.network.SyncScheduler
import com.norvinia.time_and_attendance.util.AppUtils

class SyncPunchLocationWorker(context: Context, workerParams: WorkerParameters) : Worker(context, workerParams) {
    override fun doWork(): ListenableWorker.Result {

        val currentTime = System.currentTimeMillis()
        // at most one sync every 15 minutes
        if (currentTime - SyncScheduler.lastLocationTime < 900000L)
            return ListenableWorker.Result.failure()
        AppUtils.logEvent(
            MyApplication.instance.resources.getString(R.string.category_data),
            MyApplication.instance.resources.getString(R.string.dowork),
            MyApplication.instance.resources.getString(R.string.syncpunchlocationworker),
            0L
        )

        // The time is saved before syncPunchLocations runs, so the next 15 minutes are held off
        // whatever that sync's outcome.
        SyncScheduler.lastLocationTime = currentTime
        MyApplication.instance.punchLocationManager.syncPunchLocations()
        return ListenableWorker.Result.success()
    }
}
