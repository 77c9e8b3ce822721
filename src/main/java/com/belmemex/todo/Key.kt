/*
 * Shared constants and top-level helpers for reminder rows, whose times are epoch milliseconds
 * stored as strings and parsed with toLong. Helpers format those times for display, update single
 * table columns through DbHelper, and work out next occurrences from a repeat JSON map holding
 * repeatGroup, timevalue and untilTime. Scheduling uses AlarmManager with the row id as the
 * PendingIntent request code, so cancelAlarm can find each alarm again by id. getNextTime and
 * getNextMonthAndYear write the advanced time, status and ring count back to the table, so
 * setRepeatAndNormalAlarm and getDaylyRepeatationUpdate change stored rows as well as computing
 * times. reTriggerAlarms is the full pass: cancel, read every row, advance and persist times,
 * schedule, then notify about missed one-shot reminders.
 */
package com.belmemex.todo

import android.app.AlarmManager
import android.app.AlertDialog
import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.ActivityNotFoundException
import android.content.ComponentName
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.res.Resources
import android.database.Cursor
import android.media.AudioManager
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.text.Html
import android.text.Spanned
import android.text.format.DateFormat
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.NumberPicker
import android.widget.RemoteViews
import android.widget.TextView
import android.widget.TimePicker
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.text.DecimalFormat
import java.text.SimpleDateFormat
import java.util.Calendar
import org.jetbrains.anko.layoutInflater
import org.jetbrains.anko.makeCall
import org.jetbrains.anko.share
import org.jetbrains.anko.toast

/**
 * String keys for intent extras and for entries of the repeat JSON map.
 */
object Key {
    val myAction = "myAction"
    val toInsert = "toInsert"
    val toEdit = "toEdit"
    /**
     * Extra key for a row id; InputActivity's recordId reads the value stored under it.
     */
    val id = "tableIndexId"
    val from = "from"
    val commingFrom = "commingFrom"
    val myRemainderText = "myReminderText"
    /**
     * This key and the next three name entries of the repeat JSON read through mapFromOcation, not
     * intent extras.
     */
    val repeatGroup = "repeatgroup"
    val timevalue = "timevalue"
    val untilboolian = "untinlboolian"
    val untilTime = "untinltime"
    val dnd = "dnd"
    val fromMillis = "fromMillis"
    val toMillis= "toMillis"
    val addId = "ca-app-pub-0000000000000000~0000000000"
    val selectionId = "selection"
    val statusGroup = "statusGroup"
    val reminderGroup = "reminderGroup"
    val requestCode = "requestCode"
}

val BTN_THIS_WEEK="btn_this_week"
val BTN_THIS_MONTH="btn_this_month"
val BTN_THIS_QUARTER="btn_this_quarter"
val BTN_THIS_YEAR="btn_this_year"

val  PICK_CONTACT:Int=1256

val keyIsRepeat:String="keyIsRepeat"
val keyMonth:String="keyMonth"
val keyYear:String="keyYear"
val keyHour:String="keyHour"
val keyMinute:String="keyMinute"
val keyDay:String="keyDay"
val keyRunningLoop:String="keyRunningLoop"
val keyOcation:String="ocation"
var notes="notes"
    private set
val keyPriority:String="priority"
/**
 * Extra that reTriggerAlarms puts on each alarm intent, holding the row id as an Int.
 */
val keyJobId:String="keyJobId"

val  GROUP_OTHERS="Other"
/**
 * Group that the widget's status shortcuts and getStatusCount query with.
 */
val  GROUP_ALL="Today"
val  GROUP_PERSONAL="Personal"
val  GROUP_FAMILY="Family"
val  GROUP_WORK="Work"
val  GROUP_UNKNOWN="unknown"

/**
 * Indexed by Calendar.DAY_OF_WEEK minus one, so Sunday (1) gives "SUN" and Saturday (7) gives
 * "SAT".
 */
val dayList = arrayListOf<String>("SUN","MON","TUE","WED","THU","FRI","SAT")


val keyRobotoLight:String="roboto_light.ttf"
val keyFontStyle=keyRobotoLight
val isFirstTime:String="isFirstTime"

/**
 * Month and day are padded to two digits; Calendar.MONTH is zero-based, so month index 2 prints as
 * "03".
 */
fun dateFromCal(cal:Calendar):String{
    val numberFormat=DecimalFormat("00")
   return cal[Calendar.YEAR].toString() + "/" + numberFormat.format(cal[Calendar.MONTH]+1) + "/" + numberFormat.format(cal[Calendar.DAY_OF_MONTH])
}

/**
 * Day and month are unpadded, hour and minute padded: day 5, month index 0, 9:07 gives "5-1-<year>
 * 09:07".
 */
fun calToDateTime(cal:Calendar):String{
    val numberFormat=DecimalFormat("00")
    return cal[Calendar.DAY_OF_MONTH].toString() + "-" + (cal[Calendar.MONTH] + 1) + "-" + cal[Calendar.YEAR] + " " + numberFormat.format(cal[Calendar.HOUR_OF_DAY]) + ":" + numberFormat.format(cal[Calendar.MINUTE])
}

/**
 * Negative when instance lies in the past; instance itself is not changed.
 */
fun millisFromNow(instance: Calendar): Long {
    val c = Calendar.getInstance()
    return instance.timeInMillis - c.timeInMillis
}

/**
 * Returns the Settings.Secure ANDROID_ID string for this device and user.
 */
fun getMyDiviceId(ctx: Context): String? {
    return Settings.Secure.getString(ctx.contentResolver, Settings.Secure.ANDROID_ID)
}

/**
 * Alarms are cancelled and the list refreshed only when DbHelper reports the row was deleted.
 */
fun deletefromDb(ID:String,ctx: Context){
    val db=DbHelper(ctx)
     if(db.deleteRecorde(ID)){
         cancelAlarm(ctx,ID)
         try{
        // Refreshing the list may throw when no list is showing; the exception is dropped because
        // the row and its alarms are already gone.
        ListActivity.updateList(ctx)}catch(e:Exception){}
    }

}

/**
 * Cancels both broadcasts that may exist for a row: request code id and request code minus id. id
 * must parse as an Int.
 */
