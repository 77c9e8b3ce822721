/*
 * Lists one group's tasks dated before today and lets the user filter them by all, done or
 * pending, check several, and delete, edit or move the checked ones to a new date.
 * updateHistoryAdapter reads the rows for the group in strFrom, marks past upcoming tasks without
 * an alarm as pending, filters by status and installs a fresh TillYesterdayAdapter. The adapter
 * reports the checked count through checkChanged, which shows or hides the bottom action bar.
 * Every handler reads the checked ids from whichever adapter is current, and each change to the
 * data is followed by a reload.
 */
package com.belmemex.todo

import android.app.AlertDialog
import android.content.ContentValues
import android.content.pm.ActivityInfo
import android.os.Bundle
import android.support.design.widget.BottomNavigationView
import android.support.v7.widget.AppCompatCheckBox
import android.view.MenuItem
import android.view.View
import android.view.WindowManager
import android.widget.CheckBox
import android.widget.DatePicker
import android.widget.LinearLayout
import android.widget.TextView
import com.baoyz.swipemenulistview.SwipeMenuListView
import com.daimajia.androidanimations.library.Techniques
import com.daimajia.androidanimations.library.YoYo
import java.util.Calendar
import org.jetbrains.anko.alert
import org.jetbrains.anko.ctx
import org.jetbrains.anko.onCheckedChange
import org.jetbrains.anko.onClick

class ListTillYesterdayActivity : MyBaseActivity() , CommunicatorCheckBox{
    /**
     * Replaced on every updateHistoryAdapter call; click handlers read adapeter.idList when they
     * run, so they see the list currently shown.
     */
    var adapeter = TillYesterdayAdapter()
    /**
     * Tracks whether the bottom bar is up, so checkChanged animates only when the checked count
     * moves between zero and non-zero.
     */
    var bottomLayoutVisble: Boolean = false

