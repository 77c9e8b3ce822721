/*
 * Shows the tasks of one group, or of all groups, as an expandable list with one header per date,
 * and opens the input and past-task screens from it. onCreate reads the group, status filter and
 * selected task id from the intent into companion fields, binds the views and calls updateList.
 * updateList loads rows through DbHelper, groups them by date with makeHashmap, and expands either
 * the selected task's date or today. updateList also writes titles, message and showWarning, which
 * onCreate then reads to decide whether to show the empty-list alert. onResume reloads the list
 * and counts older tasks for the past-tasks row, and onPause clears the selection.
 */
package com.belmemex.todo

import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Bundle
import android.os.Parcel
import android.os.Parcelable
import android.preference.PreferenceManager
import android.support.design.widget.FloatingActionButton
import android.view.View
import android.widget.ExpandableListView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.MobileAds
import com.tapadoo.alerter.Alerter
import org.jetbrains.anko.onClick
import java.util.ArrayList
import java.util.Calendar
import java.util.HashMap
import java.util.HashSet
import java.util.LinkedHashSet

class ListActivity : MyBaseActivity(), Parcelable {


    var strImageUri = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_list)

        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT

        // Greeting prefix for the empty-list title, built from the stored user name; with no name
        // saved it is just the hey text, a space and an exclamation mark.
        userName = getString(R.string.hey) + " " +
                PreferenceManager.getDefaultSharedPreferences(this).getString(USERNAME, "") + "!"

        // showWarning lives in the companion and keeps its value across instances, so it is
        // cleared before updateList, which sets it to true only when no rows are found; the alert
        // check below reads it afterwards.
        showWarning = false

        fromData = intent.extras[Key.from].toString()


        // Defaults to Status.firstRow; if reading the extra throws, the empty catch leaves this
        // default in place.
        statusGroup = Status.firstRow
        try {
            statusGroup = intent.extras[Key.statusGroup].toString()
        } catch (e: Exception) {
        }

        try {
            selectionId = intent.extras[Key.selectionId].toString()
            // Writing "0" back into the intent means the selection is used only once: any later
            // read of this intent sees no selection.
            intent.putExtra(Key.selectionId, "0")
        } catch (e: Exception) {
        }

        message =  getString(R.string.please_create_one_using)

        // These companion views are lateinit and updateList uses them, so they must be bound
        // before the first updateList call below.
        expandableList = findViewById(R.id.elv_remainder)
        img_Mythinker = findViewById(R.id.img_thinker)
        _tv_no_records = findViewById(R.id.tv_no_records)


        titles =  userName+" "+getString(R.string.no_task_today)

        supportActionBar?.title =getString(R.string.your)+" " + fromData+" "+getString(R.string.task)+" "

        // First load; onResume runs right after onCreate and loads the list again.
        updateList(this)



        val fab = findViewById<FloatingActionButton>(R.id.floatingActionButton)

        fab.onClick {

            openInputActivit(fromData)

        }




        // True only when updateList found no rows for this group and status; the alert then shows
        // the title and message that updateList set, for one second.
        if (showWarning) {
            Alerter.create(this)
                    .setTitle(titles)
                    .setText(message)
                    .setBackgroundColorRes(R.color.titlebar_alert)
                    .enableSwipeToDismiss()
                    .setDuration(1000)
                    .show()
        }

        // The all-groups view has no past-tasks button.
        if(fromData == GROUP_ALL){
            val btnOldtaskLayout = findViewById<LinearLayout>(R.id.btn_till_yesterday)
            btnOldtaskLayout.visibility = View.GONE
        }

        loadAdd()

    }


    fun loadAdd() {

        // A purchase of PRODUCT_ID through bp hides the banner; otherwise the ads SDK is
        // initialized with Key.addId and an ad is requested.
        if (bp.isPurchased(PRODUCT_ID)) {
            val mAdView = findViewById<AdView>(R.id.adView)
            mAdView.visibility = View.GONE
        } else {
            val mAdView = findViewById<AdView>(R.id.adView)
            mAdView.visibility = View.VISIBLE

            MobileAds.initialize(applicationContext, Key.addId)
            val adRequest = AdRequest.Builder().build()
            findViewById<AdView>(R.id.adView).loadAd(adRequest)

        }
    }

    /**
     * Runs after onCreate and again after coming back from the input or past-task screens, so
     * changes made there show up in the list and in the old-task count.
     */
    override fun onResume() {
        super.onResume()

        updateList(this)
        val dbHelper= DbHelper(this)


        // Only the row count is needed, so the cursor is closed right after reading it.
        val cursor = dbHelper.getAllDataTillYesterday(fromData)

        val count = cursor.count
        cursor.close()


        // Example: three older tasks give the old tasks text plus " ( 3 )", and a tap opens
        // ListTillYesterdayActivity for the same group.
        if (count > 0) {
            val tvOldTasks = findViewById<TextView>(R.id.tv_till_yesterday_tv)
            tvOldTasks.text = getString(R.string.old_tasks) + " ( " + count + " )"

            val btnOldtask = findViewById<LinearLayout>(R.id.btn_till_yesterday)
            btnOldtask.onClick {
                val intent = Intent(this@ListActivity, ListTillYesterdayActivity::class.java)
                intent.putExtra(Key.from, fromData)
                startActivity(intent)
            }
        }
        else{

            // With no older tasks, the whole past-tasks row is hidden.
            val oldTasksRow = findViewById<LinearLayout>(R.id.tv_till_yesterday)
            oldTasksRow.visibility=View.GONE
        }
    }


    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, p1: Int) {

    }

    /**
     * Adding from the all-groups view files the new task under GROUP_UNKNOWN; any other group
     * passes through unchanged.
     */
    private fun openInputActivit(group: String) {


        if (group == GROUP_ALL) {
            startInputActivity(GROUP_UNKNOWN)
        } else {//from is group name other than All
            startInputActivity(group)
        }
    }

    /**
     * InputActivity opens in insert mode, with the target group under Key.from.
     */
    private fun startInputActivity(group: String) {
        val i=Intent(this, InputActivity::class.java)
        i.putExtra(Key.myAction, Key.toInsert)
        i.putExtra(Key.from, group)

        startActivity(i)
    }


    /**
     * State here is shared by every ListActivity instance and by updateList, which takes any
     * Context; updateList reads fromData, statusGroup and selectionId, and needs expandableList,
     * img_Mythinker and userName to be set first.
     */
    companion object {

        lateinit var expandableList:ExpandableListView
        lateinit var statusGroup:String

        var titles=""
        var showWarning =false
        var message=""
        var fromData= GROUP_ALL
        var selectionId= "0"
        lateinit var img_Mythinker: ImageView
        lateinit var _tv_no_records: TextView
        var userName= ""


        // Loads the tasks of the current group, grouped by date, and expands the selected date
        fun updateList(ctx: Context){

            val dbHelper= DbHelper(ctx)

            val cursor=  dbHelper.getAllData(fromData,false, statusGroup)
            // A LinkedHashSet keeps the cursor order, and makeHashmap then keeps that order inside
            // each date's list.
            val list=LinkedHashSet<Pair<String, SingleRow>>()

            val emptyGroups= HashMap<String, List<SingleRow>>()

            var dateTime: String
            var selectedTime = ""
            // One Calendar is reused for every row; only its time is reset on each pass.
            val rowCal = Calendar.getInstance()

            val count= cursor.count


            if (count > 0) {
                cursor.moveToFirst()
                do {
                    val singleRow=SingleRow()

                    singleRow.TEXT = cursor.getString(cursor.getColumnIndex(DbInfo.COLUMN_TEXT))
                    singleRow.TIME = cursor.getString(cursor.getColumnIndex(DbInfo.COLUMN_TIME))
                    singleRow.PRIORITY = cursor.getString(cursor.getColumnIndex(DbInfo.COLUMN_PRIORITY))
                    singleRow.REPEAT = cursor.getString(cursor.getColumnIndex(DbInfo.COLUMN_REPEAT))
                    singleRow.REPEATTAG = cursor.getString(cursor.getColumnIndex(DbInfo.COLUMN_REPEAT_TAG))
                    singleRow.ID = cursor.getString(cursor.getColumnIndex(DbInfo.COLUMN_ID))
                    singleRow.STATUS = cursor.getString(cursor.getColumnIndex(DbInfo.COLUMN_STATUS))
                    singleRow.DATA = cursor.getString(cursor.getColumnIndex(DbInfo.COLUMN_DATA))
                    singleRow.NOTE = cursor.getString(cursor.getColumnIndex(DbInfo.COLUMN_NOTE))

                    singleRow.subTask = cursor.getString(cursor.getColumnIndex(DbInfo.COLUMN_SUBTASK))
                    singleRow.alarmStatus = cursor.getString(cursor.getColumnIndex(DbInfo.COLUMN_ALARM_TURN))
                    singleRow.snoozeTime = cursor.getString(cursor.getColumnIndex(DbInfo.COLUMN_SNOZE_TIME))
                    singleRow.IMAGE = cursor.getString(cursor.getColumnIndex(DbInfo.COLUMN_IMAGE))

                    // TIME holds epoch milliseconds as text; a non-numeric value makes toLong
                    // throw and ends the load.
                    rowCal.timeInMillis = singleRow.TIME.toLong()

                    dateTime = dateFromCal(rowCal)


                    list.add(Pair(dateTime,singleRow))

                } while (cursor.moveToNext())


                val rowsByDate=makeHashmap(list)

                // Keys are sorted as strings because the HashMap gives no order, so headers come
                // out by date only if the date key text sorts that way.
                val keys = rowsByDate.keys.toList().sorted()

                val listAdapter = ExpandableListAdapter(ctx, keys, rowsByDate,selectionId)

                expandableList.setAdapter(listAdapter)

                val expandCal = Calendar.getInstance()

                // "0" means no selection. Then expandCal stays at the current time, and today's date
                // group is expanded if it exists.
                if (selectionId != "0") {

                    // A record id was passed in, so that record's stored time decides which date
                    // to expand; moveToFirst's result isn't checked, so the id must match a stored
                    // record.
                    val dbHelper= DbHelper(ctx)

                    val selectedCursor=  dbHelper.getRecorde(selectionId)

                    selectedCursor.moveToFirst()
                    selectedTime = selectedCursor.getString(selectedCursor.getColumnIndex(DbInfo.COLUMN_TIME))
                    selectedCursor.close()
                    expandCal.timeInMillis = selectedTime.toLong()
                }
                    val expandDateKey = dateFromCal(expandCal)


                    // indexOf gives -1 when no header has that date, for example when there is no
                    // task today, and then nothing is expanded; with keys a, b, c and a date key
                    // of b, index 1 expands the second header.
                    val groupIndex=keys.indexOf(expandDateKey)

                    if (groupIndex > -1) {
                        expandableList.expandGroup(groupIndex)
                        expandableList.setSelectedGroup(groupIndex)
                    }

                // INVISIBLE hides the placeholder image but keeps its space in the layout.
                img_Mythinker.visibility= View.INVISIBLE

            }
            else{//no record

                // Empty result: the greeting title is replaced, and the hint depends on the group,
                // with please_create_one for all groups and please_create_one_using for a single
                // group.
                titles =  userName+" "+ctx.getString(R.string.no_task)

                if(fromData == GROUP_ALL){
                    message= ctx.getString(R.string.please_create_one)
                }else{
                    message= ctx.getString(R.string.please_create_one_using)
                }

                // emptyGroups is empty here, so this adapter clears any rows shown before.
                val keys = emptyGroups.keys.toList().sorted()
                val listAdapter = ExpandableListAdapter(ctx, keys, emptyGroups,selectionId)

                expandableList.setAdapter(listAdapter)

                // onCreate reads this right after updateList to decide on the alert.
                showWarning = true

                img_Mythinker.visibility= View.VISIBLE

            }
            // Closed in both branches.
            cursor.close()

        }


        // Groups the rows by their date key
        fun makeHashmap( datedRows: Set<Pair<String, SingleRow>>): HashMap<String, List<SingleRow>> {

            // Two passes: first collect the distinct date keys, then scan every row for each key,
            // so the cost grows with keys times rows. Example: rows (A,r1), (B,r2), (A,r3) give
            // {A=[r1,r3], B=[r2]}, each list in the set's iteration order.
            val header=HashSet<String>()

            val rowsByDate= HashMap<String, List<SingleRow>>()

            datedRows.forEach {

                header.add(it.first)

            }

            header.forEach {head ->

                val list=ArrayList<SingleRow>()

                datedRows.forEach {

                    if(it.first == head){
                        list.add(it.second)
                    }
                }

                rowsByDate[head]=list

            }

            return rowsByDate
        }

    }


    override fun onPause() {
        super.onPause()
        // Clearing the selection on leaving means a later onResume expands today's group instead
        // of the task that was opened before.
        selectionId = "0"
        storeNextTaskTowidget(this)
    }

}
