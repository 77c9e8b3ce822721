/*
 * Shows a full-screen reminder for one task that rings and vibrates until the user acts or a
 * configured duration runs out. inIt loads the task row by the id in the launching intent, fills
 * the views and wires every button. Most buttons record a task status, cancel the pending timeout
 * runnable and finish the activity. onResume starts the sound and the timeout, and onPause
 * silences them. When the timeout fires, a missed-reminder notification is posted and
 * high-priority tasks are snoozed automatically; onDestroy then handles repeat timing and the
 * widget.
 */
package com.belmemex.todo

import android.app.Activity
import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.ActivityInfo
import android.database.Cursor
import android.media.AudioManager
import android.media.MediaPlayer
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Vibrator
import android.preference.PreferenceManager
import android.telephony.TelephonyManager
import android.util.Log
import android.view.View
import android.view.WindowManager

import com.anjlab.android.iab.v3.BillingProcessor
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.MobileAds

import java.util.Calendar

import kotlinx.android.synthetic.main.activity_transparent.*

import org.jetbrains.anko.ctx
import org.jetbrains.anko.toast
import org.jetbrains.anko.makeCall
import org.jetbrains.anko.sendSMS
import org.jetbrains.anko.audioManager
import org.jetbrains.anko.onClick

/**
 * Serves one task per instance; the task is chosen by the id extra that getId reads from the
 * launching intent.
 */
class TransparentActivity : Activity() {

    /**
     * Filled from the task row in inIt. It is used as the on-screen text, the SMS body, the snooze
     * extra and the missed notification.
     */
    private lateinit var reminderText: String
    private var mMediaPlayer: MediaPlayer? = null
    /**
     * Starts as normal and is replaced by the row's priority in inIt, before onResume first reads
     * it in playAlarm.
     */
    var priority: Int = Priority.normal
    lateinit var myVib: Vibrator
    private var pref: SharedPreferences? = null
    private lateinit var group: String
    /**
     * Kept open for the whole lifetime because the timeout runnable and onDestroy read further
     * columns from it after inIt.
     */
    private lateinit var cursor: Cursor
    /**
     * Row snapshot that snoozeFor changes (its TIME) before handing it to setSingleExactAlarm.
     */
    private var sr: SingleRow? = null
    /**
     * Created in inIt and used only to post or remove the timeout runnable;
     * closeActivityAfterDelay uses a separate Handler.
     */
    private var handler: Handler? = null
    /** Set by close and silent, so a resume does not ring again. */
    private var silenced = false
    /**
     * Assigned in inIt, which runs from onCreate before the first onResume posts this runnable.
     */
    private lateinit var runnable: Runnable
    /**
     * Task time in epoch milliseconds as stored in the row; it is parsed with toLong in onDestroy.
     */
    private lateinit var timeFromDb: String

