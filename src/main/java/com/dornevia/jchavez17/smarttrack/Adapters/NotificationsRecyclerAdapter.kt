/*
 * Lists notifications in a single row layout, filling each row's title, device name, seen-state
 * background and icon. Rows are read from whichever list the adapter currently holds, and
 * updateNotifications swaps that reference. Tapping a row passes the holder's bound notification
 * to NotificationsActivity.showNotificationDetailFragment when the row's context is that activity.
 */
package com.dornevia.jchavez17.smarttrack.Adapters

import android.graphics.Color
import android.support.v7.widget.RecyclerView
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.dornevia.jchavez17.smarttrack.Notification
import com.dornevia.jchavez17.smarttrack.Notifications.NotificationsActivity
import com.dornevia.jchavez17.smarttrack.R
import com.dornevia.jchavez17.smarttrack.inflate
import com.squareup.picasso.Picasso
import java.util.ArrayList

class NotificationsRecyclerAdapter(private var notifications: ArrayList<Notification>) : RecyclerView.Adapter<NotificationsRecyclerAdapter.NotificationHolder>() {

    /**
     * The same layout is inflated whatever viewType getItemViewType returns.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): NotificationHolder {
        val inflatedView = parent.inflate(R.layout.notification_list_item , false)

        return NotificationHolder(inflatedView)
    }

    override fun getItemCount(): Int = notifications.size

    override fun onBindViewHolder(holder: NotificationHolder, position: Int) {
        val notification : Notification = notifications[position]

        holder.bindNotification(notification)
    }

    override fun getItemViewType(position: Int): Int {
        return if (position == itemCount) {
            0
        }
        else{
            1
        }
    }

    /**
     * Only the reference is replaced; getItemCount and onBindViewHolder read the new list from
     * then on.
     */
    fun updateNotifications(notifications : ArrayList<Notification>){
        this.notifications = notifications
    }

    class NotificationHolder(v: View) : RecyclerView.ViewHolder(v), View.OnClickListener {

        private var view: View = v
        /**
         * Null until bindNotification runs, and overwritten on each bind as the holder is reused
         * for other positions.
         */
        private var notification: Notification? = null

        init {
            v.setOnClickListener(this)
        }

        override fun onClick(v: View) {
            // The cast runs only when the row's context is NotificationsActivity; in any other
            // context the tap is just logged.
            if (v.context is NotificationsActivity) {
                val context = v.context as NotificationsActivity
                context.showNotificationDetailFragment(this.notification)
            }
            Log.wtf("RecyclerView", "CLICK!")

        }

        fun bindNotification(notification: Notification) {
            this.notification = notification

            view.findViewById<TextView>(R.id.notificationTitleTextView).text = notification.title

            // The comparison ignores case, so a device name of "null" or "NULL" shows an empty
            // label.
            if (notification.deviceName.equals("null" , true)){
                view.findViewById<TextView>(R.id.notificationDeviceTextView).text = ""
            }
            else{
                view.findViewById<TextView>(R.id.notificationDeviceTextView).text = notification.deviceName
            }

            // Both branches set the background because recycled holders keep the colour from their
            // previous row.
            if (notification.isSeen){
                this.view.setBackgroundColor(Color.WHITE)
            }
            else{
                this.view.setBackgroundColor(Color.parseColor("#F0FFEA"))
            }
            Picasso.get().load(notification.icon).into(this.view.findViewById<ImageView>(R.id.notificationImageView))
        }
    }

}
