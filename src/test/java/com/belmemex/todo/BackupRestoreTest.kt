/*
 * Robolectric tests that drive MainActivity's backup and restore popups end to end, for device
 * storage and for Drive, and compare the task table before and after. The helpers open a popup row
 * from the menu, confirm the latest alert dialog, and run the main looper so that posted work
 * finishes before the asserts. Drive runs use PaidBilling so the purchase check passes, and the
 * sign-in result is fed back through receiveResult. The tests read the Drive backups back from the
 * .json and .data files under filesDir/drive.
 */
package com.belmemex.todo

import android.Manifest.permission.READ_EXTERNAL_STORAGE
import android.Manifest.permission.WRITE_EXTERNAL_STORAGE
import android.app.Activity
import android.app.AlarmManager
import android.content.ContentValues
import android.content.Context
import android.content.DialogInterface
import android.os.Environment
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.widget.ListView
import android.widget.TextView
import com.anjlab.android.iab.v3.BillingProcessor
import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class BackupRestoreTest {

    /**
     * Runs everything queued on the main looper, so toasts, dialogs and database work from
     * callbacks have happened.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Opens the backup or restore popup from the menu and taps one of its rows. */
    private fun tapPopupRow(activity: MainActivity, menuId: Int, rowId: Int) {
        shadowOf(activity).clickMenuItem(menuId)
        ShadowAlertDialog.getLatestAlertDialog().findViewById<View>(rowId).performClick()
        idle()
    }

    private fun confirm() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
    }

    /**
     * Task text mapped to status; rows with the same text would collapse into one entry.
     */
    private fun rows(ctx: Context): Map<String, String> {
        val c = DbHelper(ctx).getAll()
        val out = LinkedHashMap<String, String>()
        while (c.moveToNext()) out[c.getString(c.getColumnIndex(DbInfo.COLUMN_TEXT))] = c.getString(c.getColumnIndex(DbInfo.COLUMN_STATUS))
        c.close()
        return out
    }

    @Test
    fun deviceBackupThenRestoreBringsBackChangedRows() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val rent = insertTask(activity, "Pay rent", todayAt(12), GROUP_WORK, Status.pending)
        // Two days ahead, so the restore must set an alarm at exactly this time.
        val milkTime = System.currentTimeMillis() + 2 * 86400000L
        val milk = insertTask(activity, "Buy milk", milkTime, GROUP_FAMILY)

        // never asked: the dialog leads to the system prompt; refused there for good, the next
        // try sends to the app settings; back from there with it granted
        tapPopupRow(activity, R.id.backup, R.id.ll_device_storage)
        confirm()
        // The first confirm asks for write permission with its own request code, which Robolectric
        // shows as the permission activity.
        assertEquals(RequstCode.writeExternal, shadowOf(activity).lastRequestedPermission.requestCode)
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(activity).nextStartedActivityForResult.intent.action)
        // Refused without a rationale, the second try goes to the app's details settings instead
        // of the prompt.
        tapPopupRow(activity, R.id.backup, R.id.ll_device_storage)
        confirm()
        val settings = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.intent.action)
        shadowOf(activity.application).grantPermissions(WRITE_EXTERNAL_STORAGE, READ_EXTERNAL_STORAGE)
        // The backup goes ahead although the result is CANCELED, so the activity checks the
        // granted permission, not the result code.
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_CANCELED, null)
        idle()
        // The device backup lands at external storage / app name / database name.
        val backup = File(Environment.getExternalStorageDirectory(), activity.getString(R.string.app_name) + "/" + DbInfo.DB_NAME)
        assertTrue(backup.exists())
        assertEquals(activity.getString(R.string.backup_successful), ShadowToast.getTextOfLatestToast())

        // Changes made after the backup, so the restore can be seen undoing them: rent done, milk
        // deleted, Later added.
        storeStatus(rent.toInt(), Status.done, activity)
        DbHelper(activity).deleteRecorde(milk)
        insertTask(activity, "Later", todayAt(12, 1), GROUP_OTHERS)

        // a second backup asks before replacing; say no, so the first one stays
        tapPopupRow(activity, R.id.backup, R.id.ll_device_storage)
        assertEquals(activity.getString(R.string.do_you_want_to_replace), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message)
        // Declining keeps the first backup file, which the restore below must bring back.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick()

        // restore: read permission comes back through the permission result
        shadowOf(activity.application).denyPermissions(READ_EXTERNAL_STORAGE)
        // With a rationale due, the confirm dialog leads straight to the permission request.
        shadowOf(activity.packageManager).setShouldShowRequestPermissionRationale(READ_EXTERNAL_STORAGE, true)
        tapPopupRow(activity, R.id.restore, R.id.ll_device_storage)
        confirm()
        assertEquals(RequstCode.readExternal, shadowOf(activity).lastRequestedPermission.requestCode)
        shadowOf(activity.application).grantPermissions(READ_EXTERNAL_STORAGE)
        // 0 is PERMISSION_GRANTED; the grant leads on to the restore question.
        activity.onRequestPermissionsResult(RequstCode.readExternal, arrayOf(READ_EXTERNAL_STORAGE), intArrayOf(0))
        assertEquals(activity.getString(R.string.do_you_want_to_restore), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message)
        confirm()
        assertEquals(activity.getString(R.string.restore_success), ShadowToast.getTextOfLatestToast())
        // The table equals the first backup: rent pending again, milk back as upcoming, Later
        // gone.
        assertEquals(mapOf("Pay rent" to Status.pending, "Buy milk" to Status.upcoming), rows(activity))
        // The pending counter is refreshed after the restore.
        assertEquals("1", activity.findViewById<TextView>(R.id.tv_Pending).text.toString())
        val alarms = shadowOf(activity.getSystemService(AlarmManager::class.java)).scheduledAlarms
        // Restored future rows get their alarms set again.
        assertTrue(alarms.any { it.triggerAtTime == milkTime })
    }

    /** Drive row of the backup or restore popup, then the sign-in comes back with [result]. */
    private fun drive(activity: MainActivity, menuId: Int, result: Int = Activity.RESULT_OK) {
        // Taps the Drive row, then answers the sign-in activity it started.
        tapPopupRow(activity, menuId, R.id.tv_google_drive)
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, result, null)
        idle()
    }

    /**
     * Titles from the metadata files of the Drive entries, in sorted order.
     */
    private fun driveTitles(ctx: Context) = File(ctx.filesDir, "drive").listFiles { f -> f.name.endsWith(".json") }!!
            .map { JSONObject(it.readText()).getString("title") }.sorted()

    /**
     * The list of Drive backups in the latest dialog.
     */
    private fun backupList() = ShadowDialog.getLatestDialog().findViewById<ListView>(R.id.lv_drive_file)

    @Test
    fun driveBackupThenRestoreBringsBackChangedRows() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // A paid state for the Drive product, so the popup goes on to sign-in.
        activity.bp = PaidBilling(activity, P_ID_GOOGLE_DRIVE)
        val rent = insertTask(activity, "Pay rent", todayAt(12), GROUP_WORK, Status.pending)
        drive(activity, R.id.backup)
        assertEquals(activity.getString(R.string.backup_successful), ShadowToast.getTextOfLatestToast())

        Thread.sleep(5) // the two backups get distinct creation times, so the listing order is fixed
        storeStatus(rent.toInt(), Status.done, activity)
        val milkTime = System.currentTimeMillis() + 2 * 86400000L
        insertTask(activity, "Buy milk", milkTime, GROUP_FAMILY)
        drive(activity, R.id.backup)
        // Two backups plus the folder that holds them.
        val titles = driveTitles(activity)
        assertEquals(3, titles.size)
        // Sorted, the digit-named .txt backups come first and the folder entry last.
        assertEquals(myFolder, titles[2])
        assertTrue(titles.take(2).all { it.matches(Regex("\\d+\\.txt")) })

        // Restore must bring back the second backup's rows and drop Later.
        DbHelper(activity).deleteAll()
        insertTask(activity, "Later", todayAt(12, 1), GROUP_OTHERS)

        // restore: two backups listed; delete the older, then open the one left
        drive(activity, R.id.restore)
        val list = backupList()
        assertEquals(2, list.adapter.count)
        // Deleting row 0 removes it from the adapter and from Drive.
        list.adapter.getView(0, null, list).findViewById<View>(R.id.img_delete_file).performClick()
        idle()
        assertEquals(1, list.adapter.count)
        // The folder and one backup remain.
        assertEquals(2, driveTitles(activity).size)
        shadowOf(list).performItemClick(0)
        idle()
        assertEquals(activity.getString(R.string.restore_success), ShadowToast.getTextOfLatestToast())
        // The second backup had rent done and milk added.
        assertEquals(mapOf("Pay rent" to Status.done, "Buy milk" to Status.upcoming), rows(activity))
        val alarms = shadowOf(activity.getSystemService(AlarmManager::class.java)).scheduledAlarms
        assertTrue(alarms.any { it.triggerAtTime == milkTime })
    }

    private fun paidActivity() = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            .also { it.bp = PaidBilling(it, P_ID_GOOGLE_DRIVE) }

    /** Every row, every column, as text (null as ""). */
    private fun table(ctx: Context): List<Map<String, String>> {
        val c = DbHelper(ctx).getAll()
        val out = ArrayList<Map<String, String>>()
        while (c.moveToNext()) out.add(c.columnNames.associateWith { c.getString(c.getColumnIndex(it)) ?: "" })
        c.close()
        return out
    }

    @Test
    fun driveJsonKeepsEveryColumnAndTurnsPastUpcomingToPending() {
        val activity = paidActivity()
        // Quotes, a newline and braces in the text, a time long past and no alarm, to test how the
        // JSON is escaped and how past rows are handled.
        val past = insertTask(activity, "Say \"hi\"\nthen {go}", 1000L, GROUP_WORK, alarm = Alarm.off)
        insertTask(activity, "Ahead", System.currentTimeMillis() + 86400000L, GROUP_OTHERS, alarm = Alarm.off)
        DbHelper(activity).updateRecorde(past, ContentValues().apply {
            put(DbInfo.COLUMN_NOTE, "a\nb")
            // A newline in the note and a JSON string in the subtask column must come back
            // unchanged.
            put(DbInfo.COLUMN_SUBTASK, """[{"text":"x","checked":true}]""")
        })
        val before = table(activity)
        drive(activity, R.id.backup)
        DbHelper(activity).deleteAll()
        drive(activity, R.id.restore)
        shadowOf(backupList()).performItemClick(0)
        idle()
        // Only the past row changes: its status comes back pending; every other column, and the
        // future row, must match the table before the backup.
        val expected = before.map { if (it[DbInfo.COLUMN_ID] == past) it + (DbInfo.COLUMN_STATUS to Status.pending) else it }
        assertEquals(expected, table(activity))

        // a backup that does not read (cut short, or a value that is not text) leaves the rows
        for (bad in listOf("{\"data\":[", "{\"data\":[{\"${DbInfo.COLUMN_TEXT}\":5}]}")) {
            // Overwrites every backup data file with the broken content.
            File(activity.filesDir, "drive").listFiles { f -> f.name.endsWith(".data") }!!.forEach { it.writeText(bad) }
            drive(activity, R.id.restore)
            shadowOf(backupList()).performItemClick(0)
            idle()
            // The table is unchanged, so a backup that fails to read neither clears nor partly
            // inserts rows.
            assertEquals(expected, table(activity))
        }
    }

    @Test
    fun driveRefusedWhenUnpaidAndStopsWhenSignInFails() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val bought = ArrayList<String?>()
        // A billing processor with no paid product, which records each product that purchase is
        // asked for.
        activity.bp = object : BillingProcessor(activity, null, null) {
            override fun purchase(activity: Activity?, productId: String?) = bought.add(productId)
        }
        tapPopupRow(activity, R.id.backup, R.id.tv_google_drive)
        assertEquals(activity.getString(R.string.please_buy_this_product), ShadowToast.getTextOfLatestToast())
        // Unpaid, the Drive row shows a toast and starts no sign-in.
        assertNull(shadowOf(activity).nextStartedActivity)
        ShadowAlertDialog.getLatestAlertDialog().findViewById<View>(R.id.tv_by_button).performClick()
        // The buy button asks to purchase the Drive product once.
        assertEquals(listOf(P_ID_GOOGLE_DRIVE), bought)

        activity.bp = PaidBilling(activity, P_ID_GOOGLE_DRIVE)
        drive(activity, R.id.backup, Activity.RESULT_CANCELED)
        assertEquals(activity.getString(R.string.signin_failed), ShadowToast.getTextOfLatestToast())
        // A cancelled sign-in stops before anything is written to Drive.
        assertFalse(File(activity.filesDir, "drive").exists())
    }

    @Test
    fun restoreWithNoBackupSaysSo() {
        val activity = paidActivity()
        shadowOf(activity.application).grantPermissions(READ_EXTERNAL_STORAGE)
        // With no device backup file the row only shows a toast; there is no confirm dialog.
        tapPopupRow(activity, R.id.restore, R.id.ll_device_storage)
        assertEquals(activity.getString(R.string.no_backup_file), ShadowToast.getTextOfLatestToast())

        drive(activity, R.id.restore)
        // A Drive with no backup folder gives its own message.
        assertEquals(activity.getString(R.string.oops_backup_file_not_found), ShadowToast.getTextOfLatestToast())

        // the only backup deleted from the list: its message shows, and so on the next listing
        drive(activity, R.id.backup)
        drive(activity, R.id.restore)
        val message = ShadowDialog.getLatestDialog().findViewById<View>(R.id.tv_message)
        // With one backup listed, the empty-list message is hidden.
        assertEquals(View.GONE, message.visibility)
        backupList().adapter.getView(0, null, backupList()).findViewById<View>(R.id.img_delete_file).performClick()
        idle()
        // Deleting the last row shows the message in the open dialog.
        assertEquals(View.VISIBLE, message.visibility)
        assertEquals(listOf(myFolder), driveTitles(activity))
        drive(activity, R.id.restore)
        // Listing again finds no backups and shows the message from the start.
        assertEquals(0, backupList().adapter.count)
        assertEquals(View.VISIBLE, ShadowDialog.getLatestDialog().findViewById<View>(R.id.tv_message).visibility)
    }
}
