/*
 * A click listener that cancels the AlertDialog stored in the Ref, read at click time, so it can
 * be assigned later.
 */
package com.belmemex.todo

import android.app.AlertDialog
import android.view.View

import kotlin.jvm.internal.Ref

class ImagePopupCancelListener(
    private val dialog: Ref.ObjectRef<AlertDialog>
) : View.OnClickListener {
    override fun onClick(v: View?) {
        dialog.element.cancel()
    }
}
