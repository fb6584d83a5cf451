/*
 * Lists server choices as clickable RecyclerView rows, each showing the first and second string of
 * a Triple. On each bind it reads the saved server and AI server URLs from the "LoginInfo"
 * preferences, falling back to string resources, and highlights the row whose pair matches both. A
 * click reports the row's index to the IndexCallback, and the caller resolves what that index
 * means.
 */
package com.norvinia.time_attendance.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.norvinia.time_and_attendance.R
import com.norvinia.time_and_attendance.application.MyApplication
import com.norvinia.time_and_attendance.callbacks.IndexCallback
import com.norvinia.time_attendance.util.setOnSafeClickListener

class ServerAdapter(
    private val context: Context,
    private var serverList: MutableList<Triple<String, String, String>>,
    private val onServerClickedListener: IndexCallback
) :
    RecyclerView.Adapter<ServerAdapter.ServerViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ServerViewHolder {
        val layoutInflater = LayoutInflater.from(parent.context)
        val serverRow =
            layoutInflater.inflate(R.layout.server_row, parent, false) as ConstraintLayout
        return ServerViewHolder(serverRow)
    }

    override fun onBindViewHolder(holder: ServerViewHolder, position: Int) {

        // The preferences are read on every bind, so a saved choice appears as soon as the rows
        // are bound again.
        val pref = MyApplication.instance.applicationContext
            .getSharedPreferences("LoginInfo", Context.MODE_PRIVATE)

        val serverUrl =
            pref.getString("server_url", MyApplication.instance
                .getString(R.string.SERVER_URL))
        val aiServerUrl =
            pref.getString("aiserver_url", MyApplication.instance
                .getString(R.string.AI_URL))

        // The index sent is the position captured when the row was bound.
        holder.layout.setOnSafeClickListener {
            onServerClickedListener.onIndexSelected(position)
        }

        // Only the first two strings of each Triple are shown here. A row is highlighted only when
        // both equal the saved pair exactly (compareTo returns 0), and matching just one leaves it
        // plain.
        holder.itemView.findViewById<TextView>(R.id.server_url).text = serverList[position].first
        holder.itemView.findViewById<TextView>(R.id.aiserver_url).text = serverList[position].second

        // Highlight the row matching the currently saved servers
        if (serverList[position].first.compareTo(serverUrl!!) == 0 && serverList[position].second.compareTo(aiServerUrl!!) == 0) {
            // The highlight reuses the clocked-in status colour.
            holder.layout.setBackgroundColor(ContextCompat.getColor(context, R.color.COLOR_CLOCKEDIN))
        } else {
            // A recycled row may still carry the highlight of the server it showed before
            holder.layout.background = null
        }
    }
    override fun getItemCount(): Int {
        return serverList.size
    }

    /**
     * Keeps the row's root layout, which receives the click listener and the highlight background.
     */
    class ServerViewHolder(val layout: ConstraintLayout) : RecyclerView.ViewHolder(layout)
}
