/*
 * Refreshes employee data from the server when a session is active and at least 15 minutes have
 * passed since the last refresh. doWork checks the shared SyncScheduler.lastSyncTime, updates it
 * to the current time and calls ServerApi.updateEmployee only if this process's memory state is
 * not IMPORTANCE_GONE. Each path that skips the update returns failure.
 */
package com.norvinia.time_and_attendance.workers

import android.app.ActivityManager
import android.content.Context

import androidx.work.ListenableWorker
import androidx.work.Worker
import androidx.work.WorkerParameters

import com.norvinia.time_and_attendance.R
import com.norvinia.time_and_attendance.application.MyApplication
import com.norvinia.time_and_attendance.data.session.UserSession
import com.norvinia.time_and_attendance.network.ServerApi
import com.norvinia.time_and_attendance.network.SyncScheduler
import com.norvinia.time_and_attendance.util.AppUtils

class SyncEmployeeInfoWorker(context: Context, workerParams: WorkerParameters) : Worker(context, workerParams) {
    override fun doWork(): ListenableWorker.Result {

        val currentTime = System.currentTimeMillis()
        // at most one sync every 15 minutes
        if (!UserSession.sessionActive||currentTime - SyncScheduler.lastSyncTime < 900000L)
            return ListenableWorker.Result.failure()
        AppUtils.logEvent(
            MyApplication.instance.resources.getString(R.string.category_data),
            MyApplication.instance.resources.getString(R.string.dowork),
            MyApplication.instance.resources.getString(R.string.syncemployeeinfoworker),
            0L
        )

        // The time is saved before the importance check, so a run that then returns failure still
        // holds off the next 15 minutes.
        SyncScheduler.lastSyncTime = currentTime
        val runningAppProcessInfo = ActivityManager.RunningAppProcessInfo()
        // getMyMemoryState fills the passed object with this process's state, including
        // importance.
        ActivityManager.getMyMemoryState(runningAppProcessInfo)
        if(runningAppProcessInfo.importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_GONE) {
            ServerApi.updateEmployee()
            return ListenableWorker.Result.success()
        }
        return ListenableWorker.Result.failure()
    }
}
