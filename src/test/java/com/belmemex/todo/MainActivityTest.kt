/*
 * Checks the home screen after four rows are inserted: each group card shows a count, the three
 * totals show today's rows by status, and the buttons open the list screen. A group button opens
 * the list for that group. The today entry opens it for all groups with the firstRow status.
 */
package com.belmemex.todo

import android.os.Looper
import android.support.v7.widget.RecyclerView
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @Test
    fun homeShowsGroupsWithCountsAndTodayAndOpensAGroup() {
        val ctx = RuntimeEnvironment.getApplication()
        insertTask(ctx, "Write report", todayAt(12), GROUP_WORK)
        insertTask(ctx, "Old report", todayAt(11), GROUP_WORK, Status.done)
        insertTask(ctx, "Call mum", todayAt(13), GROUP_FAMILY, Status.pending)
        insertTask(ctx, "Plan trip", todayAt(12, 2), GROUP_FAMILY)

        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()

        val rows = activity.findViewById<RecyclerView>(R.id.rv_group)
        val shown = (0 until rows.childCount).map {
            val row = rows.getChildAt(it)
            row.findViewById<TextView>(R.id.tv_group_text).text.toString() + "=" +
                    row.findViewById<TextView>(R.id.btn_cercle).text
        }
        // Each circle counts rows that are not done: Work leaves out its done row, and Family
        // counts both today's pending row and the later "Plan trip".
        assertEquals(listOf("Work=1", "Family=2", "Personal=0", "Other=0"), shown)
        // The totals count only today: pending "Call mum", done "Old report" and "Write report" as
        // upcoming, while "Plan trip" is not counted.
        assertEquals("1", activity.findViewById<TextView>(R.id.tv_Pending).text.toString())
        assertEquals("1", activity.findViewById<TextView>(R.id.tv_Done).text.toString())
        assertEquals("1", activity.findViewById<TextView>(R.id.tv_Upcoming).text.toString())

        // Child 1 is the Family card, so its intent carries GROUP_FAMILY.
        rows.getChildAt(1).findViewById<android.view.View>(R.id.btn_group).performClick()
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(ListActivity::class.java.name, started.component!!.className)
        assertEquals(GROUP_FAMILY, started.getStringExtra(Key.from))

        activity.findViewById<android.view.View>(R.id.ll_today).performClick()
        val today = shadowOf(activity).nextStartedActivity
        assertEquals(GROUP_ALL, today.getStringExtra(Key.from))
        assertEquals(Status.firstRow, today.getStringExtra(Key.statusGroup))
    }
}
