/*
 * Settings screen that keeps a do-not-disturb time range in the default shared preferences and
 * plays the alarm tone when the volume preference changes. onCreate loads the stored range into a
 * label, and showTimeRangeDialog reads it back by parsing that label's text. setTiming saves the
 * picked range through the file-level editor and refreshes the label. A preference listener calls
 * playAlarm, and the player it keeps is released in onPause.
 */
package com.belmemex.todo

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.content.Context
import android.content.SharedPreferences
import android.content.pm.ActivityInfo
import android.graphics.Color
import android.graphics.Typeface
import android.media.AudioManager
import android.media.MediaPlayer
import android.net.Uri
import android.os.Bundle
import android.preference.PreferenceManager
import android.text.format.DateFormat
import android.view.MenuItem
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.TimePicker
import org.jetbrains.anko.onClick
import org.jetbrains.anko.toast
import java.util.Calendar

/**
 * Settings screen: lets the user pick the do-not-disturb time range and
 * previews the alarm tone when the volume preference changes.
 */
class SettingsActivity : AppCompatPreferenceActivity() {

    /**
     * Kept between volume changes so a tone that is still playing is reused rather than started
     * again.
     */
    var mMediaPlayer: MediaPlayer? = null

    @SuppressLint("CommitPrefEdits")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT

        // The editor is a file-level variable set here, so setTiming depends on onCreate having
        // run first.
        val sharedPreferences = pref!!
        editor = sharedPreferences.edit()

        setContentView(R.layout.settings_message)

        val fromTiming = Calendar.getInstance()
        val toTiming = Calendar.getInstance()
        fromTiming.setTimeInMillis(sharedPreferences.getLong(Key.fromMillis, defalultFromTime()))
        toTiming.setTimeInMillis(sharedPreferences.getLong(Key.toMillis, defalutTomTime()))
        // showTimeRangeDialog splits this label on "-" and parses each half with getTimeFormat, so
        // the text must be two times joined by one hyphen.
        val formatedTime = getformatedTimeRange(fromTiming, toTiming, this)
        val timeRangeLabel: TextView = findViewById(R.id.cheoose_dnd_time_range)
        timeRangeLabel.setText(formatedTime)
        val timeRange: LinearLayout = findViewById(R.id.cheoose_dnd_time_range_layout)
        timeRange.onClick { showTimeRangeDialog() }

