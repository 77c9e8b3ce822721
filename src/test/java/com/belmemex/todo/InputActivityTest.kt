/*
 * Robolectric tests for adding and editing a task on InputActivity. Each one taps through the
 * screen's dialogs and saves, then reads the stored row back as a column-to-text map and checks
 * the alarm that AlarmManager holds. list starts ListActivity for a group and a selection id,
 * which is how the add button and the task sheet's edit button lead to InputActivity. open then
 * builds InputActivity from the intent that screen started. FakeContacts answers contact queries
 * with one fixed contact and number.
 */
package com.belmemex.todo

import android.Manifest
import android.app.Activity
import android.app.AlarmManager
import android.app.Dialog
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.database.MatrixCursor
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import android.provider.ContactsContract
import android.speech.SpeechRecognizer
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import android.widget.DatePicker
import android.widget.EditText
import android.widget.TextView
import android.widget.TimePicker
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowSpeechRecognizer
import org.robolectric.shadows.ShadowToast
import java.util.Calendar

@RunWith(RobolectricTestRunner::class)
class InputActivityTest {
    private val ctx = RuntimeEnvironment.getApplication()
    /**
     * A getter, so each use reads the alarm manager's current schedule.
     */
    private val alarms get() = shadowOf(ctx.getSystemService(Context.ALARM_SERVICE) as AlarmManager)

    private fun open(intent: Intent) = Robolectric.buildActivity(InputActivity::class.java, intent).setup().get()
    private fun list(group: String, selection: String) = Robolectric.buildActivity(ListActivity::class.java,
        Intent(ctx, ListActivity::class.java).putExtra(Key.myAction, Key.toInsert).putExtra(Key.from, group)
            .putExtra(Key.statusGroup, Status.firstRow).putExtra(Key.selectionId, selection)).setup().get()
    private fun dialogView(id: Int) = ShadowAlertDialog.getLatestAlertDialog().findViewById<View>(id)
    private fun Dialog.tap(id: Int) = findViewById<View>(id).performClick()
    private fun click(a: Activity, id: Int) = a.findViewById<View>(id).performClick()
    private fun type(a: Activity, text: String) = a.findViewById<EditText>(R.id.et_task).setText(text)
    private fun text(a: Activity, id: Int) = a.findViewById<TextView>(id).text.toString()
    private fun cal(ms: Long) = Calendar.getInstance().apply { timeInMillis = ms }
    /**
     * Defaults to the last inserted row; maps each column name to its text value.
     */
    private fun row(id: String = DbHelper(ctx).getLastRecordIdDb()) = DbHelper(ctx).getRecorde(id).run {
        moveToFirst(); (0 until columnCount).associate { getColumnName(it) to getString(it) } }

    /** The date/time dialog set to [t] (its 5-minute step; the picker reports changes only), alarm on, applied. */
    private fun pickTime(a: Activity, t: Calendar) {
        click(a, R.id.tv_select_date_ll)
        (dialogView(R.id.date_picker) as DatePicker).updateDate(t[Calendar.YEAR], t[Calendar.MONTH], t[Calendar.DAY_OF_MONTH])
        (dialogView(R.id.time_picker) as TimePicker).apply {
            // The minute picker counts 5-minute steps, so minute 37 is set as 7; setting 8 first
            // makes sure a change is reported even when it already shows 7.
            hour = t[Calendar.HOUR_OF_DAY]; minute = (t[Calendar.MINUTE] / 5 + 1) % 12; minute = t[Calendar.MINUTE] / 5 }
        dialogView(R.id.tv_apply).performClick()
    }