fun cancelAlarm(ctx:Context,id:String){
    val alarmmanager = ctx.getSystemService(Context.ALARM_SERVICE) as AlarmManager
    val alarmIntent = Intent(ctx, AlarmTrigerReciver::class.java)
    // PendingIntent matching ignores extras, so this extra-less Intent still matches an alarm
    // created with the same request code and receiver.
    var pendingIntent = PendingIntent.getBroadcast(ctx.applicationContext, id.toInt(), alarmIntent, 0)
    val pendingIntent2 = PendingIntent.getBroadcast(ctx.applicationContext, -(id.toInt()), alarmIntent, 0)
    alarmmanager.cancel(pendingIntent)
    alarmmanager.cancel(pendingIntent2)
}


/**
 * Opens InputActivity in edit mode for the row; callers should pass an Activity context, since no
 * FLAG_ACTIVITY_NEW_TASK is added.
 */
fun editeDbData(ID:String,_context: Context){
    val intent = Intent(_context,InputActivity::class.java)
    intent.putExtra(Key.myAction, Key.toEdit)
    intent.putExtra(Key.id,ID)
    _context.startActivity(intent)

}

/**
 * Updates only the status column of the row whose id is given.
 */
fun storeStatus(id:Int,status:String,ctx:Context){
    val cv= ContentValues()
    cv.put(DbInfo.COLUMN_STATUS,status)
    val db=DbHelper(ctx)
    db.updateRecorde(id.toString(),cv)
}

/**
 * Stores the snooze value as text; reTriggerAlarms writes an empty string here to clear it.
 */
fun storeSnooze(id:Int,minute:String,ctx:Context){
    val cv= ContentValues()
    cv.put(DbInfo.COLUMN_SNOZE_TIME,minute)
    val db=DbHelper(ctx)
    db.updateRecorde(id.toString(),cv)
}

/**
 * Stores count plus one, so the caller must pass the count currently stored; nothing is read back
 * from the table.
 */
fun increMentCont(id:Int,count:Int,ctx: Context){
    val cv= ContentValues()
    cv.put(DbInfo.COLUMN_RINGCOUNT,count+1)
    val db=DbHelper(ctx)
    db.updateRecorde(id.toString(),cv)
}

/**
 * Joins formatMillisToDate and formatMillisToTime with a space, giving text like "MON, <short
 * date> 09:30".
 */
fun formatMillisToDateWithTime(mill:String,ctx:Context):String{
    return formatMillisToDate(mill,ctx)+" "+ formatMillisToTime(mill, ctx)
}

/**
 * FROM_HTML_MODE_LEGACY exists from API 24; older devices use the one-argument form.
 */
fun myHtml(bodyData: String): Spanned? {
    if(Build.VERSION.SDK_INT>=24){
        return Html.fromHtml(bodyData,Html.FROM_HTML_MODE_LEGACY)
    }else{
        return Html.fromHtml(bodyData)
    }
}



/**
 * Uses the default locale and a fixed pattern, so weekday and month names follow that locale; mill
 * must be a numeric string.
 */
fun formatMillisToDateWithLongDateFormat(mill:String):String{
    val simpleDate=SimpleDateFormat("EEE, MMM d")
    return simpleDate.format(mill.toLong())
}

/**
 * Prefixes Today, Tomorrow or Yesterday when the time falls on one of those calendar days,
 * otherwise a three-letter weekday, then the locale's long date.
 */
fun formatMillisToDateWithDay(mill:String,ctx:Context):String{
    val sdf= DateFormat.getLongDateFormat(ctx)
    var fromcal=Calendar.getInstance()
    var today=Calendar.getInstance()
    var tomorrow=Calendar.getInstance()
    tomorrow.add(Calendar.DAY_OF_MONTH,+1)
    var yesturday=Calendar.getInstance()
    yesturday.add(Calendar.DAY_OF_MONTH,-1)
    fromcal.timeInMillis= mill.toLong()
    var returnTime:String
    if(isSameDay(today,fromcal)){
        returnTime=ctx.getString(R.string.today)+" "
    }
    else if(isSameDay(tomorrow,fromcal)){
        returnTime=ctx.getString(R.string.tomorrow)+" "
    }
    else if(isSameDay(yesturday,fromcal)){
        returnTime=ctx.getString(R.string.yesterday)+" "
    }else{
        // DAY_OF_WEEK runs from 1 for Sunday, so subtracting one indexes this seven-entry list.
        returnTime=arrayListOf("Sun","Mon","Tue","Wed","Thu","Fri","Sat")[fromcal[Calendar.DAY_OF_WEEK]-1]+", "
    }

return returnTime+sdf.format(mill.toLong())

}

/**
 * Returns an empty string for today, "Tomorrow " for tomorrow and otherwise the locale's short
 * date; every non-empty result ends in a space.
 */
fun formatMillisToDateOrDay(mill:String,ctx:Context):String{
    val sdf= DateFormat.getDateFormat(ctx)
    var today=Calendar.getInstance()
    var tomorrow=Calendar.getInstance()
    tomorrow.add(Calendar.DAY_OF_MONTH,+1)
    var fromcal=Calendar.getInstance()
    fromcal.timeInMillis= mill.toLong()
    var returnTime:String
    if(isSameDay(today,fromcal)){
        returnTime=""
    }
    else if(isSameDay(tomorrow,fromcal)){
        returnTime=ctx.getString(R.string.tomorrow)+" "
    }
    else{
        returnTime= sdf.format(mill.toLong())+" "
    }
    return returnTime
}

/**
 * Weekday comes from dayList in capitals, followed by the locale's short date.
 */
fun formatMillisToDate(mill:String,ctx:Context):String{
    val sdf= DateFormat.getDateFormat(ctx)
    var fromcal=Calendar.getInstance()
    fromcal.timeInMillis= mill.toLong()
    return dayList[fromcal[Calendar.DAY_OF_WEEK]-1]+", "+sdf.format(mill.toLong())
}
fun formatMillisToTime(mill:String,ctx:Context):String{
    var sdf=getTimeFormat(ctx)
    return sdf.format(mill.toLong())
}

/**
 * Expects text in the locale's short date form alone, so the weekday prefix added by
 * formatMillisToDate makes parsing fail with a ParseException.
 */
fun formatDateToMillis(date:String,ctx:Context): Long {
    val f=DateFormat.getDateFormat(ctx)
    val mDate = f.parse(date)
    return mDate.time
}

/**
 * Follows the device's 12 or 24 hour setting: "HH:mm" gives 21:05, "hh:mm a" gives 09:05 PM.
 */
fun getTimeFormat(ctx: Context): SimpleDateFormat {
    return if(DateFormat.is24HourFormat(ctx)){
        SimpleDateFormat("HH:mm")}
    else{
        SimpleDateFormat("hh:mm a")
    }
}

