/*
 * Tests the old-tasks screen, reached through the list screen's old-tasks button so that it gets
 * the extras the list really passes. Rows are read only after measuring and laying out the
 * ListView by hand. Each confirmation is accepted on the latest alert dialog and followed by a
 * looper run. The tests cover the status tabs, selection, edit, mark done and delete, selection
 * surviving view reuse, the before-midnight bound and moving selected rows to another date.
 */
package com.belmemex.todo

import android.app.AlertDialog
import android.content.Intent
import android.os.Looper
import android.support.design.widget.BottomNavigationView
import android.view.View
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
        // The list opens for GROUP_WORK with the firstRow status; the intent started by its
        // old-tasks button then builds the screen under test.
        val list = Robolectric.buildActivity(ListActivity::class.java, Intent(ctx, ListActivity::class.java)
                .putExtra(Key.from, GROUP_WORK).putExtra(Key.statusGroup, Status.firstRow).putExtra(Key.selectionId, "0")).setup().get()
        list.findViewById<View>(R.id.btn_till_yesterday).performClick()
        return Robolectric.buildActivity(ListTillYesterdayActivity::class.java, shadowOf(list).nextStartedActivity).setup().get()
    }

    private fun rows(a: ListTillYesterdayActivity): List<View> {
        val lv = a.findViewById<ListView>(R.id.listView)
        // Measuring and then laying out at 480 by 2000 gives room for every test row, so
        // childCount equals the row count; call again after data changes to see the new rows.
        lv.measure(0, 0); lv.layout(0, 0, 480, 2000)
        return (0 until lv.childCount).map { lv.getChildAt(it) }
    }

    private fun texts(a: ListTillYesterdayActivity) = rows(a).map { it.findViewById<TextView>(R.id.tv_text).text.toString() }

    private fun confirm() {
        // Accepts the latest alert and runs the looper so the update it starts finishes before the
        // asserts.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun oldTasksFilterSelectEditMarkDoneAndDelete() {
        val y = insertTask(ctx, "Yesterday", todayAt(10, -1), GROUP_WORK, alarm = Alarm.off)
        insertTask(ctx, "Two days", todayAt(9, -2), GROUP_WORK, Status.done)
        val p = insertTask(ctx, "Three days", todayAt(8, -3), GROUP_WORK, Status.pending)
        val a = open()
        // Rows come newest first: yesterday, then two days ago, then three.
        assertEquals(listOf("Yesterday", "Two days", "Three days"), texts(a))
        val tabs = a.findViewById<BottomNavigationView>(R.id.top_navigation)
        tabs.selectedItemId = R.id.select_done
        assertEquals(listOf("Two days"), texts(a))
        tabs.selectedItemId = R.id.select_pending
        // The pending tab also shows "Yesterday", whose status was left to insertTask's default.
        assertEquals(listOf("Yesterday", "Three days"), texts(a))
        tabs.selectedItemId = R.id.select_all

        // Mark done asks first; after OK, the "Three days" row is stored as done.
        rows(a)[2].findViewById<View>(R.id.tv_mark_as_done).performClick()
        confirm()
        assertEquals(Status.done, storedColumn(ctx, p, DbInfo.COLUMN_STATUS))
        // Tapping a row selects it rather than opening it: the bottom bar shows a count of one,
        // and edit opens InputActivity for that row.
        rows(a)[0].performClick()
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.bottom_layout).visibility)
        assertEquals("(1)", a.findViewById<TextView>(R.id.cb_select_all).text.toString())
        a.findViewById<View>(R.id.img_edit).performClick()
        val edit = shadowOf(a).nextStartedActivity
        assertEquals(listOf(InputActivity::class.java.name, Key.toEdit, y),
                listOf(edit.component!!.className, edit.getStringExtra(Key.myAction), edit.getStringExtra(Key.id)))

        a.findViewById<View>(R.id.ll_select_all).performClick()
        // Laying out again rebinds the rows after select all, before the count is read.
        rows(a)
        assertEquals("(3)", a.findViewById<TextView>(R.id.cb_select_all).text.toString())
        // With three rows selected the edit action is hidden, and delete clears the store.
        assertEquals(View.GONE, a.findViewById<View>(R.id.ll_edit).visibility)
        a.findViewById<View>(R.id.img_delete).performClick()
        confirm()
        assertEquals(listOf<String>(), texts(a))
        assertEquals(0, DbHelper(ctx).getAll().count)
    }

    @Test
    fun selectionStaysWhenRowsAreDrawnAgain() {
        val y = insertTask(ctx, "Yesterday", todayAt(10, -1), GROUP_WORK)
        insertTask(ctx, "Two days", todayAt(9, -2), GROUP_WORK)
        val a = open()
        val lv = a.findViewById<ListView>(R.id.listView)
        val first = rows(a)[0]
        first.performClick()
        // the ticked row's view reused for the other row, as on a scroll
        a.adapeter.getView(1, first, lv)
        // The selection is kept by id in the adapter and not on the view, so binding row 1 into
        // the ticked view does not select it.
        assertEquals(setOf(y), a.adapeter.idList)

        // all ticked, then one unticked: drawing that row again leaves it unticked
        a.findViewById<View>(R.id.ll_select_all).performClick()
        val second = rows(a)[1]
        second.performClick()
        // Rebinding the unticked row after select all must not tick it again, leaving one id and a
        // count of "(1)".
        a.adapeter.getView(1, second, lv)
        assertEquals(setOf(y), a.adapeter.idList)
        assertEquals("(1)", a.findViewById<TextView>(R.id.cb_select_all).text.toString())
    }

    @Test
    fun tillYesterdayBoundAndMoveToDateKeepingTimeOfDay() {
        // One millisecond before today's midnight still counts as an old task, while the midnight
        // row belongs to today and the family row to another group, so only two rows show.
        val last = insertTask(ctx, "Last ms", todayAt(0) - 1, GROUP_WORK, Status.pending)
        insertTask(ctx, "Midnight", todayAt(0), GROUP_WORK)
        insertTask(ctx, "Other group", todayAt(10, -1), GROUP_FAMILY)
        val on = insertTask(ctx, "Alarm on", todayAt(10, -2) + 25 * 60000, GROUP_WORK)
        val a = open()
        assertEquals(listOf("Last ms", "Alarm on"), texts(a))
        assertEquals(Status.upcoming, storedColumn(ctx, on, DbInfo.COLUMN_STATUS))

        rows(a).forEach { it.performClick() }
        a.findViewById<View>(R.id.tv_moveto_date).performClick()
        val d = ShadowAlertDialog.getLatestAlertDialog()
        // The picker is set from a Calendar for the target day; the 25-minute offset of "Alarm on"
        // (25 * 60000 ms) is kept on the new day.
        val to = Calendar.getInstance().apply { timeInMillis = todayAt(10, 3) }
        d.findViewById<DatePicker>(R.id.date_picker).updateDate(to[Calendar.YEAR], to[Calendar.MONTH], to[Calendar.DAY_OF_MONTH])
        d.findViewById<View>(R.id.tv_apply).performClick()
        // The toast gives the number of rows moved, 2, and the picked date.
        assertEquals(" 2 " + a.getString(R.string.item_moved_to) + " " + formatMillisToDate(to.timeInMillis.toString(), a),
                ShadowToast.getTextOfLatestToast())
        assertEquals((todayAt(10, 3) + 25 * 60000).toString(), storedColumn(ctx, on, DbInfo.COLUMN_TIME))
        // Moving to a later date sets the pending row back to upcoming.
        assertEquals(Status.upcoming, storedColumn(ctx, last, DbInfo.COLUMN_STATUS))
        // Both moved rows leave the list because they are no longer before today.
        assertEquals(listOf<String>(), texts(a))
    }
}