    @Test
    fun j2AddFromTodayListStoresRowAndSetsAlarm() {
        // The all-groups list at selection 0; its add button starts InputActivity.
        val today = list(GROUP_ALL, "0")
        click(today, R.id.floatingActionButton)
        val a = open(shadowOf(today).nextStartedActivity)
        val groups = a.findViewById<RecyclerView>(R.id.rv_horizontal_group)
        assertEquals(View.VISIBLE, groups.visibility)
        // The group strip is shown and the screen starts on Work.
        assertEquals("Work", a.title.toString())
        // The second group in the strip is Family, which the saved row must carry.
        groups.getChildAt(1).findViewById<View>(R.id.ll_root_layout).performClick()
        click(a, R.id.tv_priority_ll)
        dialogView(R.id.rb_high).performClick()
        val at = cal(todayAt(10, 1) + 35 * 60000)
        pickTime(a, at)
        type(a, "Write the report")
        click(a, R.id.btn_save)

        val id = DbHelper(ctx).getLastRecordIdDb()
        val r = row(id)
        // High priority is stored as "1"; no repeat is stored as "None"; picking a time turns the
        // alarm on.
        assertEquals(listOf("Write the report", at.timeInMillis.toString(), "1", GROUP_FAMILY, Status.upcoming, "None", Alarm.on),
            listOf(DbInfo.COLUMN_TEXT, DbInfo.COLUMN_TIME, DbInfo.COLUMN_PRIORITY, DbInfo.COLUMN_GROUP,
                DbInfo.COLUMN_STATUS, DbInfo.COLUMN_REPEAT_TAG, DbInfo.COLUMN_ALARM_TURN).map { r[it] })
        assertEquals("None", mapFromOcation(r[DbInfo.COLUMN_REPEAT]!!)["repeatgroup"])
        val alarm = alarms.peekNextScheduledAlarm()!!
        assertEquals(at.timeInMillis, alarm.triggerAtTime)
        // The alarm fires at the picked time and its request code is the new row id.
        assertEquals(id.toInt(), shadowOf(alarm.operation).requestCode)
        assertTrue(ShadowToast.showedToast("Task saved to Family"))
        assertTrue(a.isFinishing)
    }

    @Test
    fun saveRefusesEmptyOrShortTextAndAPastTimeWithTheAlarmOn() {
        val now = Calendar.getInstance()
        val a = newTaskScreen(ctx)
        val et = a.findViewById<EditText>(R.id.et_task)
        click(a, R.id.btn_save)
        // Empty text is refused first, then text shorter than three characters.
        assertEquals(ctx.getString(R.string.enter_something), et.error.toString())
        type(a, "ab")
        click(a, R.id.btn_save)
        assertEquals(ctx.getString(R.string.min_3_character), et.error.toString())
        type(a, "abc")
        // Now, with its minute rounded down to the 5-minute step, is not after now, so saving with
        // the alarm on is refused.
        pickTime(a, now)
        click(a, R.id.btn_save)
        assertEquals(ctx.getString(R.string.selected_time_is_over), ShadowToast.getTextOfLatestToast())
        // Nothing is stored, no alarm is set and the screen stays open.
        assertEquals(0, DbHelper(ctx).getAll().count)
        assertEquals(0, alarms.scheduledAlarms.size)
        assertFalse(a.isFinishing)
    }

