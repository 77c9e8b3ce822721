/*
 * Click handler that cancels an AlertDialog held in a Ref, reading the dialog only at click time.
 */
package com.belmemex.todo

import android.app.AlertDialog
import android.view.View
import kotlin.jvm.internal.Ref

internal class CancelDialogClick(private val dialog: Ref.ObjectRef<AlertDialog>) : Function1<View?, Unit> {
    override fun invoke(view: View?) {
        dialog.element.cancel()
    }

}
