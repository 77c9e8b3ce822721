package com.belmemex.todo

import android.app.AlertDialog
import android.content.Intent
import android.os.Looper
import android.support.design.widget.BottomNavigationView
import android.view.View
import android.widget.CheckBox
import android.widget.DatePicker
import android.widget.ListView
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import java.util.Calendar

@RunWith(RobolectricTestRunner::class)
class ListTillYesterdayActivityTest {
    private val ctx = RuntimeEnvironment.getApplication()

    private fun open(): ListTillYesterdayActivity {
        val list = Robolectric.buildActivity(ListActivity::class.java, Intent(ctx, ListActivity::class.java)
                .putExtra(Key.myAction, Key.toInsert).putExtra(Key.from, GROUP_WORK)
                .putExtra(Key.statusGroup, Status.firstRow).putExtra(Key.selectionId, "0")).setup().get()
        list.findViewById<View>(R.id.btn_till_yesterday).performClick()
        val started = shadowOf(list).nextStartedActivity
        val a = Robolectric.buildActivity(ListTillYesterdayActivity::class.java, started).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        return a
    }

    private fun rows(a: ListTillYesterdayActivity): List<View> {
        val lv = a.findViewById<ListView>(R.id.listView)
        lv.measure(0, 0); lv.layout(0, 0, 480, 2000)
        return (0 until lv.childCount).map { lv.getChildAt(it) }
    }

    private fun texts(a: ListTillYesterdayActivity) = rows(a).map { it.findViewById<TextView>(R.id.tv_text).text.toString() }

    private fun status(id: String) = DbHelper(ctx).getRecorde(id).run { moveToFirst(); getString(getColumnIndex(DbInfo.COLUMN_STATUS)) }

    @Test
    fun oldTasksListTabsSelectEditAndDelete() {
        val a1 = insertTask(ctx, "Yesterday", todayAt(10, -1), GROUP_WORK, alarm = Alarm.off)
        insertTask(ctx, "Two days", todayAt(9, -2), GROUP_WORK, Status.done)
        insertTask(ctx, "Three days", todayAt(8, -3), GROUP_WORK)
        insertTask(ctx, "Today", todayAt(0), GROUP_WORK)
        val a = open()
        assertEquals(listOf("Yesterday", "Two days", "Three days"), texts(a))
        assertEquals(Status.pending, status(a1))

        val tabs = a.findViewById<BottomNavigationView>(R.id.top_navigation)
        tabs.selectedItemId = R.id.select_done
        assertEquals(listOf("Two days"), texts(a))
        tabs.selectedItemId = R.id.select_pending
        assertEquals(listOf("Yesterday"), texts(a))
        tabs.selectedItemId = R.id.select_all

        rows(a)[0].performClick()
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.bottom_layout).visibility)
        assertEquals("(1)", a.findViewById<CheckBox>(R.id.cb_select_all).text.toString())
        a.findViewById<View>(R.id.img_edit).performClick()
        val edit = shadowOf(a).nextStartedActivity
        assertEquals(InputActivity::class.java.name, edit.component!!.className)
        assertEquals(Key.toEdit, edit.getStringExtra(Key.myAction))
        assertEquals(a1, edit.getStringExtra(Key.id))

        a.findViewById<View>(R.id.ll_select_all).performClick()
        rows(a)
        assertEquals("(3)", a.findViewById<CheckBox>(R.id.cb_select_all).text.toString())
        assertEquals(View.GONE, a.findViewById<View>(R.id.ll_edit).visibility)
        a.findViewById<View>(R.id.img_delete).performClick()
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf<String>(), texts(a))
        assertEquals(1, DbHelper(ctx).getAll().count)
    }

    @Test
    fun moveToDateKeepsTimeOfDayAndMarkDoneOnPendingRow() {
        val id = insertTask(ctx, "Old call", todayAt(10, -2) + 25 * 60000, GROUP_WORK, Status.pending)
        val done = insertTask(ctx, "Old done", todayAt(8, -3), GROUP_WORK, Status.done)
        val a = open()
        val r = rows(a)
        assertEquals(View.VISIBLE, r[0].findViewById<View>(R.id.tv_mark_as_done).visibility)
        assertEquals(View.GONE, r[1].findViewById<View>(R.id.tv_mark_as_done).visibility)
        r[0].findViewById<View>(R.id.tv_mark_as_done).performClick()
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(Status.done, status(id))

        r.forEach { it.performClick() }
        a.findViewById<View>(R.id.tv_moveto_date).performClick()
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        val target = Calendar.getInstance().apply { add(Calendar.DAY_OF_MONTH, 3) }
        dialog.findViewById<DatePicker>(R.id.date_picker).updateDate(target[Calendar.YEAR], target[Calendar.MONTH], target[Calendar.DAY_OF_MONTH])
        dialog.findViewById<View>(R.id.tv_apply).performClick()
        assertEquals(" 2 " + a.getString(R.string.item_moved_to) + " " + formatMillisToDate(target.timeInMillis.toString(), a),
                ShadowToast.getTextOfLatestToast())
        val moved = DbHelper(ctx).getRecorde(id).apply { moveToFirst() }
        assertEquals((todayAt(10, 3) + 25 * 60000).toString(), moved.getString(moved.getColumnIndex(DbInfo.COLUMN_TIME)))
        assertEquals(Status.upcoming, moved.getString(moved.getColumnIndex(DbInfo.COLUMN_STATUS)))
        assertEquals(Status.upcoming, status(done))
        assertEquals(listOf<String>(), texts(a))
    }
}