    @Test
    fun j3DailyTillADateMovesToTheChosenDayAndSetsARepeatingAlarm() {
        val a = newTaskScreen(ctx)
        val start = todayAt(9, 1)
        pickTime(a, cal(start))
        click(a, R.id.tv_repeat_ll)
        val repeat = ShadowAlertDialog.getLatestAlertDialog()
        repeat.tap(R.id.rb_minute)
        // The do-not-disturb box shows for minute repeats and is hidden for daily ones.
        assertEquals(View.VISIBLE, repeat.findViewById<View>(R.id.cb_disturb).visibility)
        repeat.tap(R.id.rb_daily)
        assertEquals(View.GONE, repeat.findViewById<View>(R.id.cb_disturb).visibility)
        repeat.tap(R.id.btn_applay)
        assertEquals(ctx.getString(R.string.please_select_at_least_a_day), ShadowToast.getTextOfLatestToast())
        // Daily with no weekday chosen shows a toast and keeps the dialog open.
        assertTrue(repeat.isShowing)
        val day = cal(todayAt(9, 3))[Calendar.DAY_OF_WEEK]
        // DAY_OF_WEEK is 1-based and the weekday row's children are 0-based.
        repeat.findViewById<ViewGroup>(R.id.weekdays_dayly).getChildAt(day - 1).performClick()
        // Sets an end date; the stored end must fall on the same day as till.
        repeat.tap(R.id.rb_till_date)
        val till = cal(todayAt(9, 10))
        (dialogView(R.id.date_picker) as DatePicker).updateDate(till[Calendar.YEAR], till[Calendar.MONTH], till[Calendar.DAY_OF_MONTH])
        dialogView(R.id.tv_apply).performClick()
        repeat.tap(R.id.btn_applay)
        type(a, "Water the plants")
        click(a, R.id.btn_save)

        val r = row()
        // Start is one day ahead and the only chosen weekday is three days ahead, so the saved
        // time moves by 2 days.
        val expected = start + 2 * AlarmManager.INTERVAL_DAY
        assertEquals(expected.toString(), r[DbInfo.COLUMN_TIME])
        assertEquals("Daily", r[DbInfo.COLUMN_REPEAT_TAG])
        val json = mapFromOcation(r[DbInfo.COLUMN_REPEAT]!!)
        // The weekday list is stored as text, with the end flag set and do-not-disturb off.
        assertEquals(listOf("Daily", "[$day]", "true", "false"),
                listOf(json["repeatgroup"], json["timevalue"], json["untinlboolian"], json["dnd"]))
        assertTrue(isSameDay(till, cal(json["untinltime"]!!.toLong())))
        val alarm = alarms.peekNextScheduledAlarm()!!
        assertEquals(expected, alarm.triggerAtTime)
        // A daily repeat sets an alarm that repeats every day.
        assertEquals(AlarmManager.INTERVAL_DAY, alarm.interval)
    }