    /**
     * Ad loading runs before inIt, and its failures are caught, so the reminder still shows when
     * ads fail.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_transparent)
        //show ad by google
        try {
            loadAdd()
        } catch (e: Exception) {
            toast(e.message.toString())
            Log.d("vw", e.message)
        }
        inIt()
    }

    /**
     * The order matters: the status is stored as pending first, then the row is read, and the
     * views and handlers are wired only after that. Every handler captures the same id.
     */
    private fun inIt() {
        pref = PreferenceManager.getDefaultSharedPreferences(ctx)
        try {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        } catch (_: Exception) {
        }
        //show over the lock screen, turn the screen on and keep it on
        // These flags let the reminder show over the lock screen, wake the display and keep it on.
        window.addFlags(
            WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                    or WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
        )
        myVib = this.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
        // The group is passed to the missed-reminder notification in noActionFromUser.
        group = intent.getStringExtra(Key.reminderGroup)
        // getId falls back to 0 when the intent carries no id extra.
        val id = getId(this)

        storeStatus(id, Status.pending, this)

        val c = Calendar.getInstance()
        val db = DbHelper(ctx)
        cursor = db.getRecorde(id.toString())
        cursor.moveToFirst()
        sr = getSingleRowFromRecord(cursor)
        // The priority is stored as text, so it is parsed here; a value that is not numeric throws
        // during onCreate.
        priority = cursor.getString(cursor.getColumnIndex(DbInfo.COLUMN_PRIORITY)).toInt()
        //set volume percent
        if (priority == Priority.high) {
            // Only high-priority tasks change the volume. The default of 100 is used when the
            // preference has never been set.
            val volumePercent = pref!!.getInt("volumepercent", 100)
            setVoume(volumePercent, audioManager)
        }
        reminderText = cursor.getString(cursor.getColumnIndex(DbInfo.COLUMN_TEXT))
        tv_reminder_text_tv.text = reminderText

        handler = Handler()
        //runs when the ring duration ends without any user action
        runnable = Runnable {
            noActionFromUser()
            stopRing()
            val ringCount = cursor.getString(cursor.getColumnIndex(DbInfo.COLUMN_RINGCOUNT)).toInt()
            // The ring count is read from the cursor loaded in inIt. Only counts 0 and 1 lead to
            // the automatic 5-minute snooze, and only for high priority.
            if (priority == Priority.high && ringCount < 2) {

                increMentCont(id, ringCount,ctx)
                snoozeFor(id, 5)
                toast(R.string.snoozed)
            }
        }

        // Each handler below ends by finishing the activity, either directly or through snoozeFor.
        btn_delete.onClick { deleteButton(id) }//delete

        // Despite its name, this button goes through snooze: it records the task as pending,
        // silences it and finishes, without scheduling a new alarm.
        btn_close.onClick { snooze(id) }//close

        // This handler keeps the activity open and reveals the snooze choices through closeButton.
        btn_close_snooze.onClick { closeButton() }

        btn_done.onClick {

            doneButton(id)

        }//done

        // By the code, this option snoozes for 2 minutes; the other options below use the minute
        // count they pass.
        tv_snooze_1min.onClick {
            snoozeFor(id, 2)
            handler!!.removeCallbacks(runnable)

        }//2min

        tv_snooze_5min.onClick {
            snoozeFor(id, 5)
            handler!!.removeCallbacks(runnable)
        }//5min

        tv_snooze_10min.onClick {
            snoozeFor(id, 10)
            handler!!.removeCallbacks(runnable)

        }//10min

        tv_snooze_15min.onClick {
            snoozeFor(id, 15)
            handler!!.removeCallbacks(runnable)
        }

        tv_snooze_30min.onClick {
            snoozeFor(id, 30)
            handler!!.removeCallbacks(runnable)

        }

        tv_snooze_1hr.onClick {
            snoozeFor(id, 60)
            handler!!.removeCallbacks(runnable)
        }

        tv_snooze_2hr.onClick {
            snoozeFor(id, 120)
            handler!!.removeCallbacks(runnable)
        }

        // Silencing leaves the reminder on screen. It cancels the timeout, so no missed
        // notification is posted, and the screen closes itself 30 seconds later.
        img_silant.onClick {
            stopRingAndVibration("silent btn")
            handler!!.removeCallbacks(runnable)
            silenced = true

            //activity will close after 30 sec.
            closeActivityAfterDelay()
        }

        img_edit.onClick {
            editButton(id)
            //TODO check release memory with mat.
        }//edit

        // The greeting uses the stored user name, or an empty string when none is stored.
        tv_headder.text = getString(R.string.hi) + " " + PreferenceManager.getDefaultSharedPreferences(ctx).getString(USERNAME, "")
        timeFromDb = cursor.getString(cursor.getColumnIndex(DbInfo.COLUMN_TIME))
        tv_task_time.text = getString(R.string.you_got_task_at) + " " + formatMillisToTime(timeFromDb, ctx) + ", " + getString(R.string.today) + "!"
        val data = cursor.getString(cursor.getColumnIndex(DbInfo.COLUMN_DATA))
        // The contact row is shown only when the task carries data. That same string is the number
        // used for the call and SMS buttons.
        if (data != "") {
            ll_contact_layout.visibility = View.VISIBLE
            tv_contact.text = data
        }

        // The call and SMS handlers finish first and then store done. finish only schedules
        // destruction, so storeStatus still runs with this activity.
        img_call.onClick {
            makeCall(data)
            handler!!.removeCallbacks(runnable)
            finish()
            storeStatus(id, Status.done, this)
        }

        img_sms.onClick {
            sendSMS(data, reminderText)
            handler!!.removeCallbacks(runnable)
            finish()
            storeStatus(id, Status.done, this)
        }
    }

    /**
     * Posted on a new Handler rather than the field, so removing the timeout runnable elsewhere
     * does not cancel this delayed finish.
     */
    private fun closeActivityAfterDelay() {
        Handler().postDelayed({ finish() }, 30000)
    }

    /**
     * Hands the task id to editeDbData and then closes without storing any status.
     */
    private fun editButton(id: Int) {
        editeDbData(id.toString(), this)
        handler!!.removeCallbacks(runnable)
        finish()
    }

    private fun deleteButton(id: Int) {
        deletefromDb(id.toString(), this)
        handler!!.removeCallbacks(runnable)
        finish()
    }

    private fun snooze(id: Int) {
        storeStatus(id, Status.pending, this)
        handler!!.removeCallbacks(runnable)
        stopRingAndVibration("snooze")
        finish()
    }