/**
 * The mark-as-done view is hidden first and shown again only for pending rows; an unknown status
 * leaves the image view unchanged.
 */
fun setIcon(imgICon:ImageView,status:String,tv_mark_as_done:TextView?){
    if (tv_mark_as_done != null) {
        tv_mark_as_done.visibility=View.GONE
    }
    if(status==Status.pending) {
        imgICon.setImageResource(R.drawable.ic_warning)
        tv_mark_as_done?.visibility=View.VISIBLE
    }
    else if(status==Status.done) {imgICon.setImageResource(R.drawable.ic_done_gray)}
    else if(status==Status.upcoming){imgICon.setImageResource(R.drawable.ic_upcommingtime_list)}
    else if(status==Status.repeat) {imgICon.setImageResource(R.drawable.ic_repeat_off)}
}
/**
 * Compares era, year and day of year, so clock time within the day is ignored; a null argument
 * gives false.
 */
fun isSameDay(cal1: Calendar?, cal2: Calendar?): Boolean {
    if (cal1 == null || cal2 == null) {
        return false
    }
    return cal1.get(Calendar.ERA) == cal2.get(Calendar.ERA) && cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR) && cal1.get(Calendar.DAY_OF_YEAR) == cal2.get(Calendar.DAY_OF_YEAR)
}

/**
 * Selection id "0" opens the list without a selected row.
 */
fun openListActivity(group:String,ctx:Context,status:String){
    val intent = Intent(ctx, ListActivity::class.java)
    intent.putExtra(Key.myAction, Key.toInsert)
    intent.putExtra(Key.from, group)
    intent.putExtra(Key.statusGroup, status)
    intent.putExtra(Key.selectionId,"0")
    ctx.startActivity(intent)
}
/**
 * Builds an intent for this app's system details screen, addressed with a "package:" URI of the
 * own package name.
 */
fun getSettingsActivityIntent(ctx:Context):Intent{
    val intent=Intent()
    intent.action=Settings.ACTION_APPLICATION_DETAILS_SETTINGS
    val uri=Uri.fromParts("package",ctx.packageName,null)
    intent.data=uri
    return intent
}
/**
 * Anko's makeCall returns false when the dial intent could not be started, which shows a toast
 * about the call permission instead.
 */
fun call(no: String, ctx: Context) {
    if(!ctx.makeCall(no)){
        ctx.toast(ctx.getString(R.string.make_sure_that_make_call_permissio_granted))
    }
}
/**
 * Parses the repeat JSON object into string entries with Gson; entries read elsewhere are
 * repeatGroup, timevalue, untilTime and untilboolian.
 */
fun mapFromOcation(ocation:String):Map<String,String>{
    val gson= Gson()
    val type = object : TypeToken<Map<String, String>>() {}.type
    return gson.fromJson<Map<String, String>>(ocation,type)
    }



val BTN_FIRST_ROW="first_row"
val noNetWrkMessage = "Network is not available"
 /**
  * Stores the next selected weekday after time as the row's new time.
  */
 fun setProperNextDay(rep: String, time: String, dbHelper: DbHelper,id:Int) {
     var cv=ContentValues()
     cv.put(DbInfo.COLUMN_TIME,getNextDay(time,rep))
    dbHelper.updateRecorde(id.toString(),cv)
}

/**
 * Starts one day after time and keeps stepping a day until DAY_OF_WEEK appears as a digit in
 * timevalue: from a Monday (2) with "2" and "4" selected, Tuesday (3) is skipped and Wednesday (4)
 * returned.
 */
fun getNextDay(time:String,rep:String):String{
    var map = mapFromOcation(rep)
    var timeValueList=map[Key.timevalue]

    var calD= Calendar.getInstance()
    calD.timeInMillis=time.toLong()
    calD.add(Calendar.HOUR,24)
    var timeToReturn=calD.timeInMillis.toString()
    // timevalue must exist and contain at least one digit from 1 to 7, or the loop never ends.
    while(!timeValueList!!.contains(calD[Calendar.DAY_OF_WEEK].toString())){
        calD.add(Calendar.HOUR,24)
        Log.d("vw","twenty four hour post poned")
         timeToReturn=calD.timeInMillis.toString()
    }
return timeToReturn

}
/**
 * Like getNextDay but checks time's own day first, so time comes back unchanged when its weekday
 * is already selected.
 */
fun getProperDay(time:String,rep:String):String{
    var map = mapFromOcation(rep)
    var timeValueList=map[Key.timevalue]
    var calD= Calendar.getInstance()
    calD.timeInMillis=time.toLong()
    var timeToReturn=time
    while(!timeValueList!!.contains(calD[Calendar.DAY_OF_WEEK].toString())){
      calD.add(Calendar.HOUR,24)
        Log.d("vw","twenty four hour post poned")
        timeToReturn=calD.timeInMillis.toString()
    }
    return timeToReturn

}
/**
 * Each digit is added once in ascending order however often it appears, and characters are read
 * singly: "7,2,2" gives [2, 7] and "12" gives [1, 2].
 */
fun creteMutableList(strList: String):MutableList<Int>{
    var intList:MutableList<Int> = mutableListOf()

    // collects the day digits '0'..'7' that occur in the string
    for(c in '0'..'7'){
        if(strList.toMutableList().contains(c)){intList.add(Integer.parseInt(c.toString()))}
    }
    return intList
}

/**
 * Formats both ends with the device's time format, as in "09:00 - 10:30".
 */
fun getformatedTimeRange(calFrom: Calendar, calTo: Calendar,ctx:Context): String {
    return formatMillisToTime(calFrom.timeInMillis.toString(),ctx)+" - "+ formatMillisToTime(calTo.timeInMillis.toString(),ctx)
}


  /**
   * Today at 06:00, keeping the current seconds and milliseconds.
   */
  fun defalutTomTime(): Long {
 val calTo = Calendar.getInstance()
    calTo[Calendar.HOUR_OF_DAY]=6
    calTo[Calendar.MINUTE]=0
     return calTo.timeInMillis
}

/**
 * Today at 21:00, keeping the current seconds and milliseconds.
 */
fun defalultFromTime(): Long {
    val calFrom = Calendar.getInstance()
    calFrom[Calendar.HOUR_OF_DAY] = 21
    calFrom[Calendar.MINUTE] = 0
        return calFrom.timeInMillis
}
/**
 * Advances time by whole repeat steps: with time ten minutes ago and a five minute repeat, it
 * steps to five minutes ago, now, then five minutes ahead and stops.
 */
