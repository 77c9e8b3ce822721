package com.belmemex.todo

import android.content.ContentValues
import com.anjlab.android.iab.v3.BillingProcessor
import android.content.Context
import android.content.Intent
import org.robolectric.Robolectric
import java.util.Calendar

/**
 * Rows put straight into the table, as the task screen would store them.
 */
fun insertTask(ctx: Context, text: String, time: Long, group: String, status: String = Status.upcoming,
               repeat: String = """{"repeatgroup":"None","timevalue":"0","untinltime":"0","dnd":"false"}""",
               repeatTag: String = "None", priority: Int = Priority.normal, alarm: String = Alarm.on): String {
    val helper = DbHelper(ctx)
    val cv = ContentValues()
    cv.put(DbInfo.COLUMN_TEXT, text)
    cv.put(DbInfo.COLUMN_TIME, time.toString())
    cv.put(DbInfo.COLUMN_PRIORITY, priority)
    cv.put(DbInfo.COLUMN_STATUS, status)
    cv.put(DbInfo.COLUMN_GROUP, group)
    cv.put(DbInfo.COLUMN_REPEAT, repeat)
    cv.put(DbInfo.COLUMN_REPEAT_TAG, repeatTag)
    cv.put(DbInfo.COLUMN_DATA, "")
    cv.put(DbInfo.COLUMN_ALARM_TURN, alarm)
    helper.insertRecord(helper.writableDatabase, cv)
    return helper.getLastRecordIdDb()
}

/**
 * A column of the stored row, or null once the row is gone.
 */
fun storedColumn(ctx: Context, id: String, column: String): String? =
    DbHelper(ctx).getRecorde(id).use { if (it.moveToFirst()) it.getString(it.getColumnIndex(column)) else null }

/**
 * The task screen opened to add a Work task, as the + button opens it.
 */
fun newTaskScreen(ctx: Context): InputActivity = Robolectric.buildActivity(InputActivity::class.java,
        Intent(ctx, InputActivity::class.java).putExtra(Key.myAction, Key.toInsert).putExtra(Key.from, GROUP_WORK))
        .setup().get()

/**
 * Today at the given hour, whatever the time now.
 */
fun todayAt(hour: Int, dayOffset: Int = 0): Long {
    val c = Calendar.getInstance()
    c.add(Calendar.DAY_OF_MONTH, dayOffset)
    c.set(Calendar.HOUR_OF_DAY, hour)
    c.set(Calendar.MINUTE, 0)
    c.set(Calendar.SECOND, 0)
    c.set(Calendar.MILLISECOND, 0)
    return c.timeInMillis
}

/**
 * Billing that answers paid for the given products. Only tests use it.
 */
class PaidBilling(ctx: Context, private vararg val paid: String) : BillingProcessor(ctx, null, null) {
    override fun isPurchased(productId: String?) = productId in paid
}
