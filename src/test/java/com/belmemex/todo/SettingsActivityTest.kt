/*
 * Checks the do-not-disturb range in settings end to end. pickRange sets the two time pickers
 * relative to now and applies them; the label and the stored preference millis must then match the
 * formatted range, and the alarm receiver must honour it. ring fires the receiver for a task and
 * returns whichever activity it started, or null.
 */
package com.belmemex.todo

import android.content.Intent
import android.preference.PreferenceManager
import android.view.View
import android.widget.TextView
import android.widget.TimePicker
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import java.util.Calendar

@RunWith(RobolectricTestRunner::class)
class SettingsActivityTest {
    private val ctx = RuntimeEnvironment.getApplication()

    private fun cal(millis: Long) = Calendar.getInstance().apply { timeInMillis = millis }

    /** Applies now+fromMin .. now+toMin in the DND dialog; returns that range as text. */
    private fun pickRange(a: SettingsActivity, fromMin: Int, toMin: Int): String {
        a.findViewById<View>(R.id.cheoose_dnd_time_range_layout).performClick()
        val d = ShadowAlertDialog.getLatestAlertDialog()
        val from = cal(System.currentTimeMillis() + fromMin * 60000L)
        val to = cal(System.currentTimeMillis() + toMin * 60000L)
        d.findViewById<TimePicker>(R.id.from_time_picker).apply { hour = from[Calendar.HOUR_OF_DAY]; minute = from[Calendar.MINUTE] }
        d.findViewById<View>(R.id.tv_to).performClick()
        d.findViewById<TimePicker>(R.id.to_time_picker).apply { hour = to[Calendar.HOUR_OF_DAY]; minute = to[Calendar.MINUTE] }
        d.findViewById<View>(R.id.tv_apply).performClick()
        // The expected text comes from the app's own formatter, so the assertions do not depend on
        // the time format.
        return getformatedTimeRange(from, to, a)
    }

    private fun ring(id: String): Intent? {
        AlarmTrigerReciver().onReceive(ctx, Intent(ctx, AlarmTrigerReciver::class.java).putExtra(keyJobId, id.toInt()))
        // Null when the receiver started no activity.
        return shadowOf(ctx).nextStartedActivity
    }

    @Test
    fun dndRangeIsPickedStoredShownAndReadByTheAlarm() {
        val a = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        val label = a.findViewById<TextView>(R.id.cheoose_dnd_time_range)
        // Before any choice the label shows the default range.
        assertEquals(getformatedTimeRange(cal(defalultFromTime()), cal(defalutTomTime()), a), label.text.toString())
        // An hour before to an hour after now, so now falls inside the range.
        val range = pickRange(a, -60, 60)
        assertEquals(range, label.text.toString())
        val prefs = PreferenceManager.getDefaultSharedPreferences(ctx)
        // Both ends are stored as millis under Key.fromMillis and Key.toMillis and must format to
        // the same text.
        assertEquals(range, getformatedTimeRange(cal(prefs.getLong(Key.fromMillis, 0)), cal(prefs.getLong(Key.toMillis, 0)), a))
        // Hourly repeat with dnd set to true, so the range applies to this task.
        val id = insertTask(ctx, "Stretch", todayAt(0), GROUP_PERSONAL, repeatTag = "Hourly",
                repeat = """{"repeatgroup":"Hourly","timevalue":"1","untinltime":"0","dnd":"true"}""")
        // Inside the range no reminder starts and the row stays pending.
        assertNull(ring(id))
        assertEquals(Status.pending, DbHelper(ctx).getRecorde(id).run { moveToFirst(); getString(getColumnIndex(DbInfo.COLUMN_STATUS)) })
        // Moved to one to two hours ahead, now falls outside and the reminder screen starts.
        pickRange(a, 60, 120)
        assertEquals(TransparentActivity::class.java.name, ring(id)!!.component!!.className)
    }
}
