/*
 * Drives the task list screen under Robolectric against a real database. Each test inserts rows
 * through insertTask and launches ListActivity in one of four ways: directly, from the home
 * screen, from a widget pending intent or from a notification. It then drains the main looper and
 * reads the expandable list and the task sheet dialog back through view ids. The shared helpers
 * read group headers from the adapter but child rows from laid-out child views, since the two are
 * found differently. Tests also check what is written back through storedColumn and which alarms
 * stay scheduled in the shadow AlarmManager.
 */
package com.belmemex.todo

import android.app.AlarmManager
import android.content.ContentValues
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.os.Looper
import android.support.design.widget.BottomNavigationView
import android.support.v7.widget.RecyclerView
import android.text.format.DateFormat
import android.view.View
import android.view.ViewGroup
import android.widget.ExpandableListView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class ListActivityTest {
    /**
     * The application context from Robolectric; the database and system services are all reached
     * through it, so rows inserted earlier in a test are seen by the activities it launches later.
     */
    private val ctx = RuntimeEnvironment.getApplication()
    /**
     * A getter rather than a stored value, so each access returns the alarms scheduled at that
     * moment; the checks after marking done or deleting rely on this to see the count drop.
     */
    private val alarms get() = shadowOf(ctx.getSystemService(AlarmManager::class.java)).scheduledAlarms

    private fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /**
     * setup() runs create, start and resume; the idle() afterwards lets work posted during those
     * steps finish before any view is read.
     */
    private fun launch(intent: Intent): ListActivity =
        Robolectric.buildActivity(ListActivity::class.java, intent).setup().get().also { idle() }

    private fun elv(a: ListActivity) = a.findViewById<ExpandableListView>(R.id.elv_remainder)

    /**
     * Each header is built straight from the adapter with a null convertView, so every group is
     * read whether or not it is on screen or expanded; tv_list_text holds the label together with
     * its "( n )" count.
     */
    private fun headers(l: ExpandableListView) = (0 until l.expandableListAdapter.groupCount).map {
        l.expandableListAdapter.getGroupView(it, false, null, l).findViewById<TextView>(R.id.tv_list_text).text.toString()
    }

    /**
     * Only attached children are read, so this sees the rows of expanded groups only; header views
     * have no tv_inner_text and are dropped by mapNotNull.
     */
    private fun rows(l: ExpandableListView) = (0 until l.childCount).mapNotNull {
        l.getChildAt(it).findViewById<TextView>(R.id.tv_inner_text)?.text?.toString()
    }

    /**
     * first throws when no on-screen row has that text, so the row's group must be expanded; this
     * is why the sheet tests expand group 0 first.
     */
    private fun rowView(l: ExpandableListView, text: String) = (0 until l.childCount).map { l.getChildAt(it) }
        .first { it.findViewById<TextView>(R.id.tv_inner_text)?.text == text }

    /**
     * Walks the view tree depth first and collects the text of every TextView, so a test can check
     * that a message is shown without knowing its view id.
     */
    private fun texts(v: View): List<String> = when (v) {
        is TextView -> listOf(v.text.toString())
        is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else -> emptyList()
    }


    @Test
    fun groupListFromHomeShowsDaysFromTodayWithCountsOldTasksAndAdd() {
        insertTask(ctx, "Later b", todayAt(9, 12), GROUP_WORK)
        insertTask(ctx, "Later a", todayAt(8, 12), GROUP_WORK, Status.done)
        insertTask(ctx, "Soon", todayAt(8, 2), GROUP_WORK)
        insertTask(ctx, "Now", todayAt(12), GROUP_WORK)
        insertTask(ctx, "Old", todayAt(8, -1), GROUP_WORK)
        insertTask(ctx, "Family", todayAt(12), GROUP_FAMILY)
        val home = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        idle()
        home.findViewById<RecyclerView>(R.id.rv_group).getChildAt(0).findViewById<View>(R.id.btn_group).performClick()
        // Building from the intent the click started tests the extras the home screen really
        // passes; the controller is kept so the lifecycle can be replayed at the end.
        val screen = Robolectric.buildActivity(ListActivity::class.java, shadowOf(home).nextStartedActivity).setup()
        val activity = screen.get()
        idle()
        val list = elv(activity)

        val h = headers(list)
        assertEquals(3, h.size)
        assertTrue(h[0], h[0].startsWith(ctx.getString(R.string.today)) && h[0].endsWith("( 1 )"))
        assertTrue(h[1], h[1].contains(DateFormat.getLongDateFormat(ctx).format(todayAt(8, 2))) && h[1].endsWith("( 1 )"))
        assertTrue(h[2], h[2].contains(DateFormat.getLongDateFormat(ctx).format(todayAt(8, 12))) && h[2].endsWith("( 2 )"))
        // Only the first group, today, starts expanded, so rows sees just "Now"; the children of a
        // collapsed group are read from the adapter instead.
        assertEquals(listOf(true, false, false), (0..2).map { list.isGroupExpanded(it) })
        assertEquals(listOf("Now"), rows(list))
        val adapter = list.expandableListAdapter
        // Children come out in time order, todayAt(8, 12) before todayAt(9, 12), not in insertion
        // order.
        assertEquals(listOf("Later a", "Later b"), (0..1).map { (adapter.getChild(2, it) as SingleRow).TEXT })
        // img_thinker is the empty-state picture and stays hidden while there are rows.
        assertEquals(View.INVISIBLE, activity.findViewById<View>(R.id.img_thinker).visibility)

        // The button text counts only the rows before today, here just "Old"; the click passes the
        // same group on to ListTillYesterdayActivity.
        assertEquals("Old tasks ( 1 )", activity.findViewById<TextView>(R.id.tv_till_yesterday_tv).text.toString())
        activity.findViewById<View>(R.id.btn_till_yesterday).performClick()
        val old = shadowOf(activity).nextStartedActivity
        assertEquals(ListTillYesterdayActivity::class.java.name, old.component!!.className)
        assertEquals(GROUP_WORK, old.getStringExtra(Key.from))

        // The add button opens InputActivity in insert mode and carries the current group.
        activity.findViewById<View>(R.id.floatingActionButton).performClick()
        val add = shadowOf(activity).nextStartedActivity
        assertEquals(InputActivity::class.java.name, add.component!!.className)
        assertEquals(Key.toInsert, add.getStringExtra(Key.myAction))
        assertEquals(GROUP_WORK, add.getStringExtra(Key.from))

        // as if the task screen had saved a row: the list reloads on return
        insertTask(ctx, "Added", todayAt(13), GROUP_WORK)
        // Driving the controller through pause, stop, restart, start and resume is what returning
        // from another screen does; the header moving from 1 to 2 shows the list reloads on return
        // and not only in onCreate.
        screen.pause().stop().restart().start().resume(); idle()
        assertTrue(headers(list)[0].endsWith("( 2 )"))
    }

    @Test
    fun todayFromWidgetWithAStatusKeepsOnlyThatStatusAndShowsTheEmptyState() {
        // Today's pending row is kept out by the status filter and yesterday's done row by its
        // date, so no group is left.
        insertTask(ctx, "Pending today", todayAt(12), GROUP_WORK, Status.pending)
        insertTask(ctx, "Done yesterday", todayAt(12, -1), GROUP_WORK, Status.done)
        // savedIntent is the Intent inside the widget's PendingIntent, so the activity starts
        // exactly as a widget tap would start it.
        val activity = launch(shadowOf(getPendingIntent(ctx, Status.done, 4)).savedIntent)

        assertEquals(0, elv(activity).expandableListAdapter.groupCount)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.img_thinker).visibility)
        val shown = texts(activity.window.decorView)
        // The empty-state texts are found anywhere in the window, not by id.
        assertTrue(shown.toString(), shown.contains("Hey ! No tasks here") && shown.contains("Please create one."))
        // In this mode the old-tasks button is hidden, and the add button passes GROUP_UNKNOWN
        // instead of a group.
        assertEquals(View.GONE, activity.findViewById<View>(R.id.btn_till_yesterday).visibility)

        activity.findViewById<View>(R.id.floatingActionButton).performClick()
        assertEquals(GROUP_UNKNOWN, shadowOf(activity).nextStartedActivity.getStringExtra(Key.from))
    }

    @Test
    fun missedNotificationExpandsTheSelectedTasksDayAndOpensItsSheet() {
        insertTask(ctx, "Now", todayAt(12), GROUP_PERSONAL)
        val id = insertTask(ctx, "Selected", todayAt(10, 3), GROUP_PERSONAL)
        // The id argument ties the notification to the "Selected" row, and its content intent is
        // what opens the list.
        NewMessageNotification.notify(ctx, "missed", id.toInt(), "Selected", GROUP_PERSONAL)
        val nm = ctx.getSystemService(android.app.NotificationManager::class.java)
        val activity = launch(shadowOf(shadowOf(nm).allNotifications[0].contentIntent).savedIntent)

        val list = elv(activity)
        // The selected task's day, the second group, is expanded and today's is not, so the
        // notification replaces the default of expanding today.
        assertEquals(listOf(false, true), (0..1).map { list.isGroupExpanded(it) })
        val sheet = ShadowDialog.getLatestDialog()
        assertTrue(sheet.isShowing)
        assertEquals("Selected", sheet.findViewById<TextView>(R.id.tv_task).text.toString())

        // closed, then the rows are drawn again: the sheet does not open by itself a second time
        sheet.findViewById<View>(R.id.btn_cancel).performClick()
        // Collapsing and expanding rebinds the child rows, and the layout draws them; a sheet
        // reopened during binding would show up as a second shown dialog.
        list.collapseGroup(1); list.expandGroup(1)
        list.measure(0, 0); list.layout(0, 0, 480, 2000); idle()
        assertEquals(1, ShadowDialog.getShownDialogs().size)
    }

    @Test
    fun getAllDataKeepsTheGroupFromTodayOnOrTodaysRowsWithTheStatus() {
        val now = insertTask(ctx, "w now", todayAt(12), GROUP_WORK)
        val later = insertTask(ctx, "w later", todayAt(0, 1), GROUP_WORK, Status.done)
        val midnight = insertTask(ctx, "w midnight", todayAt(0) + mTime.MINUTE, GROUP_WORK, Status.pending)
        insertTask(ctx, "w old", todayAt(23, -1), GROUP_WORK)
        val fam = insertTask(ctx, "f now", todayAt(12), GROUP_FAMILY, Status.done)
        val db = DbHelper(ctx)
        // Drains a cursor into its id column in order; generateSequence stops at the first null,
        // which comes when moveToNext fails.
        fun ids(c: android.database.Cursor) = generateSequence { if (c.moveToNext()) c.getString(c.getColumnIndex(DbInfo.COLUMN_ID)) else null }.toList()

        // ordered by time, from today's midnight on (the old-tasks list takes what is before it)
        assertEquals(listOf(midnight, now, later), ids(db.getAllData(GROUP_WORK, false, Status.notDone)))
        // The true flag leaves out "w later" and keeps only today's rows from midnight on.
        assertEquals(listOf(midnight, now), ids(db.getAllData(GROUP_WORK, true, Status.notDone)))
        // With GROUP_ALL and firstRow, rows from every group come back but "w later" does not,
        // even though the flag is false.
        assertEquals(setOf(midnight, now, fam), ids(db.getAllData(GROUP_ALL, false, Status.firstRow)).toSet())
        // "w later" is done too but is left out, so with GROUP_ALL the query stays within today.
        assertEquals(setOf(fam), ids(db.getAllData(GROUP_ALL, false, Status.done)).toSet())
    }

    /**
     * Inserts a row with every optional column filled (a number, a note, a 4x4 image, two subtasks
     * and a repeat setting with dnd true) and returns its id. The number argument lets a test
     * check the call action both present and absent.
     */
    private fun taskWithEverything(number: String): String {
        val id = insertTask(ctx, "Buy food", todayAt(20, 1), GROUP_OTHERS,
            repeat = """{"repeatgroup":"None","timevalue":"0","untinltime":"0","dnd":"true"}""")
        DbHelper(ctx).updateRecorde(id, ContentValues().apply {
            put(DbInfo.COLUMN_DATA, number)
            put(DbInfo.COLUMN_NOTE, "at the market")
            put(DbInfo.COLUMN_IMAGE, Convert.encodeTobase64(Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888)))
            put(DbInfo.COLUMN_SUBTASK, """[{"subtask":"milk","done":false},{"subtask":"eggs","done":true}]""")
        })
        return id
    }

    /**
     * Tapping a row opens its sheet, and the latest dialog is returned, so the row's group must be
     * expanded first.
     */
    private fun openSheet(list: ExpandableListView, text: String): android.app.Dialog {
        rowView(list, text).performClick()
        return ShadowDialog.getLatestDialog()
    }

    @Test
    fun sheetShowsTheTaskSavesTicksOnCloseCallsAndMarksDone() {
        val id = taskWithEverything("5551234")
        // Scheduling alarms for the stored rows gives the one alarm that marking done must later
        // cancel.
        reTriggerAlarms(ctx)
        assertEquals(1, alarms.size)
        val activity = launch(Intent(ctx, ListActivity::class.java).putExtra(Key.from, GROUP_OTHERS).putExtra(Key.selectionId, "0"))
        val list = elv(activity)
        list.expandGroup(0); idle()

        var sheet = openSheet(list, "Buy food")
        val at = todayAt(20, 1).toString()
        // Date and time are checked against the same format helpers the app uses, so the test
        // holds in any locale.
        assertEquals(listOf("Buy food", formatMillisToDate(at, ctx), formatMillisToTime(at, ctx), "Repeat :None", "DND: Enabled"),
            listOf(R.id.tv_task, R.id.tv_date, R.id.tv_time, R.id.tv_remnd_me, R.id.tv_dnd).map { sheet.findViewById<TextView>(it).text.toString() })
        val tabs = sheet.findViewById<BottomNavigationView>(R.id.bnv_content_navigation)
        // Only one tab's content is shown at a time, so each view is checked right after its tab
        // is selected.
        tabs.selectedItemId = R.id.notes
        assertEquals(View.VISIBLE, sheet.findViewById<View>(R.id.tv_notes).visibility)
        assertEquals("at the market", sheet.findViewById<TextView>(R.id.tv_notes).text.toString())
        tabs.selectedItemId = R.id.image
        assertEquals(View.VISIBLE, sheet.findViewById<View>(R.id.imageView2).visibility)
        assertTrue(sheet.findViewById<ImageView>(R.id.imageView2).drawable != null)
        tabs.selectedItemId = R.id.list
        val subs = sheet.findViewById<LinearLayout>(R.id.ll_sub_task)
        assertEquals(2, subs.childCount)
        // Each click flips a subtask, milk to done and eggs back to not done; the change is
        // written only when the sheet closes.
        subs.getChildAt(0).performClick()
        subs.getChildAt(1).performClick()
        sheet.findViewById<View>(R.id.tv_call).performClick()
        assertEquals("tel:5551234", shadowOf(activity).nextStartedActivity.dataString)
        sheet.findViewById<View>(R.id.btn_cancel).performClick()
        idle()
        // The stored JSON keeps the subtask order with both done flags flipped.
        assertEquals("""[{"subtask":"milk","done":true},{"subtask":"eggs","done":false}]""", storedColumn(ctx, id, DbInfo.COLUMN_SUBTASK))

        // The icon view is fetched once; after marking done, the same ImageView shows
        // ic_done_gray, so the row is updated in place.
        val icon = rowView(list, "Buy food").findViewById<ImageView>(R.id.img_inner_priority)
        assertEquals(R.drawable.ic_upcommingtime_list, shadowOf(icon.drawable).createdFromResId)
        sheet = openSheet(list, "Buy food")
        sheet.findViewById<View>(R.id.tv_Done).performClick()
        assertEquals(false, sheet.isShowing)
        assertEquals(Status.done, storedColumn(ctx, id, DbInfo.COLUMN_STATUS))
        // Marking done closes the sheet, stores Status.done and cancels the task's alarm.
        assertEquals(0, alarms.size)
        assertTrue(texts(activity.window.decorView).contains("Done !"))
        // "Done !" shows at once, and the check mark is added by a step posted with a delay, so
        // the looper is run 800 ms ahead.
        idle(800)
        assertTrue(texts(activity.window.decorView).contains("\u2713 Done !"))
        assertEquals(R.drawable.ic_done_gray, shadowOf(icon.drawable).createdFromResId)
    }

    @Test
    fun sheetEditOpensTheTaskScreenAndDeleteAsksThenRemovesTheRowAndAlarm() {
        val id = taskWithEverything("")
        reTriggerAlarms(ctx)
        val activity = launch(Intent(ctx, ListActivity::class.java).putExtra(Key.from, GROUP_OTHERS).putExtra(Key.selectionId, "0"))
        val list = elv(activity)
        list.expandGroup(0); idle()

        var sheet = openSheet(list, "Buy food")
        // With an empty number the call action is hidden.
        assertEquals(View.GONE, sheet.findViewById<View>(R.id.tv_call).visibility)
        sheet.findViewById<View>(R.id.btn_edit).performClick()
        val edit = shadowOf(activity).nextStartedActivity
        assertEquals(InputActivity::class.java.name, edit.component!!.className)
        assertEquals(Key.toEdit, edit.getStringExtra(Key.myAction))
        // Edit hands the row id to InputActivity in edit mode.
        assertEquals(id, edit.getStringExtra(Key.id))

        sheet = openSheet(list, "Buy food")
        sheet.findViewById<View>(R.id.btn_delete).performClick()
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        // The negative button of the confirmation leaves the row in the store.
        assertEquals("Buy food", storedColumn(ctx, id, DbInfo.COLUMN_TEXT))

        sheet = openSheet(list, "Buy food")
        sheet.findViewById<View>(R.id.btn_delete).performClick()
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        // storedColumn returning null shows the row is gone; its alarm and the only group go with
        // it, and the empty state shows.
        assertEquals(null, storedColumn(ctx, id, DbInfo.COLUMN_TEXT))
        assertEquals(0, alarms.size)
        assertEquals(0, list.expandableListAdapter.groupCount)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.img_thinker).visibility)
    }
}
