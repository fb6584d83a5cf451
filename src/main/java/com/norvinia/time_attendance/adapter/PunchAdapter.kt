/*
 * Shows a list of Punch records as RecyclerView rows. onCreateViewHolder inflates the punch row
 * layout, onBindViewHolder fills the row for one position with photo, status, time, location and
 * sync state, and getItemCount reports the list size. punchList is a public var, so the caller can
 * replace or edit it, but RecyclerView only redraws after it is notified of the change. One status
 * colour from AppUtils.getStatusColor tints both the row's top line and the photo border, so every
 * punch type reads the same in both places.
 */
package com.norvinia.time_attendance.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.norvinia.time_and_attendance.R
import com.norvinia.time_and_attendance.application.MyApplication
import com.norvinia.time_and_attendance.data.punch.Punch
import com.norvinia.time_and_attendance.util.AppUtils
import de.hdodenhof.circleimageview.CircleImageView

class PunchAdapter(
    private val context: Context,
    var punchList: MutableList<Punch>
) :
    RecyclerView.Adapter<PunchAdapter.PunchViewHolder>() {

    /**
     * Each row is inflated without attaching it to the parent, since RecyclerView attaches rows
     * itself. The cast means the layout's root must be a ConstraintLayout.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PunchViewHolder {
        val layoutInflater = LayoutInflater.from(parent.context)
        val punchRow =
            layoutInflater.inflate(R.layout.punch_info_row, parent, false) as ConstraintLayout
        return PunchViewHolder(punchRow)
    }

    override fun onBindViewHolder(holder: PunchViewHolder, position: Int) {
        val previousPunch = if(position > 0) punchList[position-1] else null
        val currentPunch = punchList[position]

        // A non-blank image string is decoded as Base64 into a bitmap through
        // AppUtils.decodeBase64Image.
        if (currentPunch.image?.isNotBlank()!!) {
            holder.itemView.findViewById<CircleImageView>(R.id.punch_image)
                .setImageBitmap(AppUtils.decodeBase64Image(currentPunch.image!!, true))
        } else {
            // A recycled row may still show the photo of the punch it showed before
            holder.itemView.findViewById<CircleImageView>(R.id.punch_image).setImageDrawable(null)
            holder.itemView.findViewById<CircleImageView>(R.id.punch_image)
                .setBackgroundResource(R.drawable.profile_image_holder)
        }

        holder.itemView.findViewById<TextView>(R.id.punch_type).text =
            AppUtils.getStatusText(currentPunch.punchType!!)
        // punchTime is multiplied by 1000 before it is formatted, so a stored value of 90 reaches
        // formatDateTime as 90000.
        holder.itemView.findViewById<TextView>(R.id.punch_time).text =
            AppUtils.formatDateTime(currentPunch.punchTime!! * 1000)

        // The location falls back in order: the address if it has text, then "latitude, longitude"
        // such as "12.5, 7.25" when both are set, then the location-unavailable string.
        if(currentPunch.address.isNullOrBlank()) {
            if (currentPunch.latitude != null && currentPunch.longitude != null) {
                holder.itemView.findViewById<TextView>(R.id.punch_location).text = "${currentPunch.latitude}, ${currentPunch.longitude}"
            } else {
                holder.itemView.findViewById<TextView>(R.id.punch_location).text = MyApplication.instance.getString(
                    R.string.locaion_unavailable)
            }
        } else {
            holder.itemView.findViewById<TextView>(R.id.punch_location).text = currentPunch.address
        }



        // The colour resource id serves as a background for the top line and is resolved to a
        // colour int for the border.
        holder.itemView.findViewById<FrameLayout>(R.id.top_line)
            .setBackgroundResource(AppUtils.getStatusColor(currentPunch.punchType!!))
        holder.itemView.findViewById<CircleImageView>(R.id.punch_image).borderColor =
            ContextCompat.getColor(context, AppUtils.getStatusColor(currentPunch.punchType!!))

        // Each branch sets both the label and its colour, so a recycled row never keeps the text
        // or colour of the punch it showed before.
        if (currentPunch.syncBln!!) {
            holder.itemView.findViewById<TextView>(R.id.sync_status).text =
                MyApplication.instance.getString(R.string.synced)
            holder.itemView.findViewById<TextView>(R.id.sync_status).setTextColor(
                ContextCompat.getColor(this.context, R.color.COLOR_CLOCKEDIN)
            )
        } else {
            holder.itemView.findViewById<TextView>(R.id.sync_status).text = MyApplication.instance.getString(R.string.unsynced)
            holder.itemView.findViewById<TextView>(R.id.sync_status).setTextColor(
                ContextCompat.getColor(
                    this.context,
                    R.color.COLOR_CLOCKEDOUT
                )
            )
        }
    }
    override fun getItemCount(): Int {
        return punchList.size
    }

    /**
     * Keeps the inflated root layout so that the row's child views can be looked up when it is
     * bound.
     */
    class PunchViewHolder(val layout: ConstraintLayout) : RecyclerView.ViewHolder(layout)
}
