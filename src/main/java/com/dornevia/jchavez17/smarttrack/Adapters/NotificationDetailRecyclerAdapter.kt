/*
 * Shows the rows of one notification's detail as a list, where each DataRow's type string picks
 * one of four layouts. getItemViewType turns the type into a code, onCreateViewHolder inflates the
 * layout for that code, and bindDataRow reads the same code back through itemViewType to choose
 * which views to fill.
 */
package com.dornevia.jchavez17.smarttrack.Adapters

import android.support.v7.widget.RecyclerView
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.dornevia.jchavez17.smarttrack.Notifications.DataRow
import com.dornevia.jchavez17.smarttrack.R
import com.dornevia.jchavez17.smarttrack.inflate
import com.squareup.picasso.Picasso
import java.util.ArrayList

class NotificationDetailRecyclerAdapter(private val dataRows: ArrayList<DataRow>) : RecyclerView.Adapter<NotificationDetailRecyclerAdapter.DataRowHolder>() {
    /**
     * The viewType codes here must match those from getItemViewType; any code other than 0, 1 or 2
     * gets the title/value list layout.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DataRowHolder {
        var inflatedView: View
        if (viewType == 0) {
            inflatedView = parent.inflate(R.layout.notification_detail_image_item , false)
        }else if (viewType == 1){
            inflatedView = parent.inflate(R.layout.notification_detail_date_item , false)
        }else if (viewType == 2){
            inflatedView = parent.inflate(R.layout.notification_detail_separator_item , false)
        }else {
            inflatedView = parent.inflate(R.layout.notification_detail_list_item , false)
        }

        return DataRowHolder(inflatedView)
    }

    override fun getItemCount(): Int = dataRows.size

    /**
     * Type strings are compared exactly, so "Date", "Time" and "DateTime" share code 1, while a
     * lowercase "date" gets 3 and is shown as a title/value pair.
     */
    override fun getItemViewType(position: Int): Int {
        val dataRow = dataRows[position]
        return if (dataRow.type == "Image") {
            0
        }else if (dataRow.type == "Time" || dataRow.type == "Date" || dataRow.type == "DateTime") {
            1
        }else if (dataRow.type == "Separator") {
            2
        }else{
            3
        }
    }

    override fun onBindViewHolder(holder: DataRowHolder, position: Int) {
        val dataRow = dataRows[position]

        holder.bindDataRow(dataRow)
    }


    class DataRowHolder(v: View) : RecyclerView.ViewHolder(v), View.OnClickListener {
        private var view: View = v
        private var dataRow: DataRow? = null

        init {
            v.setOnClickListener(this)
        }

        override fun onClick(v: View) {
        }

        fun bindDataRow(dataRow: DataRow) {
            this.dataRow = dataRow

            // RecyclerView sets itemViewType from getItemViewType, so each branch looks up view
            // IDs that exist only in the layout inflated for that code.
            if(itemViewType == 0){
                Log.wtf("URL" , dataRow.value)
                // The value is used as an image URL, and the placeholder drawable shows until
                // Picasso finishes loading it.
                Picasso.get().load(dataRow.value).placeholder(R.drawable.placeholder).into(this.view.findViewById<ImageView>(R.id.cellImageView))
            }else if (itemViewType == 1) {
                this.view.findViewById<TextView>(R.id.dateTextView).text = dataRow.value
            }else if (itemViewType == 2){
                // Separator rows have nothing to bind
            }else{
                // A title of "speed" shows as "Speed:", since capitalize upper-cases only the
                // first character.
                this.view.findViewById<TextView>(R.id.titleTextView).text = dataRow.title.capitalize() + ":"
                this.view.findViewById<TextView>(R.id.valueTextView).text = dataRow.value
            }
        }
    }
}