    /**
     * Done passes -1 to increMentCont instead of the stored count and records the task as done.
     */
    private fun doneButton(id: Int) {
        increMentCont(id, -1, ctx)
        storeStatus(id, Status.done, this)
        handler!!.removeCallbacks(runnable)
        finish()//TODO check release memory with mat.
    }

    /**
     * This keeps the activity open. Setting silenced stops a later onResume from ringing again,
     * and removing the runnable means the reminder no longer times out.
     */
    private fun closeButton() {
        hs_snooze.visibility = View.VISIBLE
        handler!!.removeCallbacks(runnable)
        stopRingAndVibration("closed")
        silenced = true

    }

    override fun onResume() {
        super.onResume()
        val telephonyManager = getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
        val isOffHook = telephonyManager.callState == TelephonyManager.CALL_STATE_OFFHOOK
        val ringing = telephonyManager.callState == TelephonyManager.CALL_STATE_RINGING
        // Neither sound nor vibration starts while a call is active or ringing, or once the user
        // has silenced the reminder.
        if (isOffHook || ringing || silenced) {
        } else {
            playAlarm()
        }
    }

    /**
     * Each step is separate: an exception in playback is swallowed, so vibration and the timeout
     * are still set up.
     */
    private fun playAlarm() {
        val audioManager = getSystemService(Context.AUDIO_SERVICE) as AudioManager

        try {
            // High priority uses its own ringtone preference; if nothing is stored, the system
            // alarm sound URI is used.
            val ringtonePrefKey = if (priority == Priority.high) "ringtone_preference_2" else "ringtone_preference_1"
            val ringtoneUri = pref!!.getString(ringtonePrefKey, "content://settings/system/alarm_alert")
            mMediaPlayer?.release()
            mMediaPlayer = MediaPlayer()
            mMediaPlayer!!.setDataSource(this, Uri.parse(ringtoneUri))
            // Playback starts only when the music stream volume is not zero. Otherwise the player
            // keeps its data source but is never prepared or started.
            if (audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) != 0) {
                mMediaPlayer!!.setAudioStreamType(AudioManager.STREAM_MUSIC)
                mMediaPlayer!!.isLooping = true
                mMediaPlayer!!.prepare()
                mMediaPlayer!!.start()
            }
        } catch (e: Exception) {
        }

        // Vibration is used only when the ringer is in vibrate mode.
        if (audioManager.ringerMode == AudioManager.RINGER_MODE_VIBRATE) {
            val pattern = longArrayOf(0, 400, 200, 400, 0, 400, 200, 400, 0, 400, 200, 400, 0, 400, 200, 400)
            // A repeat index of 0 loops the whole pattern until myVib.cancel is called.
            myVib.vibrate(pattern, 0)
        }

