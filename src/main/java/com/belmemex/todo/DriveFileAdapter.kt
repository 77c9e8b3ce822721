/*
 * Lists Drive backup entries in a ListView, one inflated row per string, each shown as a date with
 * time by formatMillisToDateWithTime. A row's delete icon reports that row's position, as text, to
 * the context, which must implement CommunicatorDriveFile. It then drops the entry from the
 * adapter's list and redraws.
 */
package com.belmemex.todo

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView

/**
 * The Drive backups, one row each, labelled by creation time; a row's delete goes to the activity.
 */
class DriveFileAdapter(private val ctx: Context, list: List<String>) : BaseAdapter() {

    /**
     * A copy of the list, so deleting rows here leaves the caller's list as it was.
     */
    private val items = list.toMutableList()

    override fun getCount() = items.size

    override fun getItem(position: Int) = items[position]

    override fun getItemId(position: Int) = position.toLong()

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val view = convertView ?: LayoutInflater.from(ctx).inflate(R.layout.drive_file_single_row, parent, false)
        view.findViewById<TextView>(R.id.tv_file_name).text = formatMillisToDateWithTime(items[position], ctx)
        view.findViewById<ImageView>(R.id.img_delete_file).setOnClickListener {
            (ctx as CommunicatorDriveFile).dleteButtonClicked(ctx, position.toString())
            items.removeAt(position)
            notifyDataSetChanged()
        }
        return view
    }
}