fun getNextTime(time: Long, repeatInMillis: Long,id:String,context: Context,untiltime:String?): Long {
    val calSelected= Calendar.getInstance()
    calSelected.timeInMillis=time
     Log.d("vw1","time comming "+calSelected.time)
    Log.d("vw1","repeat comming "+repeatInMillis)
    var timeToReturn=time
    val currCal:Calendar= Calendar.getInstance()
    var shouldCont=true
    // step forward until the time is at least a minute ahead, or past the until time
    while(timeToReturn<currCal.timeInMillis+mTime.MINUTE&&shouldCont){
        Log.d("vw1","inside wile")
        timeToReturn+=repeatInMillis
      // untiltime is parsed only inside the loop, so a null is reached only when time needs
      // advancing; a value of zero or less means no end.
      val untiltimelong:Long=untiltime!!.toLong()
        if(untiltimelong>0){
            // Stepping stops once time passes untiltime plus one repeat, leaving that time as the
            // result.
            if(timeToReturn>untiltimelong+repeatInMillis){
                shouldCont=false
            }
        }
    }
    // Persists the new time with ring count zero; the status written here is then replaced by
    // upcoming through storeStatus, a second update.
    val db=DbHelper(context)
    val cv=ContentValues()
    cv.put(DbInfo.COLUMN_TIME,timeToReturn)
    cv.put(DbInfo.COLUMN_STATUS,Status.done)
    cv.put(DbInfo.COLUMN_RINGCOUNT,0)
    db.updateRecorde(id,cv)

    storeStatus(id.toInt(),Status.upcoming, ctx = context)
    val cal=Calendar.getInstance()
    cal.timeInMillis=timeToReturn

    return timeToReturn
}


/**
 * Adds a month or year until the time is no longer in the past; Calendar clamps the day, so day 31
 * advanced one month lands on the last day of a shorter month and stays there.
 */
fun getNextMonthAndYear(time: Long, isYear: Boolean, id: String, context: Context, untiltime: String?): Long {
    var currCal: Calendar = Calendar.getInstance()
    var currTime=currCal.timeInMillis
    var calNext = Calendar.getInstance()
    calNext.timeInMillis = time

    while (calNext.timeInMillis < currTime) {
        if (isYear) {
            calNext.add(Calendar.YEAR, 1)
        } else {
            calNext.add(Calendar.MONTH, 1)
        }
    }
    // Same write-back as getNextTime: new time, ring count zero, and status ending as upcoming;
    // untiltime is not read here.
    val db=DbHelper(context)
    val cv=ContentValues()
    cv.put(DbInfo.COLUMN_TIME,calNext.timeInMillis)
    cv.put(DbInfo.COLUMN_STATUS,Status.done)
    cv.put(DbInfo.COLUMN_RINGCOUNT,0)
    db.updateRecorde(id,cv)

    storeStatus(id.toInt(),Status.upcoming, ctx = context)
    return calNext.timeInMillis
}

/**
 * Returns 1 on API 24 and 25 and 5 on every other version.
 */
fun getStepValue():Int{
    var stepValue:Int
   if(Build.VERSION.SDK_INT==24||Build.VERSION.SDK_INT==25){
        stepValue=1
    }else{
        stepValue=5
    }
    return stepValue
}

/**
 * Drops seconds and milliseconds, so 09:30:45.500 becomes 09:30:00.000.
 */
fun roundMillies(tmMil: Long):Long{
    val calMil=Calendar.getInstance()
    calMil.timeInMillis=tmMil
    calMil.set(Calendar.MILLISECOND,0)
    calMil.set(Calendar.SECOND,0)
    return  calMil.timeInMillis

}

/**
 * Schedules one exact wake-up at the row's time; a time already past schedules nothing.
 */
fun setSingleExactAlarm(sr:SingleRow,pIntent: PendingIntent,alarmManager: AlarmManager,ctx:Context){

    var time= sr.TIME.toLong()
    val cal = Calendar.getInstance()
    cal.timeInMillis=time
    val calNow = Calendar.getInstance()
    //return if not set in future
    if (cal.timeInMillis < calNow.timeInMillis) return

    // From KitKat plain set() may be delayed by the system, so setExact is used there.
    if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.KITKAT) {
        alarmManager.setExact(AlarmManager.RTC_WAKEUP, time, pIntent)
    }else{
        alarmManager.set(AlarmManager.RTC_WAKEUP, time, pIntent)
    }
}
/**
 * Chooses the scheduling path from the repeatGroup entry of the row's repeat JSON; a group
 * matching none of the branches schedules nothing.
 */
fun setRepeatAndNormalAlarm(sr: SingleRow,context: Context,alarmManager: AlarmManager,pendingIntent: PendingIntent?){
    var calNext=Calendar.getInstance()

    var repeatInMillis:Long?=0
    val map:Map<String,String> =mapFromOcation(sr.REPEAT)
    var repeteGroup=map[Key.repeatGroup]
        // Groups are compared against English string resources, so stored values must equal those
        // resource strings exactly.
        if(repeteGroup==context.getString(R.string.none_en)){
            setSingleExactAlarm(sr,pendingIntent!!,alarmManager,context)

        }
        else if(repeteGroup==context.getString(R.string.minute_en)){
            var next:Long=0
            // timevalue holds the repeat length in minutes; getNextTime both returns the first
            // future time and writes it to the row.
            var repeatInMinute=map[Key.timevalue].toString().toLong()
            repeatInMillis=repeatInMinute*mTime.MINUTE
            next=getNextTime(sr.TIME.toLong(), repeatInMillis,sr.ID,context,map[Key.untilTime])
            alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, next, repeatInMillis, pendingIntent)
        calNext.timeInMillis=next
            Log.d("vw","Pass to alarm mngr "+calNext.time.toString())
            Log.d("vw", formatMillisToTime( (next).toString(),context ))
        }
        else if(repeteGroup==context.getString(R.string.hourly_en)){
            var next:Long=0
            var repeatInHour=map[Key.timevalue].toString().toLong()
            var repeatInHourMillies=repeatInHour*AlarmManager.INTERVAL_HOUR
           next=getNextTime(sr.TIME.toLong(), repeatInHourMillies,sr.ID,context,map[Key.untilTime])
            alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, next, repeatInHourMillies, pendingIntent)

        }
        else if(repeteGroup==context.getString(R.string.daily_en)){
            val repeatInDay=AlarmManager.INTERVAL_DAY
           val next= getNextTime(sr.TIME.toLong(), repeatInDay,sr.ID,context,map[Key.untilTime])
            Log.d("vw", formatMillisToDateWithTime((next).toString(),context ))
            alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, next,repeatInDay, pendingIntent)
            Log.d("vw", "Daly")
        }
        else if(repeteGroup==context.getString(R.string.weekly_en)){
            val repeatInWeek=AlarmManager.INTERVAL_DAY*7
            alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, getNextTime(sr.TIME.toLong(), repeatInWeek,sr.ID,context,map[Key.untilTime]), repeatInWeek, pendingIntent)
        }
        else if(repeteGroup==context.getString(R.string.monthly_en)){
            // Monthly rows get a single alarm, since month lengths differ and no fixed interval
            // fits.
            sceduleToNextMont(alarmManager,sr,pendingIntent,map)
        }
        else if(repeteGroup==context.getString(R.string.yearly_en)) {
            val repeatInYear =AlarmManager.INTERVAL_DAY*365
            // Uses the stored time as the first trigger without advancing or writing it, and a
            // fixed 365 day interval.
            alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, sr.TIME.toLong(), repeatInYear, pendingIntent)
        }
    Log.d("vw",formatMillisToDateWithTime(sr.TIME,context))
}