        // The preference holds seconds as text. The default "45" becomes 45 × 1000 = 45000 ms
        // before the runnable fires.
        val timeToStop = pref!!.getString("ring_duration", "45").toLong() * 1000
        // The timer is only posted from here, so while a call blocks playback the reminder never
        // times out on its own. A timer left from an earlier resume is replaced, not doubled.
        handler?.removeCallbacks(runnable)
        handler?.postDelayed(runnable, timeToStop)
    }

    private fun noActionFromUser() {
        NewMessageNotification.notify(this.applicationContext, getString(R.string.you_missed_at) + " " + formatMillisToTime(timeFromDb, this.applicationContext), getId(this), reminderText, group)
    }

    /**
     * Called from the timeout runnable. If the player is null, the exception is caught, and the
     * activity still finishes and vibration is still cancelled.
     */
    fun stopRing() {
        try {
            if (mMediaPlayer!!.isPlaying) {
                stopRingAndVibration("no action from user")
            }
        } catch (e: Exception) {

        }
        finish()
        myVib.cancel()
    }

    /**
     * A failing stop, for example on a null or never-started player, is ignored so that the
     * vibration is always cancelled.
     */
    fun stopRingAndVibration(reason: String) {
        try {
            mMediaPlayer!!.stop()
        } catch (e: Exception) {

        }
        myVib.cancel()
    }

    /**
     * Schedules one exact alarm that delivers to AlarmTrigerReciver. It then stores the task as
     * upcoming with the snooze length and closes the reminder.
     */
    fun snoozeFor(id: Int, minute: Int) {
        val intent = Intent(ctx, AlarmTrigerReciver::class.java)
        intent.putExtra(Key.myRemainderText, reminderText)
        intent.putExtra(keyJobId, id)
        // The negative id is used as the request code in both the extra and the PendingIntent.
        intent.putExtra(Key.requestCode, -id)
        // With flags 0, an existing matching PendingIntent is returned as it is.
        val pendingIntent = PendingIntent.getBroadcast(applicationContext, -id, intent, 0)
        val alarmManager = getSystemService(Context.ALARM_SERVICE) as AlarmManager

        val c = Calendar.getInstance()
        c.add(Calendar.MINUTE, minute)
        // The alarm time is rounded down to the whole minute. For example, snoozing 5 minutes at
        // 10:07:42.500 targets 10:12:00.000.
        c.set(Calendar.SECOND, 0)
        c.set(Calendar.MILLISECOND, 0)
        sr!!.TIME = c.timeInMillis.toString()
        setSingleExactAlarm(sr!!, pendingIntent, alarmManager, ctx)

        storeStatus(id, Status.upcoming, ctx)
        storeSnooze(id, minute.toString(), ctx)
        finish()
        //TODO check release memory with mat.
    }

    override fun onPause() {
        super.onPause()
        // Silences whenever the activity leaves the foreground; onResume calls playAlarm again,
        // which releases this player and starts a new one.
        stopRingAndVibration("activtvity paused")
    }

    override fun onDestroy() {
        // This runs however the activity ends. Only tasks whose repeat tag is not "none" compute a
        // gap and the next time.
        val repeatTag = cursor.getString(cursor.getColumnIndex(DbInfo.COLUMN_REPEAT_TAG))
        //if not none then check another ocation
        if (repeatTag != getString(R.string.none)) {

            //get condition string
            val repeatString = cursor.getString(cursor.getColumnIndex(DbInfo.COLUMN_REPEAT))

            //repeat conditions as a map
            val condition = mapFromOcation(repeatString)

            //current task time
            var currTimeMillis: Long = timeFromDb.toLong()

            //task original time
            val originalTimeString = cursor.getString(cursor.getColumnIndex(DbInfo.COLUMN_TIME))

            val gap = getRepeatMillis(repeatTag, condition, originalTimeString)
            // The end condition comes from the untilTime entry of the parsed repeat map.
            val nextTime = getNextTime(timeFromDb.toLong(), gap, getId(this).toString(), this, condition[Key.untilTime])

            val diffrence = ((nextTime - currTimeMillis) / mTime.MINUTE)
        }
        storeNextTaskTowidget(this)
        //TODO check release memory with mat.
        super.onDestroy()
    }

    /**
     * The back key is ignored, so the reminder closes only through its buttons, the timeout or the
     * silence delay.
     */
    override fun onBackPressed() {

    }

    /**
     * Ads are shown only when the product has not been purchased. INVISIBLE hides the ad view but
     * keeps its layout space.
     */
    fun loadAdd() {
        // hide the ad when the product is purchased, otherwise load it
        val bp = BillingProcessor(this, PUBLIC_ID, null);
        bp.initialize(); // don't forget to initialize
        var adView: AdView = findViewById(R.id.adView)

        if (bp.isPurchased(PRODUCT_ID)) {
            adView.visibility = View.INVISIBLE
        } else { //show ad
            adView.visibility = View.VISIBLE
            MobileAds.initialize(this.applicationContext, Key.addId)
            // Create an ad request.
            val adRequest = AdRequest.Builder()
                    .build()

            // Start loading the ad in the background.
            adView.loadAd(adRequest)
        }
    }

    /**
     * Returns the repeat interval in milliseconds for the given tag, or 0 for a tag that matches
     * no branch.
     */
    private fun getRepeatMillis(repeatTag: String, condition: Map<String,
            String>, originalTimeString: String): Long {
        var gap: Long = 0//gap between two repete
        if (repeatTag == getString(R.string.minute_en)) {
            gap = condition[Key.timevalue].toString().toLong() * mTime.MINUTE
        } else if (repeatTag == getString(R.string.hourly_en)) {
            gap = condition[Key.timevalue].toString().toLong() * mTime.HOUR
        } else if (repeatTag == getString(R.string.daily_en)) {
            gap = AlarmManager.INTERVAL_DAY
        } else if (repeatTag == getString(R.string.weekly_en)) {
            gap = 604800000L
        } else if (repeatTag == getString(R.string.monthly_en)) {
            // Month and year gaps are measured on the calendar from the original time, so their
            // lengths vary. For example, 31 January 10:00 plus one month clamps to 28 February
            // 10:00 in a non-leap year, giving a 28-day gap.
            val c = Calendar.getInstance()
            c.timeInMillis = originalTimeString.toLong()
            c.add(Calendar.MONTH, 1)
            gap = c.timeInMillis - originalTimeString.toLong()
        } else if (repeatTag == getString(R.string.yearly_en)) {
            val c = Calendar.getInstance()
            c.timeInMillis = originalTimeString.toLong()
            c.add(Calendar.YEAR, 1)
            gap = c.timeInMillis - originalTimeString.toLong()
        }
        return gap
    }
}

/**
 * The id of the task being reminded, as AlarmTrigerReciver passed it.
 */
private fun getId(activity: Activity) = activity.intent.getIntExtra(Key.id, 0)
