/*
 * A checked-change callback for a subtask row: checking sets the row's EditTextView to a
 * near-white background, and unchecking changes nothing.
 */
package com.belmemex.todo

import android.graphics.Color
import android.widget.CompoundButton

import com.gregacucnik.EditTextView

class SubtaskCheckedListener(
    private val tvSubtask: EditTextView
) : (CompoundButton?, Boolean) -> Unit {
    override fun invoke(buttonView: CompoundButton?, isChecked: Boolean) {
        if (isChecked)
            tvSubtask.setBackgroundColor(Color.rgb(253, 253, 253))
    }

}
