/*
 * Cancel listener whose onCancel does nothing when a dialog is cancelled.
 */
package com.belmemex.todo

import android.content.DialogInterface

internal object NoOpCancelListener : DialogInterface.OnCancelListener {
    override fun onCancel(dialog: DialogInterface) {
    }

}
