/*
 * Checks repeat rules directly: getProperDay picks the day a weekday-limited daily task may run,
 * and setRepeatAndNormalAlarm and getNextTime move a past repeating task forward by whole
 * intervals. The days helper builds the repeat JSON with a chosen day list in Calendar numbering.
 */
package com.belmemex.todo

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.Calendar

@RunWith(RobolectricTestRunner::class)
class RepeatRulesTest {
    private val ctx = RuntimeEnvironment.getApplication()
    private fun days(d: String) = """{"repeatgroup":"Daily","timevalue":"$d","untinltime":"0","dnd":"false"}"""

    @Test
    fun dailyStepKeepsAChosenDayElseWalksOnToTheNextOnePastSaturday() {
        val sat = Calendar.getInstance().apply {
            // Moves forward from today at 9:00 to the first Saturday, today included.
            timeInMillis = todayAt(9); while (this[Calendar.DAY_OF_WEEK] != Calendar.SATURDAY) add(Calendar.DAY_OF_MONTH, 1) }.timeInMillis
        // Saturday is Calendar day 7, so a chosen Saturday is kept as is; with only Monday (2) and
        // Wednesday (4) chosen, the next allowed day is Monday, two days on.
        assertEquals(sat.toString(), getProperDay(sat.toString(), days("[7]")))
        assertEquals((sat + 2 * AlarmManager.INTERVAL_DAY).toString(), getProperDay(sat.toString(), days("[2, 4]")))
    }

    @Test
    fun repeatsStepPastNowByWholeIntervalsAndStopAtTheUntilEnd() {
        val now = System.currentTimeMillis()
        val minute = """{"repeatgroup":"Minute","timevalue":"15","untinltime":"0","dnd":"false"}"""
        // Set 95 minutes ago with a 15-minute repeat: seven steps give -95 + 105 = 10 minutes from
        // now, the expected trigger.
        val id = insertTask(ctx, "Stretch", now - 95 * mTime.MINUTE, GROUP_OTHERS, Status.pending, minute, "Minute")
        val am = ctx.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        setRepeatAndNormalAlarm(getSingleRowFromRecord(DbHelper(ctx).getRecorde(id)), ctx, am,
            PendingIntent.getBroadcast(ctx, id.toInt(), Intent(ctx, AlarmTrigerReciver::class.java), 0))
        val alarm = shadowOf(am).peekNextScheduledAlarm()!!
        assertEquals(listOf(now + 10 * mTime.MINUTE, 15 * mTime.MINUTE), listOf(alarm.triggerAtTime, alarm.interval))
        val r = getSingleRowFromRecord(DbHelper(ctx).getRecorde(id))
        // The row itself must be rewritten to the new trigger time and marked upcoming.
        assertEquals(listOf(alarm.triggerAtTime.toString(), Status.upcoming), listOf(r.TIME, r.STATUS))

        val until = now - 8 * mTime.HOUR - 30 * mTime.MINUTE
        // From now minus 10 hours with an until mark at now minus 8h30m, the expected result is
        // now minus 7 hours, three hourly steps, rather than a time past now.
        assertEquals(now - 7 * mTime.HOUR, getNextTime(now - 10 * mTime.HOUR, mTime.HOUR, id, ctx, until.toString()))
    }
}
