/*
 * Reports whether the device has a connected active network, using a ConnectivityManager that init
 * caches from the application instance.
 */
package com.norvinia.time_and_attendance.network

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkInfo

import com.norvinia.time_and_attendance.application.MyApplication

object NetworkUtils {

    private var connectivityManager: ConnectivityManager? = null

    /**
     * Must run before isConnected; until it does, isConnected reports false.
     */
    fun init() {
        val application = MyApplication.instance
        connectivityManager =
            application.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    }

    /**
     * Returns false, never null, when init has not run or there is no active network, despite the
     * nullable return type.
     */
    fun isConnected(): Boolean? {
        var networkInfo: NetworkInfo? =null
        if(connectivityManager !=null) {
            networkInfo =  connectivityManager?.activeNetworkInfo
        }
        var returnValue = false;
        if(networkInfo !=null){
            returnValue= networkInfo.isConnected
        }
        return returnValue
    }
}
