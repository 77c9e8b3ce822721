/*
 * Adds Allow and Cancel buttons to a dialog builder; Allow opens the intent from
 * getSettingsActivityIntent for a result under the stored request code.
 */
package com.belmemex.todo

import org.jetbrains.anko.AlertDialogBuilder

internal class SettingsDialog(private val activity: MyBaseActivity, private val requestCode: Int) : Function1<AlertDialogBuilder, Unit> {
    override fun invoke(builder: AlertDialogBuilder) {
        builder.positiveButton(activity.getString(R.string.allow)) {
            activity.startActivityForResult(getSettingsActivityIntent(activity), requestCode)
        }
        builder.negativeButton(activity.getString(R.string.cancel))
    }

}