/**
 * Integer arithmetic rounds down: 50 percent of a maximum of 15 sets level 7.
 */
fun setVoume(vluemPercent: Int, audioManager: AudioManager){
    val max = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
    val targetVol: Int = (max * vluemPercent) / 100
    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, targetVol, AudioManager.FLAG_ALLOW_RINGER_MODES)

}

/**
 * Keys are Time, Text, Repeat and Priority; Time is formatted with the device's time format.
 */
fun getMapOfSr(sr: SingleRow,ctx:Context): HashMap<String, String> {
    val hashMap = HashMap<String, String>()
    hashMap["Time"] = formatMillisToTime((sr.TIME),ctx)
    hashMap["Text"] = sr.TEXT
    hashMap["Repeat"] = sr.REPEATTAG
    hashMap["Priority"] = sr.PRIORITY
    return hashMap
}

/**
 * Moves the stored time forward month by month and sets a single alarm; nothing here writes the
 * new time back to the table.
 */
private fun sceduleToNextMont(alarmManager: AlarmManager, sr: SingleRow, pendingIntent: PendingIntent?, map: Map<String, String>) {
    // untilTime must be present and numeric or this throws before anything is scheduled.
    val untilTime = map[Key.untilTime]!!.toLong()
    val hasUntil = map[Key.untilboolian].equals("true")
    val nowCal = Calendar.getInstance()
    val alarmCal = Calendar.getInstance()
    alarmCal.timeInMillis = sr.TIME.toLong()
    // move the alarm month by month until it lies in the future
    while (alarmCal.timeInMillis < nowCal.timeInMillis) {
        alarmCal.add(Calendar.MONTH, 1)
    }
    // An end applies only when untilboolian is exactly "true", and then the alarm is set only if
    // the end is strictly later than it.
    if (hasUntil) {
        if (untilTime > alarmCal.timeInMillis) {
            alarmManager.set(AlarmManager.RTC_WAKEUP, alarmCal.timeInMillis, pendingIntent)
        }
    } else {
        alarmManager.set(AlarmManager.RTC_WAKEUP, alarmCal.timeInMillis, pendingIntent)
    }
}

/**
 * Shares the localized text followed by the store page link built from the package name.
 */
fun shareApplication(ctx: Context) {
    ctx.share(ctx.getString(R.string.share_text) + "\nhttps://play.google.com/store/apps/details?id=" + ctx.packageName, "Share")
}

fun showRater(ctx: Context) {
    val uri = Uri.parse("market://details?id=" + ctx.applicationContext.packageName)
    val goToMarket = Intent(Intent.ACTION_VIEW, uri)
    // NO_HISTORY keeps the store out of the back stack; NEW_DOCUMENT with MULTIPLE_TASK opens it
    // in its own task.
    goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY or Intent.FLAG_ACTIVITY_NEW_DOCUMENT or Intent.FLAG_ACTIVITY_MULTIPLE_TASK)
    try {
        ctx.startActivity(goToMarket)
    } catch (e: ActivityNotFoundException) {
        // no store app installed, fall back to the browser
        ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + ctx.applicationContext.packageName)))
    }
}

/**
 * Reads the first row of getNextTask and pushes its text to the widget; with no rows it shows the
 * no-task text and id "0".
 */
fun storeNextTaskTowidget(ctx: Context) {
    val cursor = DbHelper(ctx).getNextTask()
    var id = "0"
    var group = ""
    val task: String
    if (cursor.count > 0) {
        cursor.moveToFirst()
        id = cursor.getString(cursor.getColumnIndex(DbInfo.COLUMN_ID))
        group = cursor.getString(cursor.getColumnIndex(DbInfo.COLUMN_GROUP))
        val time: String = cursor.getString(cursor.getColumnIndex(DbInfo.COLUMN_TIME))
        // formatMillisToDateOrDay returns an empty string for today, so the text then has two
        // spaces before the time.
        task = ctx.getString(R.string.your_next_task_at) + " " + formatMillisToDateOrDay(time, ctx) + " " + formatMillisToTime(time, ctx) + ctx.getString(R.string.tap_to_view)
    } else {
        task = ctx.getString(R.string.no_upcoming_task)
    }
    updateWidget(ctx, task, group, id)
}

/**
 * Applies the same views to every placed instance of NewAppWidget.
 */
fun updateWidget(context: Context, task: String, group: String, id: String) {
    val views = getWidgetView(context, task, group, id)
    val thisWidget = ComponentName(context, NewAppWidget::class.java)
    val manager = AppWidgetManager.getInstance(context)
    manager.updateAppWidget(manager.getAppWidgetIds(thisWidget), views)
}

/**
 * Builds the widget: one shortcut to add a task, one to the next task, three status shortcuts and
 * their counts.
 */
