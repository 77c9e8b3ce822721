/*
 * A click action that dismisses, rather than cancels, the AlertDialog in the Ref, so no cancel
 * listener fires.
 */
package com.belmemex.todo

import android.app.AlertDialog
import android.view.View

import kotlin.jvm.internal.Ref

class PriorityListDismissAction(
    private val dialog: Ref.ObjectRef<AlertDialog>
) : (View?) -> Unit {
    override fun invoke(it: View?) {
        dialog.element.dismiss()
    }
}
