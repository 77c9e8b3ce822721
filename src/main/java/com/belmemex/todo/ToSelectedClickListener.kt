/*
 * Forwards a click to InputActivity.toSelected, passing the time view, date view, time picker and
 * date picker fixed at construction.
 */
package com.belmemex.todo

import android.view.View
import android.widget.DatePicker
import android.widget.TextView
import android.widget.TimePicker

class ToSelectedClickListener(
    private val activity: InputActivity,
    private val tvTime: TextView,
    private val tvDate: TextView,
    private val timePicker: TimePicker,
    private val datePicker: DatePicker
)  : View.OnClickListener{
    override fun onClick(p0: View?) {
        activity.toSelected(tvTime, tvDate, timePicker, datePicker)
    }
}