fun getWidgetView(context: Context, task: String, group: String, id: String): RemoteViews {
    val addIntent = Intent(context, InputActivity::class.java)
    addIntent.action = AppWidgetManager.ACTION_APPWIDGET_UPDATE
    addIntent.putExtra(Key.myAction, Key.toInsert)
    addIntent.putExtra(Key.from, GROUP_UNKNOWN)
    addIntent.putExtra(Key.commingFrom, WIDGET)
    val nextTaskIntent = Intent(context, ListActivity::class.java)
    nextTaskIntent.action = AppWidgetManager.ACTION_APPWIDGET_UPDATE
    nextTaskIntent.putExtra(Key.myAction, Key.toInsert)
    nextTaskIntent.putExtra(Key.from, group)
    nextTaskIntent.putExtra(Key.selectionId, id)
    nextTaskIntent.putExtra(Key.commingFrom, WIDGET)
    // Request codes 0 and 2 to 5 keep the PendingIntents apart, since FLAG_UPDATE_CURRENT would
    // otherwise let same-target intents overwrite each other's extras.
    val addPending = PendingIntent.getActivity(context, 0, addIntent, PendingIntent.FLAG_UPDATE_CURRENT)
    val nextTaskPending = PendingIntent.getActivity(context, 2, nextTaskIntent, PendingIntent.FLAG_UPDATE_CURRENT)
    val views = RemoteViews(context.packageName, R.layout.new_app_widget)
    views.setOnClickPendingIntent(R.id.appwidget_text, addPending)
    // "0" means there is no next task to open
    if (id != "0") {
        views.setOnClickPendingIntent(R.id.txt_next_task, nextTaskPending)
    } else {
        views.setOnClickPendingIntent(R.id.txt_next_task, null)
    }
    // Counts are read afresh from the table each time the views are built.
    val (pending, done, upcoming) = getStatusCount(DbHelper(context))
    views.setOnClickPendingIntent(R.id.single_row_pending, getPendingIntent(context, Status.pending, 3))
    views.setOnClickPendingIntent(R.id.single_row_done, getPendingIntent(context, Status.done, 4))
    views.setOnClickPendingIntent(R.id.single_row_upcoming, getPendingIntent(context, Status.upcoming, 5))
    views.setTextViewText(R.id.tv_Pending, "$pending")
    views.setTextViewText(R.id.tv_Done, "$done")
    views.setTextViewText(R.id.tv_Upcoming, "$upcoming")
    views.setTextViewText(R.id.txt_next_task, task)
    return views
}

/**
 * requestCode must differ for each status, because all these intents target ListActivity with the
 * same action.
 */
fun getPendingIntent(context: Context, status: String, requestCode: Int): PendingIntent {
    val intent = Intent(context, ListActivity::class.java)
    intent.action = AppWidgetManager.ACTION_APPWIDGET_UPDATE
    intent.putExtra(Key.myAction, Key.toInsert)
    intent.putExtra(Key.from, GROUP_ALL)
    intent.putExtra(Key.statusGroup, status)
    intent.putExtra(Key.selectionId, "0")
    intent.putExtra(Key.commingFrom, WIDGET)
    return PendingIntent.getActivity(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT)
}

/**
 * Counts rows of the Today query by status; an empty cursor yields zero for all three.
 */
fun getStatusCount(dbHelper: DbHelper): Triple<Int, Int, Int> {
    val cursor = dbHelper.getAllData(GROUP_ALL, true, Status.firstRow)
    val statusList = ArrayList<String>()
    if (cursor.count > 0) {
        cursor.moveToFirst()
        do {
            statusList.add(cursor.getString(cursor.getColumnIndex(DbInfo.COLUMN_STATUS)))
        } while (cursor.moveToNext())
    }
    // Statuses other than these three are not counted anywhere.
    val pending = statusList.filter { it.equals(Status.pending) }.size
    val done = statusList.filter { it.equals(Status.done) }.size
    val upcoming = statusList.filter { it.equals(Status.upcoming) }.size
    return Triple(pending, done, upcoming)
}

/**
 * Rebuilds alarms for every row and updates rows as it goes: snoozes cleared, daily times moved to
 * a selected weekday, past one-shot upcoming rows marked pending.
 */
fun reTriggerAlarms(context: Context) {
    // Runs before scheduling, so the cancel cannot remove alarms set in this pass.
    cancelAllCurrentAlarm(context)
    val intent = Intent(context, AlarmTrigerReciver::class.java)
    val db = DbHelper(context)
    val cursor = db.getAll()
    if (cursor.count > 0) {
        cursor.moveToFirst()
        var missedCount = 0
        var sr: SingleRow
        var missed: SingleRow? = null
        do {
            sr = SingleRow()
            sr.TEXT = cursor.getString(cursor.getColumnIndex(DbInfo.COLUMN_TEXT))
            sr.TIME = cursor.getString(cursor.getColumnIndex(DbInfo.COLUMN_TIME))
            sr.PRIORITY = cursor.getString(cursor.getColumnIndex(DbInfo.COLUMN_PRIORITY))
            sr.GROUP = cursor.getString(cursor.getColumnIndex(DbInfo.COLUMN_GROUP))
            sr.REPEAT = cursor.getString(cursor.getColumnIndex(DbInfo.COLUMN_REPEAT))
            sr.REPEATTAG = cursor.getString(cursor.getColumnIndex(DbInfo.COLUMN_REPEAT_TAG))
            sr.ID = cursor.getString(cursor.getColumnIndex(DbInfo.COLUMN_ID))
            sr.STATUS = cursor.getString(cursor.getColumnIndex(DbInfo.COLUMN_STATUS))
            sr.alarmStatus = cursor.getString(cursor.getColumnIndex(DbInfo.COLUMN_ALARM_TURN))
            sr.snoozeTime = cursor.getString(cursor.getColumnIndex(DbInfo.COLUMN_SNOZE_TIME))
            // Any stored snooze is cleared, so rescheduling starts from the row's own time.
            if (sr.snoozeTime.length > 0) {
                storeSnooze(sr.ID.toInt(), "", context)
            }
            if (sr.ID.toInt() == 3) {
                Log.d("vw", "id 3")
            }
            val map = mapFromOcation(sr.REPEAT)
            // Daily rows are moved forward a day at a time until they land on a weekday listed in
            // timevalue, and their ring count is reset.
            if (sr.REPEATTAG.equals(context.getString(R.string.daily_en))) {
                val timeValue = map[Key.timevalue]!!
                val calTime = Calendar.getInstance()
                calTime.timeInMillis = sr.TIME.toLong()
                // move to the next selected week day
                while (!timeValue.contains(calTime[Calendar.DAY_OF_WEEK].toString())) {
                    calTime.add(Calendar.HOUR, 24)
                    sr.TIME = calTime.timeInMillis.toString()
                }
                val cv = ContentValues()
                cv.put(DbInfo.COLUMN_TIME, sr.TIME)
                cv.put(DbInfo.COLUMN_RINGCOUNT, 0)
                db.updateRecorde(sr.ID, cv)
            }
            // Each row's alarm gets its own copy of the Intent, so it carries that row's extras.
            // Each alarm is keyed by the row id as request code, the code cancelAlarm uses.
            intent.putExtra(keyJobId, sr.ID.toInt())
            intent.putExtra(Key.myRemainderText, sr.TEXT)
            val pendingIntent = PendingIntent.getBroadcast(context.applicationContext, sr.ID.toInt(), Intent(intent), 0)
            val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            // Rows whose alarm column differs from Alarm.on get no alarm and are never counted as
            // missed.
            if (sr.alarmStatus.equals(Alarm.on)) {
                // A missing repeatGroup also takes this path, where setRepeatAndNormalAlarm
                // matches no branch and schedules nothing.
                if (!map[Key.repeatGroup].equals(context.getString(R.string.none_en))) {
                    setRepeatAndNormalAlarm(sr, context, alarmManager, pendingIntent)
                } else {
                    // One-shot rows in the future get an exact alarm; past rows still marked
                    // upcoming are counted as missed and set to pending.
                    if (sr.TIME.toLong() > Calendar.getInstance().timeInMillis) {
                        setSingleExactAlarm(sr, pendingIntent!!, alarmManager, context)
                    } else if (sr.STATUS.equals(Status.upcoming)) {
                        missedCount++
                        missed = sr
                        storeStatus(sr.ID.toInt(), Status.pending, context)
                    }
                }
            }
        } while (cursor.moveToNext())
        // Several misses give one summary notification using the group of the last row read; a
        // single miss names its time and text.
        if (missedCount > 1) {
            NewMessageNotification.notify(context, context.getString(R.string.have) + " " + missedCount + " " + context.getString(R.string.missed_alarms), 0, context.getString(R.string.you_have_missed_reminders), sr.GROUP)
        } else if (missedCount > 0) {
            NewMessageNotification.notify(context, context.getString(R.string.missed_at) + " " + formatMillisToTime(missed!!.TIME, context), 0, missed.TEXT, missed.GROUP)
        }
    }
}

