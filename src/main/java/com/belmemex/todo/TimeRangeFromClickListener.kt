/*
 * A stateless click listener that passes its date and time labels and pickers to
 * InputActivity.fromSelected, which does all of the work.
 */
package com.belmemex.todo

import android.view.View
import android.widget.DatePicker
import android.widget.TextView
import android.widget.TimePicker

class TimeRangeFromClickListener(
    private val activity: InputActivity, private val tvDate: TextView,
    private val tvTime: TextView, private val datePicker: DatePicker,
    private val timePicker: TimePicker
) : View.OnClickListener {

    override fun onClick(v: View?) {
       activity.fromSelected(tvDate,tvTime,datePicker,timePicker)
    }
}
