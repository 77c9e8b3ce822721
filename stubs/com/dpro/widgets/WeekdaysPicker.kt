// Stand-in for WeekdaysPicker: a row of seven toggles, Sunday to Saturday, each tagged with its
// java.util.Calendar day number (1..7). Only the members this app calls.
package com.dpro.widgets

import android.content.Context
import android.util.AttributeSet
import android.util.TypedValue
import android.widget.LinearLayout
import android.widget.ToggleButton
import java.text.DateFormatSymbols
import java.util.Calendar

class WeekdaysPicker @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    LinearLayout(context, attrs) {

    private val toggles: Map<Int, ToggleButton>

    init {
        orientation = HORIZONTAL
        val names = DateFormatSymbols.getInstance().shortWeekdays
        toggles = (Calendar.SUNDAY..Calendar.SATURDAY).associateWith { day ->
            val toggle = ToggleButton(context)
            toggle.tag = day
            toggle.textOn = names[day]
            toggle.textOff = names[day]
            toggle.text = names[day]
            toggle.minWidth = 0
            toggle.minimumWidth = 0
            toggle.setPadding(0, toggle.paddingTop, 0, toggle.paddingBottom)
            toggle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f)
            addView(toggle, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
            toggle
        }
    }

    /** The chosen days as Calendar day numbers, in Calendar order. */
    val selectedDays: List<Int>
        get() = toggles.filterValues { it.isChecked }.keys.sorted()

    /** Turns the day on; numbers outside 1..7 are ignored. */
    fun selectDay(day: Int) {
        toggles[day]?.isChecked = true
    }

    /** Turns on exactly these days. */
    fun setSelectedDays(days: List<Int>) {
        toggles.forEach { (day, toggle) -> toggle.isChecked = day in days }
    }
}