/**
 * Shows minutes in steps of five; if the minute picker cannot be found or set, the exception is
 * dropped and the picker keeps its normal minutes.
 */
fun setTimePickerInterval(timePicker: TimePicker) {
    try {
        val minutePicker = timePicker.findViewById<View>(Resources.getSystem().getIdentifier("minute", "id", "android")) as NumberPicker
        minutePicker.minValue = 0
        // The picker value stays an index from 0 to 11, and the displayed text is five times it:
        // value 3 shows "15".
        minutePicker.maxValue = 11
        val displayedValues = ArrayList<String>()
        // minutes in steps of five
        for (i in 0 until 60 step 5) {
            displayedValues.add(String.format("%02d", i))
        }
        minutePicker.displayedValues = displayedValues.toTypedArray()
    } catch (e: Exception) {
    }
}

/**
 * Walks repeating rows and advances each stored time by its repeat group, reusing getNextTime and
 * getNextMonthAndYear, which also write status and ring count.
 */
fun getDaylyRepeatationUpdate(context: Context) {
    val db = DbHelper(context)
    val database = db.writableDatabase
    val today = Calendar.getInstance()
    val selection = " (COLUMN_REPEAT_TAG not like '" + context.getString(R.string.none_en) + "' )"
    val cursor = database.query(DbInfo.TABLE_NAME, null, selection, null, null, null, null)
    if (cursor.count > 0) {
        cursor.moveToFirst()
        do {
            val rep = cursor.getString(cursor.getColumnIndex(DbInfo.COLUMN_REPEAT))
            val id = cursor.getString(cursor.getColumnIndex(DbInfo.COLUMN_ID)).toInt()
            var time = cursor.getString(cursor.getColumnIndex(DbInfo.COLUMN_TIME))
            val map = mapFromOcation(rep)
            val calTime = Calendar.getInstance()
            val untilTime = map[Key.untilTime]!!.toLong()
            // An end time above 1 that has passed marks the row done, and the return ends the
            // whole pass, so later rows are not visited.
            if (calTime.timeInMillis > untilTime && untilTime > 1) {
                storeStatus(id, Status.done, context)
                return
            }
            val repeatGroup = map[Key.repeatGroup]
            // timevalue must be present for every row reaching here, whatever its group, or this
            // throws.
            val timeValue = mapFromOcation(rep)[Key.timevalue]!!
            if (repeatGroup.equals(context.getString(R.string.daily_en))) {
                val days = mapFromOcation(rep)[Key.timevalue]!!
                val taskTime = Calendar.getInstance()
                val nowCal = Calendar.getInstance()
                taskTime.timeInMillis = time.toLong()
                // Compares day of year only; when the task day is today or earlier, the do-while
                // steps at least one day before checking weekdays.
                if (taskTime[Calendar.DAY_OF_YEAR] <= nowCal[Calendar.DAY_OF_YEAR]) {
                    do {
                        taskTime.add(Calendar.HOUR, 24)
                    } while (!days.contains(taskTime[Calendar.DAY_OF_WEEK].toString()))
                    time = taskTime.timeInMillis.toString()
                }
                val values = ContentValues()
                values.put(DbInfo.COLUMN_TIME, time)
                values.put(DbInfo.COLUMN_RINGCOUNT, 0)
                db.updateRecorde(id.toString(), values)
            } else if (repeatGroup.equals(context.getString(R.string.minute_en))) {
                // The returned time is not used; the row update inside getNextTime is what matters
                // here.
                getNextTime(time.toLong(), mTime.MINUTE * timeValue.toLong(), id.toString(), context, untilTime.toString())
            } else if (repeatGroup.equals(context.getString(R.string.hourly_en))) {
                getNextTime(time.toLong(), mTime.HOUR * timeValue.toLong(), id.toString(), context, untilTime.toString())
            } else if (repeatGroup.equals(context.getString(R.string.weekly_en))) {
                // Weekly steps here are seven days times timevalue.
                getNextTime(time.toLong(), AlarmManager.INTERVAL_DAY * 7 * timeValue.toLong(), id.toString(), context, untilTime.toString())
            } else if (repeatGroup.equals(context.getString(R.string.monthly_en))) {
                getNextMonthAndYear(time.toLong(), false, id.toString(), context, untilTime.toString())
            } else if (repeatGroup.equals(context.getString(R.string.yearly_en))) {
                getNextMonthAndYear(time.toLong(), true, id.toString(), context, untilTime.toString())
            }
        } while (cursor.moveToNext())
    }
}

