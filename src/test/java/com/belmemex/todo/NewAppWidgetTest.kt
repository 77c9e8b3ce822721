/*
 * Checks the home-screen widget through the shadow AppWidgetManager: the label for the next task,
 * today's counts by status and the intents each area starts. Marking the next task done and
 * refreshing the widget with storeNextTaskTowidget shows the empty label, and tapping that label
 * starts nothing.
 */
package com.belmemex.todo

import android.appwidget.AppWidgetManager
import android.view.View
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class NewAppWidgetTest {
    private val ctx = RuntimeEnvironment.getApplication()

    private fun text(v: View, id: Int) = v.findViewById<TextView>(id).text.toString()

    /**
     * Clicks a widget view and returns the activity intent it started from the application shadow,
     * or null.
     */
    private fun tap(v: View, id: Int) = v.findViewById<View>(id).performClick().let { shadowOf(ctx).nextStartedActivity }

    @Test
    fun widgetShowsNextTaskAndTodayCountsAndOpensScreens() {
        val next = insertTask(ctx, "Dentist", todayAt(10, 1), GROUP_FAMILY)
        insertTask(ctx, "Missed", todayAt(0) + 1, GROUP_WORK, Status.pending)
        insertTask(ctx, "Finished", todayAt(0) + 2, GROUP_WORK, Status.done)
        insertTask(ctx, "Not rung yet", todayAt(0) + 3, GROUP_WORK)
        // The row one millisecond before midnight is yesterday's, so it is left out of the counts,
        // leaving 1, 1 and 1.
        insertTask(ctx, "Yesterday", todayAt(0) - 1, GROUP_WORK, Status.pending)
        val widgets = shadowOf(AppWidgetManager.getInstance(ctx))
        val widget = widgets.createWidget(NewAppWidget::class.java, R.layout.new_app_widget)
        var v = widgets.getViewFor(widget)
        val time = todayAt(10, 1).toString()
        // The label joins the prompt, the date or day, and the time of the next task.
        assertEquals(ctx.getString(R.string.your_next_task_at) + " " + formatMillisToDateOrDay(time, ctx) + " " +
                formatMillisToTime(time, ctx) + ctx.getString(R.string.tap_to_view), text(v, R.id.txt_next_task))
        assertEquals(listOf("1", "1", "1"), listOf(text(v, R.id.tv_Pending), text(v, R.id.tv_Done), text(v, R.id.tv_Upcoming)))

        val add = tap(v, R.id.appwidget_text)
        assertEquals(InputActivity::class.java.name to Key.toInsert, add.component!!.className to add.getStringExtra(Key.myAction))
        val list = tap(v, R.id.txt_next_task)
        // Tapping the label opens the list for the task's group with its id as the selection.
        assertEquals(listOf(ListActivity::class.java.name, GROUP_FAMILY, next),
                listOf(list.component!!.className, list.getStringExtra(Key.from), list.getStringExtra(Key.selectionId)))
        // Each count opens today's list across all groups, filtered to its status.
        for ((id, status) in listOf(R.id.single_row_pending to Status.pending, R.id.single_row_done to Status.done,
                R.id.single_row_upcoming to Status.upcoming)) {
            val today = tap(v, id)
            assertEquals(listOf(ListActivity::class.java.name, GROUP_ALL, status),
                    listOf(today.component!!.className, today.getStringExtra(Key.from), today.getStringExtra(Key.statusGroup)))
        }

        storeStatus(next.toInt(), Status.done, ctx)
        // The status is stored and the widget is refreshed before reading its view again.
        storeNextTaskTowidget(ctx)
        v = widgets.getViewFor(widget)
        assertEquals(ctx.getString(R.string.no_upcoming_task), text(v, R.id.txt_next_task))
        // With no upcoming task, tapping the label starts no activity.
        assertNull(tap(v, R.id.txt_next_task))
    }
}
