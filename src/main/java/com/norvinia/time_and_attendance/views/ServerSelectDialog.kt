/*
 * Saves the server chosen from a list as the login settings and then rebuilds the network
 * services. onIndexSelected writes the chosen entry's three values to the LoginInfo preferences,
 * calls ServerApi.initServices and closes the dialog if one is set. serverList must already hold
 * the index, or the lookup throws.
 */
package com.norvinia.time_and_attendance.views

import android.app.Dialog
import android.content.Context
import android.content.SharedPreferences

import com.norvinia.time_and_attendance.application.MyApplication
import com.norvinia.time_and_attendance.callbacks.IndexCallback
import com.norvinia.time_and_attendance.network.ServerApi
import com.norvinia.time_attendance.adapter.ServerAdapter

class ServerSelectDialog:IndexCallback {
    /**
     * Each Triple holds the server URL, the AI server URL and the partner id, in the order
     * onIndexSelected stores them.
     */
    var serverList:MutableList<Triple<String, String, String>> = arrayListOf()
    var dialog: Dialog? = null
    lateinit var serverAdapter: ServerAdapter

    override fun onIndexSelected(index: Int) {
        val preferences: SharedPreferences =
            MyApplication.instance.getSharedPreferences("LoginInfo", Context.MODE_PRIVATE)
        val editor: SharedPreferences.Editor = preferences.edit()

        editor.putString("server_url", serverList[index].first)
        editor.putString("aiserver_url", serverList[index].second)
        editor.putString("partner_id", serverList[index].third)
        // commit writes synchronously, so the values are saved before initServices is called.
        editor.commit()

        ServerApi.initServices()
        dialog?.dismiss()
    }

}
