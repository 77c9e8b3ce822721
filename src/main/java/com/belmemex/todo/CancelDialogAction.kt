/*
 * Cancels the dialog held in the shared reference when invoked; the reference must already hold
 * it.
 */
package com.belmemex.todo

import android.app.AlertDialog
import android.view.View
import kotlin.jvm.internal.Ref

class CancelDialogAction (private val dialog: Ref.ObjectRef<AlertDialog?>) : Function1<View?, Unit> {

    override fun invoke(it: View?) {
        dialog.element!!.cancel()
    }
}
