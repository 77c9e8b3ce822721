package com.belmemex.todo

import android.content.Context
import android.support.v7.widget.AppCompatCheckBox
import android.util.AttributeSet

/**
 * The tick box of a sub-task row in the task sheet.
 */
class CircleCheckBox(context: Context, attrs: AttributeSet? = null) : AppCompatCheckBox(context, attrs) {
    fun getChecked() = isChecked
}
