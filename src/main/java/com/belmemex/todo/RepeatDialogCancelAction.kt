/*
 * A click action that cancels the AlertDialog held in the Ref, so any cancel listener on it runs.
 */
package com.belmemex.todo

import android.app.AlertDialog
import android.view.View

import kotlin.jvm.internal.Ref

class RepeatDialogCancelAction(
    private val dialog: Ref.ObjectRef<AlertDialog>
) : (View?) -> Unit {
    override fun invoke(it: View?) {
        dialog.element.cancel()
    }

}
