/*
 * Drives the reminder screen as an alarm would: open fires AlarmTrigerReciver with an alarm intent
 * and builds TransparentActivity from the intent it started. The row's stored columns, the shadow
 * alarm list and the posted notifications show the effects. idle advances the main looper's clock
 * to fire the screen's timers, so waits of 29, 45 or 49 seconds test its timeouts. Tests cover
 * done, snooze, silence, the missed notice, high-priority resnooze, the contact actions and a
 * repeating task moving on.
 */
package com.belmemex.todo

import android.app.AlarmManager
import android.app.Application
import android.app.NotificationManager
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class TransparentActivityTest {
    private val ctx: Application = RuntimeEnvironment.getApplication()
    /**
     * A getter, so each read sees the alarms scheduled so far.
     */
    private val alarms get() = shadowOf(ctx.getSystemService(Context.ALARM_SERVICE) as AlarmManager).scheduledAlarms
    private val notifications get() = shadowOf(ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)

    /** Fires [alarm] (the row's own when null) and shows the reminder it starts. */
    private fun open(id: String, alarm: Intent? = null): ActivityController<TransparentActivity> {
        // Without an alarm intent, one is made with the row id as keyJobId.
        AlarmTrigerReciver().onReceive(ctx, alarm ?: Intent(ctx, AlarmTrigerReciver::class.java).putExtra(keyJobId, id.toInt()))
        // nextStartedActivity removes the intent it returns, so each open takes the reminder
        // started by its own fire.
        return Robolectric.buildActivity(TransparentActivity::class.java, shadowOf(ctx).nextStartedActivity).setup()
    }

    private fun click(a: TransparentActivity, view: Int) = a.findViewById<View>(view).performClick()

    private fun set(id: String, column: String, value: String) =
        DbHelper(ctx).updateRecorde(id, ContentValues().apply { put(column, value) })

    /**
     * Moves the main looper's clock ahead, running timers that fall due in that span.
     */
    private fun idle(seconds: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

    @Test
    fun alarmSetByTaskScreenShowsReminderAndDoneMarksItDone() {
        val time = System.currentTimeMillis() + 3600000
        val id = insertTask(ctx, "Buy milk", time, GROUP_WORK)
        // Edit mode on the stored row; setAlarm schedules its alarm, which must be the only one.
        Robolectric.buildActivity(InputActivity::class.java, Intent(ctx, InputActivity::class.java)
            .putExtra(Key.myAction, Key.toEdit).putExtra(Key.id, id)).setup().get().setAlarm(id, false)
        // The alarm's own saved intent is fired, so the reminder runs from what was actually
        // scheduled.
        val alarm = shadowOf(alarms.single().operation).savedIntent

        val reminder = open(id, alarm).get()
        // Showing a reminder marks the row pending until it is acted on.
        assertEquals(Status.pending, storedColumn(ctx, id, DbInfo.COLUMN_STATUS))
        assertEquals("Buy milk", reminder.findViewById<TextView>(R.id.tv_reminder_text_tv).text.toString())
        assertEquals("You got a task at " + formatMillisToTime(time.toString(), ctx) + ", Today!",
            reminder.findViewById<TextView>(R.id.tv_task_time).text.toString())
        click(reminder, R.id.btn_done)
        assertEquals(Status.done, storedColumn(ctx, id, DbInfo.COLUMN_STATUS))
        assertTrue(reminder.isFinishing)
    }

    @Test
    fun snoozeSetsAlarmAtChosenMinutesAndSilenceClosesAfter30s() {
        val id = insertTask(ctx, "Stretch", System.currentTimeMillis(), GROUP_WORK)
        val reminder = open(id).get()
        // Close-snooze reveals the snooze choices.
        click(reminder, R.id.btn_close_snooze)
        assertEquals(View.VISIBLE, reminder.findViewById<View>(R.id.hs_snooze).visibility)
        click(reminder, R.id.tv_snooze_10min)
        val snooze = alarms.single()
        // The request code is the negated row id, which keeps the snooze apart from a
        // PendingIntent made with the row id itself.
        assertEquals(-id.toInt(), shadowOf(snooze.operation).requestCode)
        // 10 minutes is 600000 ms; the lower bound leaves 70 s for time spent between the tap and
        // the check.
        assertTrue(snooze.triggerAtTime - System.currentTimeMillis() in 530000..600000)
        assertEquals(Status.upcoming, storedColumn(ctx, id, DbInfo.COLUMN_STATUS))
        // The chosen minutes are kept as text, then cleared when the snooze fires.
        assertEquals("10", storedColumn(ctx, id, DbInfo.COLUMN_SNOZE_TIME))
        assertTrue(reminder.isFinishing)

        val screen = open(id, shadowOf(snooze.operation).savedIntent)
        val again = screen.get()
        assertEquals("", storedColumn(ctx, id, DbInfo.COLUMN_SNOZE_TIME))
        // Silence, then a pause and resume as when the screen turns off and on.
        click(again, R.id.img_silant)
        // the screen turned off and on again: a silenced reminder stays silent and times out no more
        screen.pause().resume()
        // Still open at 29 s but closed by 49 s, and unlike the plain timeout no missed notice is
        // posted.
        idle(29)
        assertFalse(again.isFinishing)
        idle(20)
        assertTrue(again.isFinishing)
        assertTrue(notifications.allNotifications.isEmpty())
    }

    @Test
    fun noActionPostsMissedNoticeAndHighPrioritySnoozesUnderTwoRings() {
        val normal = insertTask(ctx, "Pay rent", System.currentTimeMillis(), GROUP_WORK)
        val a = open(normal).get()
        // With no action the screen closes within 45 s and posts one notice, titled with the task
        // text, on one channel; a normal task schedules no alarm.
        idle(45)
        assertTrue(a.isFinishing)
        assertEquals("Pay rent", notifications.allNotifications.single().extras.getString("android.title"))
        assertEquals(CHANNEL_ID, notifications.notificationChannels.single().id)
        assertTrue(alarms.isEmpty())

        val urgent = insertTask(ctx, "Pills", System.currentTimeMillis(), GROUP_WORK, priority = Priority.high)
        open(urgent)
        // A high-priority task snoozes itself instead: a negated-id alarm, ring count 1 and 5
        // snooze minutes.
        idle(45)
        assertEquals(-urgent.toInt(), shadowOf(alarms.single().operation).requestCode)
        assertEquals("1", storedColumn(ctx, urgent, DbInfo.COLUMN_RINGCOUNT))
        assertEquals("5", storedColumn(ctx, urgent, DbInfo.COLUMN_SNOZE_TIME))

        val rungTwice = insertTask(ctx, "Pills 2", System.currentTimeMillis(), GROUP_WORK, priority = Priority.high)
        set(rungTwice, DbInfo.COLUMN_RINGCOUNT, "2")
        // Already rung twice, so no further snooze is scheduled; the count stays at the single
        // Pills alarm.
        open(rungTwice)
        idle(45)
        assertEquals(1, alarms.size)
    }

    @Test
    fun contactRowCallSmsEditAndDelete() {
        val id = insertTask(ctx, "Call Bob", System.currentTimeMillis(), GROUP_FAMILY)
        set(id, DbInfo.COLUMN_DATA, "5551234")
        val a = open(id).get()
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.ll_contact_layout).visibility)
        assertEquals("5551234", a.findViewById<TextView>(R.id.tv_contact).text.toString())
        click(a, R.id.img_call)
        assertEquals(Intent.ACTION_CALL, shadowOf(a).nextStartedActivity.action)
        // After a call, no missed notice follows and the row is done.
        idle(46)
        assertTrue(notifications.allNotifications.isEmpty())
        assertEquals(Status.done, storedColumn(ctx, id, DbInfo.COLUMN_STATUS))

        val b = open(id).get()
        click(b, R.id.img_sms)
        // SMS opens an sms: URI with the number and also marks the row done.
        assertEquals("sms:5551234", shadowOf(b).nextStartedActivity.dataString)
        assertEquals(Status.done, storedColumn(ctx, id, DbInfo.COLUMN_STATUS))

        val c = open(id).get()
        click(c, R.id.img_edit)
        val edit = shadowOf(c).nextStartedActivity
        // Edit hands the row to the task screen in edit mode.
        assertEquals(InputActivity::class.java.name, edit.component!!.className)
        assertEquals(Key.toEdit, edit.getStringExtra(Key.myAction))

        click(open(id).get(), R.id.btn_delete)
        // Delete removes the row, so any column reads null.
        assertEquals(null, storedColumn(ctx, id, DbInfo.COLUMN_TIME))
    }

    @Test
    fun closingARepeatingReminderMovesItToItsNextTime() {
        val time = System.currentTimeMillis() - 60000
        // Repeats every 2 hours, with the time set a minute ago.
        val id = insertTask(ctx, "Drink water", time, GROUP_WORK,
            repeat = """{"repeatgroup":"Hourly","timevalue":"2","untinltime":"0","dnd":"false"}""", repeatTag = "Hourly")
        val reminder = open(id)
        click(reminder.get(), R.id.btn_done)
        // The next time is checked only after the screen is destroyed: the old time plus 7200000
        // ms, two hours, with status upcoming.
        reminder.pause().stop().destroy()
        assertEquals((time + 7200000).toString(), storedColumn(ctx, id, DbInfo.COLUMN_TIME))
        assertEquals(Status.upcoming, storedColumn(ctx, id, DbInfo.COLUMN_STATUS))
    }
}
