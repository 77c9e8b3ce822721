/*
 * A click action that cancels the AlertDialog stored in the shared Ref when invoked.
 */
package com.belmemex.todo

import android.app.AlertDialog
import android.view.View

import kotlin.jvm.internal.Ref

class TimeRangeCancelAction(
    private val dialog: Ref.ObjectRef<AlertDialog>
) : (View?) -> Unit {
    override fun invoke(it: View?) {
       dialog.element.cancel()
    }
}