        // Registered through a field so the listener stays referenced while it is registered;
        // onDestroy removes it.
        sharedPreferences.registerOnSharedPreferenceChangeListener(onSharedPreferenceChangeListener)
    }

    fun showTimeRangeDialog() {
        // For example, "22:00-07:00" gives "22:00" and "07:00"; a time text containing another
        // hyphen would shift the halves.
        val timingInDigits: List<String> = findViewById<TextView>(R.id.cheoose_dnd_time_range).text.toString().split("-")

        val from = timingInDigits[0]
        val to = timingInDigits[1]
        val fromTiming = Calendar.getInstance()
        val toTiming = Calendar.getInstance()

        val simpleDateFormat = getTimeFormat(this)

        // Only the hour and minute of the parsed times are used, when the pickers are filled
        // below.
        fromTiming.setTimeInMillis((simpleDateFormat.parse(from)).getTime())
        toTiming.setTimeInMillis((simpleDateFormat.parse(to)).getTime())

        val alertBuilder = AlertDialog.Builder(this)
        val dialogView = layoutInflater.inflate(R.layout.popup_time_range, null)
        val toTV: TextView = dialogView.findViewById(R.id.tv_to)
        val fromTV: TextView = dialogView.findViewById(R.id.tv_from)
        val fromTimePicker: TimePicker = dialogView.findViewById(R.id.from_time_picker)
        val toTimePicker: TimePicker = dialogView.findViewById(R.id.to_time_picker)
        // Both pickers follow the device's 12- or 24-hour setting.
        fromTimePicker.setIs24HourView(DateFormat.is24HourFormat(this))
        toTimePicker.setIs24HourView(DateFormat.is24HourFormat(this))

        fromTimePicker.currentHour = fromTiming.get(Calendar.HOUR_OF_DAY)
        fromTimePicker.currentMinute = fromTiming.get(Calendar.MINUTE)
        toTimePicker.currentHour = toTiming.get(Calendar.HOUR_OF_DAY)
        toTimePicker.currentMinute = toTiming.get(Calendar.MINUTE)

        val cancel: TextView = dialogView.findViewById(R.id.tv_cancel)
        val apply: TextView = dialogView.findViewById(R.id.tv_apply)

        // The dialog opens with the "from" tab active.
        fromSelected(fromTV, toTV, fromTimePicker, toTimePicker)

        alertBuilder.setView(dialogView)
        val dialog = alertBuilder.create()

        fromTV.setOnClickListener { fromSelected(fromTV, toTV, fromTimePicker, toTimePicker) }
        toTV.setOnClickListener { toSelected(toTV, fromTV, toTimePicker, fromTimePicker) }
        cancel.onClick { dialog.cancel() }
        // Both pickers keep their values while hidden, so apply saves both ends whichever tab is
        // showing; cancel leaves the stored range unchanged.
        apply.onClick {
            setTiming(fromTimePicker.currentHour, fromTimePicker.currentMinute, toTimePicker.currentHour, toTimePicker.currentMinute)
            dialog.cancel()
        }

        dialog.show()
        dialog.window!!.setBackgroundDrawableResource(android.R.color.transparent)
    }

    /**
     * Marks "from" as the active tab: blue, bold and not clickable, while "to" turns grey and
     * clickable. Only the matching picker is visible.
     */
    private fun fromSelected(
        from: TextView,
        to: TextView,
        fromTimePicker: TimePicker,
        toTimePicker: TimePicker
    ) {
        from.isClickable = false
        to.isClickable = true
        from.setTextColor(resources.getColor(R.color.my_blue))
        from.setTypeface(null, Typeface.BOLD)
        to.setTextColor(Color.GRAY)
        to.setTypeface(null, Typeface.NORMAL)
        fromTimePicker.visibility = View.VISIBLE
        toTimePicker.visibility = View.GONE
    }

    /**
     * Mirror of fromSelected with the roles swapped.
     */
    private fun toSelected(
        to: TextView,
        from: TextView,
        toTimePicker: TimePicker,
        fromTimePicker: TimePicker
    ) {
        to.isClickable = false
        to.setTextColor(resources.getColor(R.color.my_blue))
        to.setTypeface(null, Typeface.BOLD)
        from.setTextColor(Color.GRAY)
        from.setTypeface(null, Typeface.NORMAL)
        from.isClickable = true
        toTimePicker.visibility = View.VISIBLE
        fromTimePicker.visibility = View.GONE
    }

    /**
     * Each end takes today's date with the picked hour and minute; seconds and milliseconds stay
     * at the current time. The two ends are not ordered, so 22:00 to 07:00 stores a "to" value
     * below "from".
     */
    private fun setTiming(fromHour: Int, fromMin: Int, toHour: Int, toMin: Int) {
        val fromTiming = Calendar.getInstance()
        val toTiming = Calendar.getInstance()

        fromTiming.set(Calendar.HOUR_OF_DAY, fromHour)
        fromTiming.set(Calendar.MINUTE, fromMin)
        toTiming.set(Calendar.HOUR_OF_DAY, toHour)
        toTiming.set(Calendar.MINUTE, toMin)

        // commit writes synchronously before the label is refreshed.
        editor!!.putLong(Key.fromMillis, fromTiming.getTimeInMillis()).putLong(Key.toMillis, toTiming.getTimeInMillis()).commit()
        val formatedTime = getformatedTimeRange(fromTiming, toTiming, this)
        toast(formatedTime)
        val timeRangeLabel: TextView = findViewById(R.id.cheoose_dnd_time_range)
        timeRangeLabel.text = formatedTime
    }

    /**
     * The volume is applied before playback. A new player is made only when none exists or the
     * current one has stopped, so a running tone just keeps playing at the new volume.
     */
    private fun playAlarm(alaramTone: String, volume: Int) {
        try {
            val audio = getSystemService(Context.AUDIO_SERVICE) as AudioManager
            setVoume(volume, audio)
            if (mMediaPlayer == null || !mMediaPlayer!!.isPlaying) {
                mMediaPlayer?.release()
                mMediaPlayer = MediaPlayer()
            }
            if (!mMediaPlayer!!.isPlaying) {
                mMediaPlayer!!.setDataSource(this, Uri.parse(alaramTone))
                // With the music stream at zero, the call returns after setting the data source
                // and before prepare, leaving the player unprepared.
                if (audio.getStreamVolume(AudioManager.STREAM_MUSIC) == 0) return
                mMediaPlayer!!.setAudioStreamType(AudioManager.STREAM_MUSIC)
                mMediaPlayer!!.prepare()
                mMediaPlayer!!.start()
            }
        } catch (e: Exception) {
        }

    }

    /**
     * Only "volumepercent" triggers anything. The tone falls back to the system alarm URI, and the
     * volume falls back to 100.
     */
    private val onSharedPreferenceChangeListener = SharedPreferences.OnSharedPreferenceChangeListener { sharedPreferences, key ->
        when (key) {
            "volumepercent" -> {
                toast(getString(R.string.volume_only_applicable))
                val ringtoneUri = sharedPreferences.getString("ringtone_preference_2", "content://settings/system/alarm_alert")
                val vpercent = sharedPreferences.getInt("volumepercent", 100)
                playAlarm(ringtoneUri, vpercent)
            }
        }
    }

    override fun onPause() {
        super.onPause()
        // Dropping the player here means the next volume change builds a fresh one. release also
        // stops it, and unlike stop it is allowed on a player never prepared (zero volume).
        mMediaPlayer?.release()
        mMediaPlayer = null
    }

    override fun onDestroy() {
        super.onDestroy()
        // Uses the same default preferences file as onCreate, so this removes the listener added
        // there.
        pref.unregisterOnSharedPreferenceChangeListener(onSharedPreferenceChangeListener)
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {

        return when (item?.itemId) {
            // The action bar's home button behaves like the back button.
            android.R.id.home -> {
                onBackPressed()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }
}

/**
 * Null until SettingsActivity.onCreate assigns it.
 */
var editor: SharedPreferences.Editor? = null

/**
 * Fetched again on each access; it always resolves to the app's default preferences.
 */
private val SettingsActivity.pref get() = PreferenceManager.getDefaultSharedPreferences(this)
