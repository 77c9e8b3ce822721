/*
 * Fills a dialog builder with yes and no buttons; yes shows the activity's bcdialog and then
 * starts a backup through the given importer-exporter.
 */
package com.belmemex.todo

import org.jetbrains.anko.AlertDialogBuilder

internal class DbBackupDialog(private val activity: MyBaseActivity,
        private val sqLiteImporterExporter: SQLiteImporterExporter) : Function1<AlertDialogBuilder, Unit> {
    override fun invoke(builder: AlertDialogBuilder) {
        builder.positiveButton(activity.getString(R.string.yes)) {
            activity.bcdialog.show()
            activity.takeBackup(sqLiteImporterExporter)
        }
        builder.negativeButton(activity.getString(R.string.no)) {}
    }

}