    /**
     * The getter builds a new empty list on each access, so each reload starts from nothing and
     * rows never pile up across calls.
     */
    private val dataList: MutableList<SingleRow>
        get() = ArrayList<SingleRow>()

    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_list__till__yester_day)
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        updateHistoryAdapter(strFrom, Status.all)



        findViewById<TextView>(R.id.img_delete).onClick {

                    // The question states how many ids are checked; for example, 3 checked gives
                    // the delete text, then 3, then the items text.
                    alert(getString(R.string.doyouwantdelete) +
                            " " + adapeter.idList.size + " " + getString(R.string.items),getString(R.string.delete)) {
                        positiveButton(R.string.yes) {
                            // The loop keeps walking the idList it started with, even though each
                            // reload inside it installs a new adapter; the list is reloaded once
                            // per deleted id, always with the all filter.
                            for (s in adapeter.idList) {
                                val helper = DbHelper(this@ListTillYesterdayActivity)
                                if (helper.deleteRecorde(s)) {
                                    toast(this@ListTillYesterdayActivity,getString(R.string.deleted_successfully))
                                }
                                updateHistoryAdapter(strFrom,Status.all)
                            }
                        }
                        negativeButton(R.string.no)

                    }.show()
                }

        findViewById<TextView>(R.id.img_edit).onClick {
            // checkChanged shows this button only when exactly one item is checked, so first() is
            // that item.
            editeDbData(adapeter.idList.first(), ctx)
        }
        findViewById<LinearLayout>(R.id.ll_select_all).onClick {
            // Tapping the row flips the checkbox, which fires the change listener below.
            findViewById<AppCompatCheckBox>(R.id.cb_select_all).isChecked=!findViewById<AppCompatCheckBox>(R.id.cb_select_all).isChecked
 }
        findViewById<AppCompatCheckBox>(R.id.cb_select_all).onCheckedChange { buttonView, isChecked ->
            adapeter.setCheckStatus(if (isChecked) checkStatus.doChecked else checkStatus.doUncheckd)
        }

        findViewById<TextView>(R.id.tv_moveto_date).onClick {
            showDatePickerDialog()
        }
        // Each tab reloads the list with its own status filter; returning true marks the tab as
        // selected.
        findViewById<BottomNavigationView>(R.id.top_navigation).
                setOnNavigationItemSelectedListener { item ->
                    when (item.itemId) {
                        R.id.select_all -> {
                            updateHistoryAdapter(strFrom,Status.all)
                            return@setOnNavigationItemSelectedListener true
                        }
                        R.id.select_done -> {
                            updateHistoryAdapter(strFrom,Status.done)
                            return@setOnNavigationItemSelectedListener true
                        }
                        R.id.select_pending -> {
                            updateHistoryAdapter(strFrom,Status.pending)
                            return@setOnNavigationItemSelectedListener true
                        }
                        else -> return@setOnNavigationItemSelectedListener false
                    }
                }
        // With a reselection listener set, tapping the current tab goes here instead of to the
        // listener above, so it doesn't reload.
        findViewById<BottomNavigationView>(R.id.top_navigation)
                .setOnNavigationItemReselectedListener { }

    }
    /**
     * Opens a date-only dialog that starts on today and moves every checked task to the chosen
     * day, keeping each task's time of day and making it upcoming again.
     */
    fun showDatePickerDialog() {
        var year = 0
        var month = 0
        var day = 0
        val c = Calendar.getInstance()
        day = c.get(Calendar.DAY_OF_MONTH)
        month = c.get(Calendar.MONTH)
        year = c.get(Calendar.YEAR)

        val activity = this
        val alertDialog = AlertDialog.Builder(activity)
        val dialogView = layoutInflater.inflate(R.layout.popup_date_only, null)
        val tvDate = dialogView.findViewById(R.id.tv_dat) as TextView
        val finalDateLayout = dialogView.findViewById(R.id.tv_date_l) as LinearLayout
        val cbEnable = dialogView.findViewById(R.id.cb_enable) as CheckBox
        cbEnable.visibility = View.GONE
        val tvCancel = dialogView.findViewById(R.id.tv_cancel) as TextView
        val tvApply = dialogView.findViewById(R.id.tv_apply) as TextView

        setDateToTv(tvDate, year, month, day, activity)
        val datepicker = dialogView.findViewById(R.id.date_picker) as DatePicker

        try {
            // Dates before now can't be picked; if setting minDate throws, the picker keeps no
            // lower bound.
            datepicker.minDate = Calendar.getInstance().timeInMillis
        } catch (e: Exception) {

        }

        // The chosen date starts at today, so Apply without touching the picker moves the tasks to
        // today; the listener updates these values and the shown text. Months are zero-based, as
        // in Calendar.
        var mYear = year
        var mMonth = month
        var mDay = day
        datepicker.init(year, month, day, DatePicker.OnDateChangedListener { view, year, monthOfYear, dayOfMonth ->
            setDateToTv(tvDate, year, monthOfYear, dayOfMonth, this)
            mYear = year
            mMonth = monthOfYear
            mDay = dayOfMonth
        })

        alertDialog.setView(dialogView)
        val dialog = alertDialog.create()

        tvApply.onClick {


            // selectedDate carries the current time of day and is used only for the toast text.
            val selectedDate = Calendar.getInstance()
            selectedDate.set(Calendar.YEAR, mYear)
            selectedDate.set(Calendar.MONTH, mMonth)
            selectedDate.set(Calendar.DAY_OF_MONTH, mDay)
            val len = adapeter.idList.size
            for (s in adapeter.idList) {

                val helper = DbHelper(this@ListTillYesterdayActivity)
                val cv = ContentValues()

                // moveToFirst's result isn't checked, so each checked id must still match a stored
                // record.
                val c = helper.getRecorde(s)
                c.moveToFirst()
                val timemillis = c.getString(c.getColumnIndex(DbInfo.COLUMN_TIME))


                // Keep the stored time of day, only move the date
                val movedTime = Calendar.getInstance()
                movedTime.setTimeInMillis(java.lang.Long.parseLong(timemillis))
                movedTime.set(Calendar.YEAR, mYear)
                movedTime.set(Calendar.MONTH, mMonth)
                movedTime.set(Calendar.DAY_OF_MONTH, mDay)

                // Example: a task stored at 09:30 on the 2nd and moved to the 10th is saved as
                // 09:30 on the 10th, with status upcoming.
                cv.put(DbInfo.COLUMN_TIME, movedTime.timeInMillis.toString())
                cv.put(DbInfo.COLUMN_STATUS, Status.upcoming)
                helper.updateRecorde(s, cv)
                // Reloads once per moved id, always with the all filter.
                updateHistoryAdapter(strFrom,Status.all)
            }
            // len was read before the loop; by now the reloads have replaced adapeter, whose
            // idList may differ.
            toast(this@ListTillYesterdayActivity," " + len.toString()
                    +" "+getString(R.string.item_moved_to)+" "+
                    formatMillisToDate(selectedDate.timeInMillis.toString(), ctx))

            dialog.cancel()

        }
        tvCancel.onClick {
            dialog.cancel()
        }
        dialog.show()
        // The dialog's own background is made transparent after show(), so the layout's background
        // shows instead.
        dialog.getWindow()!!.setBackgroundDrawableResource(android.R.color.transparent)
        val wmlp = WindowManager.LayoutParams()

    }
    /**
     * Receives the checked-row count through CommunicatorCheckBox. For example, a count of 3 shows
     * "(3)" with the selected text and keeps the bar up, and edit is hidden because it needs
     * exactly one.
     */
    override fun checkChanged(size: Int) {
        if(size>0) {
            findViewById<AppCompatCheckBox>(R.id.cb_select_all).text="("+size.toString()+")"
            findViewById<TextView>(R.id.cb_select_all_tv).text=getString(R.string.selected)
            if(!bottomLayoutVisble) {
                findViewById<LinearLayout>(R.id.bottom_layout).visibility=View.VISIBLE
                YoYo.with(Techniques.BounceInUp).duration(700).playOn(findViewById(R.id.bottom_layout))
                bottomLayoutVisble=true
            }
            if(size==1) {
                findViewById<TextView>(R.id.img_edit).visibility=View.VISIBLE

                findViewById<LinearLayout>(R.id.ll_edit).visibility=View.VISIBLE


            }
            else{

                findViewById<TextView>(R.id.img_edit).visibility=View.GONE

                findViewById<LinearLayout>(R.id.ll_edit).visibility=View.GONE

            }
        }
        else{

            // At zero the bar fades out only if it was showing, and the flag is cleared so the
            // next check bounces it back in.
            if(bottomLayoutVisble) {
                YoYo.with(Techniques.FadeOutDown).duration(700).
                        playOn(findViewById(R.id.bottom_layout))

                bottomLayoutVisble=false
            }

        }

    }
    /**
     * Reloads with the all filter after returning from other screens; on first start this follows
     * onCreate's own load.
     */
    override fun onResume() {
        super.onResume()
        updateHistoryAdapter(strFrom,Status.all)
    }
    fun updateHistoryAdapter(strFrom:String,status:String) {

        // Each cursor row becomes a SingleRow with only text, time, priority, repeat, id and
        // status set.
        val cursor = DbHelper(this).getAllDataTillYesterday(strFrom)
        var data = dataList
        if (cursor.count > 0) {
            cursor.moveToFirst()
            do {

                val singleRow = SingleRow()
                singleRow.TEXT = cursor.getString(cursor.getColumnIndex(DbInfo.COLUMN_TEXT))

                singleRow.TIME= cursor.getString(cursor.getColumnIndex(DbInfo.COLUMN_TIME))

                singleRow.PRIORITY= cursor.getString(cursor.getColumnIndex(DbInfo.COLUMN_PRIORITY))

                singleRow.REPEAT= cursor.getString(cursor.getColumnIndex(DbInfo.COLUMN_REPEAT))

                singleRow.ID= cursor.getString(cursor.getColumnIndex(DbInfo.COLUMN_ID))
                singleRow.STATUS=cursor.getString(cursor.getColumnIndex(DbInfo.COLUMN_STATUS))


                // Past upcoming items without an alarm become pending
                val alarmTrun = cursor.getString(cursor.getColumnIndex(DbInfo.COLUMN_ALARM_TURN))
                // Only the stored status changes; this SingleRow keeps upcoming, so a pending
                // filter in the same pass leaves it out until the next reload. A non-numeric ID
                // makes toInt throw.
                if (alarmTrun == Alarm.off) {
                    if (singleRow.STATUS == Status.upcoming) {
                        storeStatus(singleRow.ID.toInt(), Status.pending,ctx)
                    }
                }
                data.add(singleRow)
            } while (cursor.moveToNext())
        }

        // Status.all, or any other value, keeps every row.
        if (status == Status.done) {
            data = data.filterTo(ArrayList()) { it.STATUS == Status.done }
        } else if (status == Status.pending) {
            data = data.filterTo(ArrayList()) { it.STATUS == Status.pending }
        }
        // Passing this lets the adapter report checked counts to checkChanged.
        adapeter = TillYesterdayAdapter(data, this)


        val listView = findViewById<SwipeMenuListView>(R.id.listView)
        listView.adapter = adapeter
    }

    fun dp2px(dips: Int): Int {
        // Rounds to nearest: 15 dp at density 1.5 is 22.5, and adding 0.5 gives 23.
        return (dips * getResources().getDisplayMetrics().density + 0.5f).toInt()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {

            android.R.id.home -> {
                // Respond to the action bar's Up/Home button
                onBackPressed()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }


}

/**
 * Read from the intent on every access; ListActivity passes the group here under Key.from.
 */
internal val ListTillYesterdayActivity.strFrom: String
    get() {

        return intent.extras.getString(Key.from)

    }