/**
 * Reads the last row of the cursor, so it must not be empty; group, alarm and snooze fields are
 * left unset.
 */
fun getSingleRowFromRecord(cursor: Cursor): SingleRow {
    cursor.moveToLast()
    val sr = SingleRow()
    sr.TEXT = cursor.getString(cursor.getColumnIndex(DbInfo.COLUMN_TEXT))
    sr.TIME = cursor.getString(cursor.getColumnIndex(DbInfo.COLUMN_TIME))
    sr.PRIORITY = cursor.getString(cursor.getColumnIndex(DbInfo.COLUMN_PRIORITY))
    sr.IMAGE = cursor.getString(cursor.getColumnIndex(DbInfo.COLUMN_IMAGE))
    sr.REPEAT = cursor.getString(cursor.getColumnIndex(DbInfo.COLUMN_REPEAT))
    sr.REPEATTAG = cursor.getString(cursor.getColumnIndex(DbInfo.COLUMN_REPEAT_TAG))
    sr.ID = cursor.getString(cursor.getColumnIndex(DbInfo.COLUMN_ID))
    sr.STATUS = cursor.getString(cursor.getColumnIndex(DbInfo.COLUMN_STATUS))
    return sr
}

/**
 * AUTOINCREMENT stops SQLite from reusing deleted ids, which matters because ids also serve as
 * alarm request codes.
 */
fun getStringCreateSql(): String {
    return "create table " + DbInfo.TABLE_NAME + " (" + DbInfo.COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
            DbInfo.COLUMN_TEXT + " TEXT NOT NULL," +
            DbInfo.COLUMN_TIME + " TEXT NOT NULL," +
            DbInfo.COLUMN_PRIORITY + " INTEGER NOT NULL," +
            DbInfo.COLUMN_STATUS + " TEXT DEFAULT ''," +
            DbInfo.COLUMN_GROUP + " TEXT," +
            DbInfo.COLUMN_RINGCOUNT + " INTEGER DEFAULT 0," +
            DbInfo.COLUMN_NOTE + " TEXT DEFAULT ''," +
            DbInfo.COLUMN_TAG + " TEXT," +
            DbInfo.COLUMN_DATA + " TEXT," +
            DbInfo.COLUMN_ALARM_TURN + " TEXT DEFAULT '" + Alarm.on + "'," +
            DbInfo.COLUMN_REPEAT_TAG + " TEXT," +
            DbInfo.COLUMN_SNOZE_TIME + " TEXT DEFAULT ''," +
            DbInfo.COLUMN_IMAGE + " TEXT DEFAULT ''," +
            DbInfo.COLUMN_SUBTASK + " TEXT DEFAULT ''," +
            DbInfo.COLUMN_REPEAT + " TEXT NOT NULL)"
}

/**
 * Shows a base64 image with only the close control; the delete and okay controls are hidden.
 */
fun showImagePoput(img64: String, ctx: Context) {
    val builder = AlertDialog.Builder(ctx)
    val view = ctx.layoutInflater.inflate(R.layout.popup_image_view, null)
    val imageView = view.findViewById<ImageView>(R.id.imageView)
    val iv_close = view.findViewById<ImageView>(R.id.iv_cancel)
    val tv_delete = view.findViewById<ImageView>(R.id.tv_delete_image)
    val tv_okay = view.findViewById<TextView>(R.id.tv_okay_image)
    tv_delete.visibility = View.GONE
    tv_okay.visibility = View.GONE
    imageView.setImageBitmap(Convert.decodeBase64(img64))
    builder.setView(view)
    var dialog = builder.create()
    iv_close.setOnClickListener { dialog.cancel() }
    tv_okay.setOnClickListener { dialog.cancel() }
    dialog.show()
    // The window background is set after show so the dialog's own frame becomes transparent around
    // the layout.
    dialog.window!!.setBackgroundDrawableResource(android.R.color.transparent)
}

/**
 * Keeps the current time of day and replaces year, month and day; monthOfYear is zero-based, as
 * DatePicker reports it.
 */
fun setDateToTv(tv_date: TextView, year: Int, monthOfYear: Int, dayOfMonth: Int, ctx: Context) {
    val cal = Calendar.getInstance()
    cal.set(Calendar.YEAR, year)
    cal.set(Calendar.MONTH, monthOfYear)
    cal.set(Calendar.DAY_OF_MONTH, dayOfMonth)
    tv_date.text = formatMillisToDate(cal.timeInMillis.toString(), ctx)
}

/**
 * Context.getColor exists from API 23; older devices use the Resources method.
 */
fun getMyColor(ctx: Context, my_color: Int): Int {
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ctx.getColor(my_color) else ctx.resources.getColor(my_color)
}

/**
 * False when the connectivity service is missing, there is no active network, or it is not
 * connected.
 */
fun isNetworkAvailable(ctx: Context): Boolean {
    val connectivityManager = ctx.getSystemService(Context.CONNECTIVITY_SERVICE)
    var connected = false
    if (connectivityManager is ConnectivityManager) {
        val networkInfo = connectivityManager.activeNetworkInfo
        if (networkInfo != null) {
            connected = networkInfo.isConnected
        }
    }
    return connected
}

/**
 * Matches only a broadcast for AlarmTrigerReciver with request code 0; alarms keyed by row id are
 * cancelled through cancelAlarm.
 */
fun cancelAllCurrentAlarm(ctx: Context) {
    // FLAG_CANCEL_CURRENT drops any matching PendingIntent and returns a new one, which is then
    // handed to the alarm manager to cancel.
    val pendingIntent = PendingIntent.getBroadcast(ctx, 0, Intent(ctx, AlarmTrigerReciver::class.java), PendingIntent.FLAG_CANCEL_CURRENT)
    val alarmManager = ctx.getSystemService(Context.ALARM_SERVICE) as AlarmManager
    alarmManager.cancel(pendingIntent)
}

val PRODUCT_ID = "td_2010_rem"
val ISPURCHASED = "ispurchased"

val PUBLIC_ID = "YOUR_PLAY_LICENSE_KEY"

val P_ID_GOOGLE_DRIVE="td_2010_grdive"
val P_ID_SUBTASK = "td_2010_list"

val P_ID_IMAGE = "td_2010_img"

 val USERNAME="userName"

/**
 * Value of the Key.commingFrom extra on every intent the widget builds.
 */
val WIDGET="WIDGET"

val CHANNEL_ID="Task Reminder"

var exessTime=3
    private set
