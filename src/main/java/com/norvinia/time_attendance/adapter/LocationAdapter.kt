/*
 * Fills one row per TrackedLocation in locationList. Rows are display only, with no click
 * handling. Every text and colour is set again on each bind.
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
import com.norvinia.time_and_attendance.data.location.TrackedLocation
import com.norvinia.time_and_attendance.util.AppUtils

/**
 * Shows each TrackedLocation with its coordinates, time and sync status.
 */
class LocationAdapter(
    private val context: Context,
    var locationList: List<TrackedLocation>
) :
    RecyclerView.Adapter<LocationAdapter.LocationViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): LocationViewHolder {
        val layout = LayoutInflater.from(parent.context).inflate(
            R.layout.location_info_row,
            parent,
            false
        ) as ConstraintLayout

        return LocationViewHolder(layout)
    }

    override fun getItemCount(): Int {
        return locationList.size
    }

    override fun onBindViewHolder(holder: LocationViewHolder, position: Int) {

        val loc = locationList[position]

        // Both coordinates must be present to be shown, joined as "lat, lng" into the location
        // string. If either is null, the not-available text is used instead. Setting the text in
        // both branches keeps a recycled row from showing stale coordinates.
        if (loc.latitude != null && loc.longitude != null) {
            val locationViewLatLng = holder.layout.findViewById<TextView>(R.id.location_lat_lng)
            locationViewLatLng.text = MyApplication.instance.resources.getString(
                R.string.location, "${loc.latitude}, ${loc.longitude}")
        } else {
            val locationViewLatLng = holder.layout.findViewById<TextView>(R.id.location_lat_lng)
            locationViewLatLng.text = MyApplication.instance.resources.getString(
                R.string.location_not_available)
        }

        val timeView = holder.layout.findViewById<TextView>(R.id.location_time)
        // timeStamp is scaled by 1000 before formatting, so 60 becomes 60000. A null timeStamp
        // throws at the non-null assertion.
        timeView.text = AppUtils.formatDateTime(loc.timeStamp!! * 1000)

        // A null syncBln throws. Otherwise both branches set text and colour, so a recycled row
        // never keeps the previous record's sync status: synced uses COLOR_CLOCKEDIN and unsynced
        // uses COLOR_CLOCKEDOUT.
        if (loc.syncBln!!) {
            val syncView = holder.layout.findViewById<TextView>(R.id.sync_status)
            syncView.text = MyApplication.instance.getString(R.string.synced)
            holder.layout.findViewById<TextView>(R.id.sync_status).setTextColor(ContextCompat.getColor(context, R.color.COLOR_CLOCKEDIN))
        } else {
            val syncView = holder.layout.findViewById<TextView>(R.id.sync_status)
            syncView.text = MyApplication.instance.getString(R.string.unsynced)
            holder.layout.findViewById<TextView>(R.id.sync_status).setTextColor(ContextCompat.getColor(context, R.color.COLOR_CLOCKEDOUT))
        }
    }

    /**
     * Holds only the inflated layout. Child views are looked up with findViewById on every bind.
     */
    class LocationViewHolder(
        val layout: ConstraintLayout
    ) : RecyclerView.ViewHolder(layout)
}
