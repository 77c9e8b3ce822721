/*
 * Fills a dialog builder with yes and no buttons; yes shows the activity's bcdialog and imports
 * the database from the activity's storage path.
 */
package com.belmemex.todo

import org.jetbrains.anko.AlertDialogBuilder

internal class RestoreDialog(private val activity: MyBaseActivity,
        private val sqLiteImporterExporter: SQLiteImporterExporter) : Function1<AlertDialogBuilder, Unit> {
    override fun invoke(builder: AlertDialogBuilder) {
        builder.positiveButton(activity.getString(R.string.yes)) {
            activity.bcdialog.show()
            sqLiteImporterExporter.importDataBase(activity.getStoragePath())
        }
        builder.negativeButton(activity.getString(R.string.no)) {}
    }

}
