/*
 * A stateless singleton cancel listener, and its onCancel takes no action.
 */
package com.belmemex.todo

import android.content.DialogInterface

object ImagePopupOnCancelListener : DialogInterface.OnCancelListener {
    override fun onCancel(dialog: DialogInterface?) {

    }
}
