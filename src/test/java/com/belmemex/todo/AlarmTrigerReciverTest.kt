/*
 * Robolectric tests for the alarm receiver and for reTriggerAlarms. A fired alarm for a row either
 * starts an activity that carries the row id or stays silent, and the tests then check the row's
 * stored status and time. Rows come from insertTask with a repeat JSON built by rep. clockAt pins
 * the local hour by replacing the default time zone, and restoreZone puts the zone back after each
 * test.
 */
package com.belmemex.todo

import android.app.AlarmManager
import android.app.Application
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.preference.PreferenceManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.Calendar
import java.util.SimpleTimeZone
import java.util.TimeZone

@RunWith(RobolectricTestRunner::class)
class AlarmTrigerReciverTest {
    private val ctx: Application = RuntimeEnvironment.getApplication()
    private val zone = TimeZone.getDefault()

    @After
    fun restoreZone() = TimeZone.setDefault(zone)

    /** Puts the local clock at hour:00 by choosing the time zone. */
    private fun clockAt(hour: Int) {
        // Offset is the target hour minus the time since UTC midnight, so local time reads exactly
        // hour:00 now; e.g. at 15:00 UTC, hour 12 gives 43200000 − 54000000 = −3 h.
        var offset = hour * 3600000L - System.currentTimeMillis() % 86400000L
        // Folds the offset into ±12 h, reaching the same local hour with a nearer zone; e.g. hour
        // 0 at 14:00 UTC gives −14 h, folded to +10 h.
        if (offset > 43200000L) offset -= 86400000L
        if (offset < -43200000L) offset += 86400000L
        TimeZone.setDefault(SimpleTimeZone(offset.toInt(), "pinned"))
    }

    /**
     * The repeat column's JSON with its keys spelled as stored; there is no end time (0) and no
     * do-not-disturb unless asked.
     */
    private fun rep(group: String, value: String = "1", until: Long = 0, dnd: Boolean = false) =
        """{"repeatgroup":"$group","timevalue":"$value","untinltime":"$until","dnd":"$dnd"}"""

    /** Fires the alarm of row [id] and gives back the activity it started, if any. */
    private fun fire(id: String): Intent? {
        // Calls the receiver directly, with the row id passed as an int under keyJobId.
        AlarmTrigerReciver().onReceive(ctx, Intent(ctx, AlarmTrigerReciver::class.java).putExtra(keyJobId, id.toInt()))
        // Takes the next started activity off the shadow's queue, or null if the receiver started
        // none.
        return shadowOf(ctx).nextStartedActivity
    }

    @Test
    fun untilEndMarksDoneAndDailyRingsOnlyOnChosenWeekdays() {
        val now = System.currentTimeMillis()
        // An hourly repeat whose end passed an hour ago must stay silent and mark the row done.
        val ended = insertTask(ctx, "Ended", now - 7200000, GROUP_WORK, repeat = rep("Hourly", until = now - 3600000), repeatTag = "Hourly")
        assertNull(fire(ended))
        assertEquals(Status.done, storedColumn(ctx, ended, DbInfo.COLUMN_STATUS))

        val today = Calendar.getInstance()[Calendar.DAY_OF_WEEK]
        // Tomorrow's weekday in Calendar's 1–7 numbering; e.g. Saturday 7 gives 7 % 7 + 1 = 1,
        // Sunday.
        val other = today % 7 + 1
        val skipped = insertTask(ctx, "Gym", todayAt(7), GROUP_WORK, repeat = rep("Daily", "[$other]"), repeatTag = "Daily")
        assertNull(fire(skipped))
        // The skipped alarm must have moved the stored time to a day falling on the chosen
        // weekday.
        val next = Calendar.getInstance().apply { timeInMillis = storedColumn(ctx, skipped, DbInfo.COLUMN_TIME)!!.toLong() }
        assertEquals(other, next[Calendar.DAY_OF_WEEK])

        val rings = insertTask(ctx, "Run", todayAt(7), GROUP_WORK, repeat = rep("Daily", "[$today, $other]"), repeatTag = "Daily")
        // When today is among the chosen days, the started activity carries the row id under
        // Key.id.
        assertEquals(rings.toInt(), fire(rings)!!.getIntExtra(Key.id, 0))
    }

