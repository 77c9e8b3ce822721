/*
 * Forwards a click to InputActivity.fromSelected, passing the date view, time view, date picker
 * and time picker fixed at construction.
 */
package com.belmemex.todo

import android.view.View
import android.widget.DatePicker
import android.widget.TextView
import android.widget.TimePicker

class FromSelectedClickListener (
    private val activity: InputActivity,
    private val tvDate: TextView,
    private val tvTime: TextView,
    private val datePicker: DatePicker,
    private val timePicker: TimePicker
) : View.OnClickListener{

    override fun onClick(p0: View) {
       activity.fromSelected(tvDate, tvTime, datePicker, timePicker)
    }
}
