/*
 * Adds Allow and Cancel buttons to a dialog builder; Allow asks the activity to request the one
 * stored permission, with the result coming back under the stored request code.
 */
package com.belmemex.todo

import org.jetbrains.anko.AlertDialogBuilder

internal class PermissionDialog(private val activity: MyBaseActivity,
        private val permission: String,
        private val requestCode: Int) : Function1<AlertDialogBuilder, Unit> {
    override fun invoke(builder: AlertDialogBuilder) {
        builder.positiveButton(activity.getString(R.string.allow)) {
            activity.requestPermissions(arrayOf(permission), requestCode)
        }
        builder.negativeButton(activity.getString(R.string.cancel))
    }

}
