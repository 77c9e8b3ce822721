/*
 * A click listener that cancels the AlertDialog held in the shared Ref, reading it only when the
 * click arrives.
 */
package com.belmemex.todo

import android.app.AlertDialog
import android.view.View

import kotlin.jvm.internal.Ref

class AddNotesCancelListener(
    private val dialog: Ref.ObjectRef<AlertDialog>
) : View.OnClickListener {
    override fun onClick(p0: View?) {
        dialog.element.cancel()
    }
}
