/*
 * Watches an EditTextView row and, when its edit mode ends, schedules AddNewItemRunnable so
 * another empty row may be appended.
 */
package com.belmemex.todo

import android.os.Handler
import android.widget.LinearLayout

import com.gregacucnik.EditTextView

class AddNewItemEditListener(val activity: InputActivity, val layout: LinearLayout) :
    EditTextView.EditTextViewListener {

    override fun onEditTextViewEditModeFinish(currentText: String?) {

        // The 1 ms post runs the check later on this thread's looper, not inside the edit-finish
        // callback.
        Handler().postDelayed(AddNewItemRunnable(this),1)

    }

    override fun onEditTextViewEditModeStart() {
        activity.toast(activity, "Start")

    }
}