    @Test
    fun doNotDisturbWindowPlainAndAcrossMidnightHighPriorityIgnoresIt() {
        // Local noon, so windows built from todayAt(11), todayAt(13) and so on fall around the
        // firing time.
        clockAt(12)
        val prefs = PreferenceManager.getDefaultSharedPreferences(ctx)
        // commit writes synchronously, so the receiver sees the window before the next fire.
        fun window(from: Int, to: Int) = prefs.edit().putLong(Key.fromMillis, todayAt(from)).putLong(Key.toMillis, todayAt(to)).commit()
        fun task(priority: Int = Priority.normal) = insertTask(ctx, "Quiet", todayAt(12), GROUP_WORK,
            repeat = rep("Hourly", dnd = true), repeatTag = "Hourly", priority = priority)

        // From 11 to 13 contains noon, so the dnd task is silenced and left pending; a
        // high-priority one still rings.
        window(11, 13)
        val inside = task()
        assertNull(fire(inside))
        assertEquals(Status.pending, storedColumn(ctx, inside, DbInfo.COLUMN_STATUS))
        assertNotNull(fire(task(Priority.high)))

        // From 21 to 13 crosses midnight and still covers noon.
        window(21, 13)
        val wrapped = task()
        assertNull(fire(wrapped))
        assertEquals(Status.pending, storedColumn(ctx, wrapped, DbInfo.COLUMN_STATUS))

        // From 13 to 11 also crosses midnight but leaves noon out, so the task rings.
        window(13, 11)
        assertNotNull(fire(task()))
    }

    @Test
    fun reTriggerAlarmsSetsAlarmsAndReportsMissedRows() {
        val now = System.currentTimeMillis()
        // A one-time row in the past is the missed one: it turns pending and gets a notification.
        val missed = insertTask(ctx, "Missed call", now - 3600000, GROUP_WORK)
        insertTask(ctx, "Old done", now - 7200000, GROUP_WORK, Status.done)
        val later = insertTask(ctx, "Later", now + 3600000, GROUP_WORK)
        val hourly = insertTask(ctx, "Water", now - 5400000, GROUP_WORK, repeat = rep("Hourly"), repeatTag = "Hourly")

        reTriggerAlarms(ctx)
        val alarms = shadowOf(ctx.getSystemService(Context.ALARM_SERVICE) as AlarmManager).scheduledAlarms
        // The set of request codes must be exactly the future row and the hourly row; the done row
        // and the missed row get no alarm.
        assertEquals(setOf(later.toInt(), hourly.toInt()), alarms.map { shadowOf(it.operation).requestCode }.toSet())
        // Each pending intent carries its own row id under keyJobId, matching its request code.
        alarms.forEach { assertEquals(shadowOf(it.operation).requestCode, shadowOf(it.operation).savedIntent.getIntExtra(keyJobId, 0)) }
        assertEquals(Status.pending, storedColumn(ctx, missed, DbInfo.COLUMN_STATUS))
        assertEquals(Status.upcoming, storedColumn(ctx, later, DbInfo.COLUMN_STATUS))
        // The past hourly row was moved forward past now.
        assert(storedColumn(ctx, hourly, DbInfo.COLUMN_TIME)!!.toLong() > now)
        val nm = shadowOf(ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
        // With one missed row, the notification's title is that row's text.
        assertEquals("Missed call", nm.allNotifications.single().extras.getString("android.title"))

        insertTask(ctx, "A", now - 600000, GROUP_WORK)
        insertTask(ctx, "B", now - 300000, GROUP_WORK)
        reTriggerAlarms(ctx)
        // Two new missed rows give one summary whose count is 2, so the row already turned pending
        // is not counted again.
        assertEquals("You have 2 missed alarms", nm.allNotifications.single().extras.getString("android.text"))
    }
}
