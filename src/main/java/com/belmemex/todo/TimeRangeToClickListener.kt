/*
 * A stateless click listener that hands its views to InputActivity.toSelected. Its constructor and
 * call put time before date, the reverse of the order in TimeRangeFromClickListener.
 */
package com.belmemex.todo

import android.view.View
import android.widget.DatePicker
import android.widget.TextView
import android.widget.TimePicker

class TimeRangeToClickListener(private val activity: InputActivity,
                               private val tvTime: TextView, private val tvDate: TextView,
                               private val timePicker: TimePicker, private val datePicker: DatePicker
                              ) : View.OnClickListener {
    override fun onClick(v: View?) {
      activity.toSelected(tvTime, tvDate, timePicker, datePicker)
    }
}
