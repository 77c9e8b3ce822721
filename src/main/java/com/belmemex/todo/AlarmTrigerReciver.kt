/*
 * Handles a fired alarm broadcast by loading the reminder row for the intent's job id and deciding
 * whether to show it. Non-repeating reminders go straight to TransparentActivity. Repeating ones
 * go through three checks first: they are marked done once past their until time; daily ones have
 * their stored time advanced and stop on unselected weekdays; and any that fall inside the
 * do-not-disturb window from shared preferences are set to pending instead, unless they are high
 * priority.
 */
package com.belmemex.todo

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.preference.PreferenceManager
import android.util.Log
import java.util.Calendar
import kotlin.math.abs

class AlarmTrigerReciver:BroadcastReceiver(){
    override fun onReceive(context: Context, comingIntent: Intent) {
        // A missing extra gives 0. The same value is used for the row lookup and, as abs(id), is
        // passed to the activity.
        val id = comingIntent.getIntExtra(keyJobId,0)
        val reqCode = comingIntent.getIntExtra(Key.requestCode,0)
        val sharedPreferences :SharedPreferences= PreferenceManager.getDefaultSharedPreferences(context)
        sharedPreferences.edit()
        var db = DbHelper(context)
        var cursor = db.getRecorde(id.toString())


        // If no row matches the id, the receiver does nothing.
        if (cursor.count>0){
            cursor.moveToFirst()
            val repeat = cursor.getString(cursor.getColumnIndex(DbInfo.COLUMN_REPEAT))
            val priority = cursor.getString(cursor.getColumnIndex(DbInfo.COLUMN_PRIORITY))
            val timeFromDb = cursor.getString(cursor.getColumnIndex(DbInfo.COLUMN_TIME))
            val reminderGroup = cursor.getString(cursor.getColumnIndex(DbInfo.COLUMN_GROUP))
            cursor.close()

            var currentTime = Calendar.getInstance()
            Log.d("vw",reqCode.toString())
            // A negative request code marks this firing as a snooze, so storeSnooze is called with
            // an empty value before any other check.
            if (reqCode < 0) storeSnooze(id,"",context)


            // Reminders whose repeat equals the "none" string skip the until, weekday and
            // do-not-disturb checks below.
            if (repeat!=context.getString(R.string.none_en)) {
                val ocationMap = mapFromOcation(repeat)
                val calTime = Calendar.getInstance()
                // The !! throws if the occasion map has no until entry. Because of until>1, values
                // of 0 or 1 turn the end check off; otherwise a current time past until sets the
                // status to done, and no activity is shown.
                val until = ocationMap[Key.untilTime]!!.toLong()
                if (calTime.timeInMillis > until && until>1){
                    storeStatus(id, Status.done,context)
                    return
                }

                if (ocationMap[Key.repeatGroup] == context.getString(R.string.daily_en)){
                    // This runs before the weekday test, so the stored time moves forward even on
                    // days that then return without showing anything.
                    setProperNextDay(repeat,timeFromDb,db,id)
                    val today = Calendar.getInstance()
                    val timevalue = ocationMap[Key.timevalue]!!
                    val dayOfWeek = today.get(Calendar.DAY_OF_WEEK)
                    // Calendar numbers days 1 (Sunday) to 7 (Saturday). The day must appear in the
                    // list built from timevalue.
                    val isSelectedDay = creteMutableList(timevalue).contains(dayOfWeek)
                    if (!isSelectedDay) return
                }

                var startCalendar = Calendar.getInstance()
                startCalendar.timeInMillis =
                    sharedPreferences.getLong(Key.fromMillis, defalultFromTime())

                var endCalendar = Calendar.getInstance()
                endCalendar.timeInMillis =
                    sharedPreferences.getLong(Key.toMillis, defalutTomTime())


                // Minutes since midnight, so 22:30 gives 1350. s and e are built the same way from
                // the saved window bounds.
                val c: Int =
                    currentTime.get(Calendar.HOUR_OF_DAY) * 60 + currentTime.get(Calendar.MINUTE)

                val s = startCalendar.get(Calendar.HOUR_OF_DAY) * 60 +
                        startCalendar.get(Calendar.MINUTE)

                val e = endCalendar.get(Calendar.HOUR_OF_DAY) * 60 +
                        endCalendar.get(Calendar.MINUTE)


                // Do-not-disturb window, possibly wrapping past midnight; high priority ignores it
                if (ocationMap[Key.dnd]=="true" && priority!=context.getString(R.string.high_numeric)) {
                    // Example: s=1320 (22:00) and e=420 (07:00) take the wrapped branch, so c=1380
                    // is skipped and c=600 fires. Both bounds are exclusive. If s equals e, every
                    // minute except that one is skipped.
                    if (s < e) {
                        if (c > s && c < e) {
                            dndSkipAlarm(comingIntent, context, id)
                            return
                        }
                    } else {
                        if (c > s || c < e) {
                            dndSkipAlarm(comingIntent, context, id)
                            return
                        }
                    }
                }

            }

            var i = Intent(context, TransparentActivity::class.java)
            // The receiver's context is not an Activity, so starting one needs
            // FLAG_ACTIVITY_NEW_TASK.
            i.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            i.putExtra(Key.myRemainderText, comingIntent.getStringExtra(Key.myRemainderText))
            i.putExtra(Key.id, abs(id))
            i.putExtra(Key.reminderGroup,reminderGroup)
            context.startActivity(i)

        }

    }

    /**
     * A skipped alarm is only recorded as pending. Nothing is shown.
     */
    private fun dndSkipAlarm(
        comingIntent: Intent,
        context: Context,
        id: Int
    ) {

        storeStatus(id, Status.pending,context)


    }



}