    /** The contacts provider: one contact with a phone, and its number. */
    class FakeContacts : ContentProvider() {
        override fun onCreate() = true
        /**
         * Phone queries return the number; any other query returns contact 7, marked as having a
         * phone.
         */
        override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) =
            if (uri.path!!.startsWith("/data/phones")) MatrixCursor(arrayOf("data1")).apply { addRow(arrayOf("555-0100")) }
            else MatrixCursor(arrayOf("_id", "has_phone_number", "display_name")).apply { addRow(arrayOf("7", "1", "Ann")) }
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, v: ContentValues?): Uri? = null
        override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
        override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
    }

    private fun speak(words: String) {
        val recognizer = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer())
        // The recognizer must have been started before results are fed to it.
        assertNotNull(recognizer.lastRecognizerIntent)
        recognizer.triggerOnPartialResults(Bundle().apply { putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf(words)) })
        // Lets the posted result handling run before the asserts.
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun j4VoiceTextContactNumberAndNotesAreSaved() {
        shadowOf(ctx).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.RECORD_AUDIO)
        // Registers FakeContacts under the contacts authority, so contact queries reach it.
        Robolectric.buildContentProvider(FakeContacts::class.java).create(ContactsContract.AUTHORITY)
        val a = newTaskScreen(ctx)
        click(a, R.id.btn_voice)
        // The spoken words become the task text, and the contact chooser row appears.
        speak("Call Ann about the keys")
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.rl_choose_contact).visibility)
        click(a, R.id.img_open_contact)
        val pick = shadowOf(a).nextStartedActivityForResult
        assertEquals(PICK_CONTACT, pick.requestCode)
        // The picked contact's uri ends in id 7, which leads to the number shown.
        shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, "7")))
        assertEquals("555-0100", text(a, R.id.tv_choose_contact))

        click(a, R.id.tv_addnote_ll)
        (dialogView(R.id.et_notes) as EditText).setText("Bring ")
        dialogView(R.id.img_voice_to_text).performClick()
        // Spoken words are appended to the note text already typed.
        a.onBeginningOfSpeech()
        speak("the spare set")
        dialogView(R.id.tv_apply).performClick()
        assertEquals(ctx.getString(R.string.show_note), text(a, R.id.tv_addnote_tv))
        click(a, R.id.btn_save)

        val r = row()
        // The note is stored as typed text plus the spoken words and a trailing space; with no
        // time picked the alarm stays off and none is set.
        assertEquals(listOf("Call Ann about the keys", "555-0100", "Bring the spare set ", Alarm.off),
            listOf(DbInfo.COLUMN_TEXT, DbInfo.COLUMN_DATA, DbInfo.COLUMN_NOTE, DbInfo.COLUMN_ALARM_TURN).map { r[it] })
        assertEquals(0, alarms.scheduledAlarms.size)
    }

    @Test
    fun j5EditFromTheTaskSheetLoadsTheRowUpdatesItAndResetsItsAlarm() {
        // Every 2 hours with do-not-disturb on, carried through the edit unchanged.
        val hourly = """{"repeatgroup":"Hourly","timevalue":"2","untinltime":"0","dnd":"true"}"""
        val id = insertTask(ctx, "Call the landlord", todayAt(10, 2), GROUP_PERSONAL, repeat = hourly, repeatTag = "Hourly", priority = Priority.high)
        val subtasks = """[{"subtask":"Find the receipt","done":false}]"""
        DbHelper(ctx).updateRecorde(id, ContentValues().apply {
            put(DbInfo.COLUMN_NOTE, "Rent is due"); put(DbInfo.COLUMN_DATA, "555-0100"); put(DbInfo.COLUMN_SUBTASK, subtasks) })
        // Selecting the row id opens its task sheet, whose edit button starts InputActivity.
        val sheetList = list(GROUP_PERSONAL, id)
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.btn_edit).performClick()
        val a = open(shadowOf(sheetList).nextStartedActivity)
        assertEquals("Call the landlord", a.findViewById<EditText>(R.id.et_task).text.toString())
        // The contact number, the priority label, and the note and list labels are loaded from the
        // row.
        assertEquals(listOf("555-0100", "High", ctx.getString(R.string.show_note), ctx.getString(R.string.show_list)),
            listOf(R.id.tv_choose_contact, R.id.tv_priority_tv, R.id.tv_addnote_tv, R.id.tv_subtask_tv).map { text(a, it) })
        type(a, "Call the landlord today")
        click(a, R.id.btn_save)

        // Still one row: saving an edit updates the row in place.
        assertEquals(1, DbHelper(ctx).getAll().count)
        val r = row(id)
        assertEquals(listOf("Call the landlord today", "555-0100", "Rent is due", subtasks, "1", GROUP_PERSONAL, "Hourly"),
            listOf(DbInfo.COLUMN_TEXT, DbInfo.COLUMN_DATA, DbInfo.COLUMN_NOTE, DbInfo.COLUMN_SUBTASK, DbInfo.COLUMN_PRIORITY,
                DbInfo.COLUMN_GROUP, DbInfo.COLUMN_REPEAT_TAG).map { r[it] })
        // The stored repeat keeps every value and gains an end flag set to false.
        assertEquals(mapFromOcation(hourly) + ("untinlboolian" to "false"), mapFromOcation(r[DbInfo.COLUMN_REPEAT]!!))
        assertTrue(ShadowToast.showedToast(ctx.getString(R.string.updated)))
        val alarm = alarms.peekNextScheduledAlarm()!!
        // The alarm is set again at the row's time, repeating every 2 hours, under the row id.
        assertEquals(listOf(todayAt(10, 2), 2 * AlarmManager.INTERVAL_HOUR, id.toLong()),
            listOf(alarm.triggerAtTime, alarm.interval, shadowOf(alarm.operation).requestCode.toLong()))
    }
}
