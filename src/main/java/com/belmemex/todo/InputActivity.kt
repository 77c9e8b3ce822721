/*
 * Drives the screen for creating a reminder or editing an existing one; inIt picks the mode from
 * the Key.myAction extra. On the edit path a DbHelper row is read into the activity's fields
 * (calTime, alarmStatus, notes, listItem, img64, fromData) and into the default SharedPreferences
 * (priority and the repeat settings). The date/time, repeat, priority, notes, subtask and image
 * dialogs then change those same fields and preferences in place. The save button checks the text
 * and time, turns the fields and preferences into ContentValues through getCV, inserts or updates
 * the row, and passes its id to setAlarm, which reads the row back and schedules or cancels the
 * alarm. The repeat keys sit in shared preferences that outlive this screen, so they are removed
 * on save and again in onDestroy; without that, the next new reminder would open with the previous
 * one's repeat settings.
 */
package com.belmemex.todo

import android.Manifest
import android.app.Activity
import android.app.AlarmManager
import android.app.AlertDialog
import android.app.PendingIntent
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.ActivityInfo
import android.database.Cursor
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.AnimatedVectorDrawable
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.preference.PreferenceManager
import android.provider.ContactsContract
import android.speech.RecognitionListener
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import android.support.graphics.drawable.AnimatedVectorDrawableCompat
import android.support.v7.widget.DefaultItemAnimator
import android.support.v7.widget.LinearLayoutManager
import android.text.Editable
import android.text.Html
import android.text.TextWatcher
import android.util.DisplayMetrics
import android.util.Log
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.Window
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.DatePicker
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RelativeLayout
import android.widget.ScrollView
import android.widget.Spinner
import android.widget.TextView
import android.widget.TimePicker

import com.dpro.widgets.WeekdaysPicker
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.MobileAds
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.gregacucnik.EditTextView

import kotlinx.android.synthetic.main.activity_input.*

import org.jetbrains.anko.childrenSequence
import org.jetbrains.anko.ctx
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

import java.text.DecimalFormat
import java.util.ArrayList
import java.util.Arrays
import java.util.Calendar
import java.util.HashMap

import kotlin.jvm.internal.Ref

/**
 * Besides the screen itself, the activity is the speech RecognitionListener, the Communicator
 * whose buttonClicked sets the chosen group, and a preference listener that keeps the repeat icon
 * in step with Key.repeatGroup.
 */
class InputActivity : MyBaseActivity(), RecognitionListener, Communicator , SharedPreferences.OnSharedPreferenceChangeListener{
    /**
     * Runs for every write to the default preferences, including those from the repeat dialog,
     * storeOcationToPreference and resetRepeatPreference. Only Key.repeatGroup changes the UI. For
     * example, resetRepeatPreference removes the key, getString then falls back to R.string.none,
     * and the icon switches to ic_repeat_off.
     */
    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences?, key: String?) {
        if (key.equals(Key.repeatGroup)) {
            if (!pref.getString(Key.repeatGroup, getString(R.string.none)).equals(getString(R.string.none))) {
                img_repeat.setImageResource(R.drawable.ic_repeat_on)
            } else {
                img_repeat.setImageResource(R.drawable.ic_repeat_off)
            }
        }
    }

    companion object {
        internal var REQUEST_PERMISSION_KEY = 1
        /**
         * Set only on the edit path, from COLUMN_TIME, as a millisecond string. Because it lives
         * in the companion object, it keeps the last loaded value across instances of this
         * activity.
         */
        internal var TIME: String = ""

        /**
         * Maps a SpeechRecognizer error code to a fixed English message. Any code not listed gets
         * the generic "please try again" text.
         */
        fun getErrorText(errorCode: Int): String {
            val message: String
            when (errorCode) {
                SpeechRecognizer.ERROR_AUDIO -> message = "Audio recording error"
                SpeechRecognizer.ERROR_CLIENT -> message = "Client side error"
                SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS -> message = "Insufficient permissions"
                SpeechRecognizer.ERROR_NETWORK -> message = "Network error"
                SpeechRecognizer.ERROR_NETWORK_TIMEOUT -> message = "Network timeout"
                SpeechRecognizer.ERROR_NO_MATCH -> message = "No match"
                SpeechRecognizer.ERROR_RECOGNIZER_BUSY -> message = "RecognitionService busy"
                SpeechRecognizer.ERROR_SERVER -> message = "error from server"
                SpeechRecognizer.ERROR_SPEECH_TIMEOUT -> message = "No speech input"
                else -> message = "Didn't understand, please try again."
            }
            return message
        }
    }

    /**
     * The reminder's scheduled moment. The time dialog's Apply replaces it, the save button reads
     * it, and getCV may move it forward for daily repeats.
     */
    lateinit var calTime: Calendar
    /**
     * Working copy used by the time dialog. Apply assigns it to calTime, so after Apply both names
     * refer to the same Calendar until the dialog clones it again.
     */
    lateinit var variableCalTime: Calendar
    lateinit var myTv: TextView
    /**
     * One editor serves the whole screen. Some writes use commit() and others apply(); a pending
     * put is flushed by whichever of the two comes next.
     */
    private lateinit var pref: SharedPreferences
    private lateinit var editor: SharedPreferences.Editor

    /**
     * Whichever mic icon started listening: btn_voice, or the mic inside the notes dialog once
     * that dialog has opened. The speech callbacks animate and reset this view.
     */
    lateinit var img_button: ImageView
    /**
     * True while the notes dialog is open. Speech results then go to poputEt instead of et_task.
     */
    var voiceToPopup = false
    /**
     * The notes text captured when speech begins. Each partial result is appended to this
     * snapshot, so repeated partials replace one another instead of piling up.
     */
    var oldText = ""


    /**
     * Request code that onActivityResult matches to recognise the image chooser's result.
     */
    val PICK_IMAGE_REQUEST = 1254


    /**
     * Subtask list as JSON, read from COLUMN_SUBTASK on edit and written back unchanged by getCV.
     * listItem holds the parsed list.
     */
    var strSubList = ""
    var listItem = ArrayList<Subtask>()
    var lastEditTextView: EditTextView? = null

    lateinit var addsumtaskButton: TextView

    lateinit var poputEt: EditText
    var imageView: ImageView? = null

    lateinit var sv_subtask: ScrollView
    /**
     * The subtask scroll view's resting height, 40% of the screen. A row removal compares the list
     * height against it.
     */
    var scrollViewFixedHeight: Int = 0

    /**
     * Non-null means the reminder has an image. addImage, updateImageUi, showImagePoput's delete
     * and getCV all test this, not img64.
     */
    var imageUri: Uri? = null
    /**
     * Base64 text of the stored image, read on edit. When non-empty, the image popup decodes this
     * instead of loading imageUri.
     */
    var img64 = ""


    /**
     * When bp.isPurchased(PRODUCT_ID) is true, the banner is set INVISIBLE, which keeps its layout
     * space. Otherwise MobileAds is initialised with Key.addId and a fresh AdRequest is loaded.
     */
    fun loadAdd() {
        if (bp.isPurchased(PRODUCT_ID)) {
            adView.visibility = View.INVISIBLE
        } else {
            adView.visibility = View.VISIBLE
            MobileAds.initialize(applicationContext, Key.addId)
            val adRequest = AdRequest.Builder().build()
            adView.loadAd(adRequest)
        }
    }

    /**
     * Mirrors alarmStatus into the alarm icon and label. onCreate posts it after inIt so that an
     * edited record's COLUMN_ALARM_TURN value is shown.
     */
    fun updateAlarmUi() {
        if (alarmStatus == Alarm.on) {
            img_alarm_tur.setImageResource(R.drawable.ic_alarm_turn_on)
            tv_alarm_turn_tv.text = getString(R.string.alarm_set)
        } else {
            img_alarm_tur.setImageResource(R.drawable.ic_alarm_turn_off)
            tv_alarm_turn_tv.text = getString(R.string.set_alarm)

        }
    }

   /**
    * Default moment for the "till" picker, set to one hour from now. After a pick it holds the
    * last chosen time, unless Key.untilTime is already stored.
    */
   lateinit var variableCalTimeTill: Calendar
    private fun inIt() {
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        variableCalTimeTill = Calendar.getInstance()
        variableCalTimeTill.add(Calendar.HOUR, 1 + 0)

        loadAdd()
        // Both scrolls are posted so they run after the first layout pass; before that, hs_scroll
        // has no measured width to scroll. The strip jumps to its far end, then slides back after
        // 1.6 s.
        Handler().postDelayed({
            hs_scroll.scrollTo(hs_scroll.maxScrollAmount, 0)
        }, 1)

        Handler().postDelayed({
            hs_scroll.smoothScrollBy(-hs_scroll.maxScrollAmount, 0)
        }, 1600)
        et_task.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {

            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            // A case-insensitive substring test. "Call Bob" or "DIAL office" shows the contact
            // picker row, and any other text hides it. Because of this check, save stores a phone
            // number only when the row is visible.
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                if (et_task.text.toString().contains("call", true) || et_task.text.toString().contains("dial", true)) {
                    if (rl_choose_contact.visibility == View.GONE)
                        rl_choose_contact.visibility = View.VISIBLE
                } else {
                    if (rl_choose_contact.visibility == View.VISIBLE)
                        rl_choose_contact.visibility = View.GONE
                }
            }
        })


        // The listener is registered before any repeat preference is written below, so the repeat
        // icon follows the edit path's stored repeat. onDestroy unregisters it.
        pref = PreferenceManager.getDefaultSharedPreferences(this)
        pref.registerOnSharedPreferenceChangeListener(this)
        editor = pref.edit()
        // Every launch starts from normal priority and occasion 0. commit() makes the values
        // visible before anything below reads them.
        editor.putInt(keyPriority, Priority.normal).putInt(keyOcation, 0).commit()
        calTime = Calendar.getInstance()

        val isToInsert = intent.extras.get(Key.myAction) == Key.toInsert
        if (isToInsert) {
            fromData = intent.extras.get(Key.from).toString()
            // A new reminder defaults to now plus exessTime minutes.
            calTime.add(Calendar.MINUTE, exessTime)
            // An unknown group shows the group strip with Work preselected. Any other group only
            // sets the title, and the strip keeps its layout visibility.
            if (fromData == GROUP_UNKNOWN) {
                showGroop(getString(R.string.work))
            } else
                setTitle(fromData)
        }
        //else if update data
        else {
            setTitle(getString(R.string.edit_reminder))
            val c: Cursor = DbHelper(this).getRecorde(getRecordId())
            // The record for getRecordId() is expected to exist; the result of moveToFirst is not
            // checked.
            c.moveToFirst()
            val columnIndex = c.getColumnIndex(DbInfo.COLUMN_TEXT)
            val taskText = c.getString(columnIndex)

            // Subtasks are parsed only when the JSON is longer than three characters. An empty
            // list such as "[]" (two characters) is skipped, leaving listItem empty.
            strSubList = c.getString(c.getColumnIndex(DbInfo.COLUMN_SUBTASK))
            val subtaskListType = object : TypeToken<ArrayList<Subtask>>() {

            }.type
            if (strSubList.length> 3)
                listItem = Gson().fromJson(strSubList, subtaskListType)
            updateSubtaskUiColor()
            TIME = c.getString(c.getColumnIndex(DbInfo.COLUMN_TIME))

            val pr = c.getString(c.getColumnIndex(DbInfo.COLUMN_PRIORITY))
            val priorityValue = Integer.parseInt(pr)
            val repeatValue = c.getString(c.getColumnIndex(DbInfo.COLUMN_REPEAT))

            img64 = (c.getString(c.getColumnIndex(DbInfo.COLUMN_IMAGE)))
            // The row stores an image, so imageUri is made non-null. That lets addImage open the
            // popup for the stored picture, and lets getCV keep it.
            if (img64 != "") {
                imageUri = Uri.parse("not null")
            } else {
                imageUri = null
            }
            updateImageUi(imageUri)
            notes = c.getString(c.getColumnIndex(DbInfo.COLUMN_NOTE))

            updateUiColor()

            fromData = c.getString(c.getColumnIndex(DbInfo.COLUMN_GROUP))
            // showGroop sets fromData to Work whatever group it is given. The next line reads the
            // stored group again. Without it, an edited reminder would be saved back into Work.
            showGroop(fromData)

            fromData = c.getString(c.getColumnIndex(DbInfo.COLUMN_GROUP))
            // Read here, but only shown on screen when onCreate runs updateAlarmUi after inIt.
            alarmStatus = c.getString(c.getColumnIndex(DbInfo.COLUMN_ALARM_TURN))

            // COLUMN_DATA is where getCV stores the contact number, so it is read back into the
            // contact field.
            val number = c.getString(c.getColumnIndex(DbInfo.COLUMN_DATA))
            c.close()

            et_task.setText(taskText)
            tv_choose_contact.setText(number)

            // This put is not flushed here. The apply() calls inside storeOcationToPreference
            // write it along with the repeat keys, and SharedPreferences shows the value in memory
            // right away, so updateTvPriority below already sees the stored priority.
            editor.putInt(keyPriority, priorityValue)
            storeOcationToPreference(repeatValue)
            updateTvPriority()
            // A stored time that is still in the future is kept. A past one is replaced by now
            // plus exessTime; for example, a reminder stored for yesterday reopens set a few
            // minutes ahead of the current time.
            if (TIME.toLong() > calTime.timeInMillis)
                calTime.timeInMillis = TIME.toLong()
            else
                calTime.add(Calendar.MINUTE, exessTime)


        }
        // Copies the chosen date and time parts into preferences. It must run after calTime is
        // final for either path.
        prefenceInit()
        myTv = TextView(this)
        // The recognizer and its intent are built once per activity. startListening dereferences
        // both with !!, so it depends on this setup. Partial results are enabled because
        // onPartialResults is what writes text into the fields.
        speech = SpeechRecognizer.createSpeechRecognizer(this)

        speech!!.setRecognitionListener(this)
        recognizerIntent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
        recognizerIntent!!.putExtra(RecognizerIntent.EXTRA_LANGUAGE_PREFERENCE,
                "en")
        recognizerIntent!!.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE,
                this.packageName)

        recognizerIntent!!.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                RecognizerIntent.LANGUAGE_MODEL_WEB_SEARCH)
        recognizerIntent!!.putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true)
        recognizerIntent!!.putExtra(RecognizerIntent.EXTRA_SPEECH_INPUT_MINIMUM_LENGTH_MILLIS, 5000)

        recognizerIntent!!.putExtra("android.speech.extra.DICTATION_MODE",true)

        btn_voice.setOnClickListener {
            // Listening starts here only when myRequestPermission returns true. Otherwise the
            // RequstCode.voice branch in onRequestPermissionsResult or onActivityResult starts it
            // once the permission is granted. Swapping to avd_anim after startListening is what
            // gives onReadyForSpeech an animatable drawable.
            if (myRequestPermission(Manifest.permission.RECORD_AUDIO, getString(R.string.give_record_voice_permission), RequstCode.voice)) {
                startListening()
                (btn_voice).setImageResource(R.drawable.avd_anim)
            }

        }

        tv_select_date_ll.setOnClickListener {
            showTimeRangeDialog()
        }


        var d = calTime.get(Calendar.DAY_OF_MONTH)
        var m = calTime.get(Calendar.MONTH)
        var y = calTime.get(Calendar.YEAR)
        setDate(d, m, y)
        cb_repeat.text = getString(R.string.alert_me)

        updateTvPriority()
        tv_priority_ll.setOnClickListener {
            showPriorityList()
        }

        btn_save.setOnClickListener {
            // The checks run in order: empty text, then fewer than three characters, then a past
            // time while the alarm is on. For example, "ab" gets the min_3 error, and a past time
            // with the alarm off is saved.
            if ( et_task.text.toString().length < 1){
                et_task.setError(getString(R.string.enter_something))
            }else
            if ( et_task.text.toString().length < 3){
                et_task.setError(getString(R.string.min_3_character))
            }else
            if ((calTime.timeInMillis < Calendar.getInstance().timeInMillis) && alarmStatus == Alarm.on) {
                toast(this, getString(R.string.selected_time_is_over))
            } else {
                var number =""
                if (rl_choose_contact.visibility == View.VISIBLE)
                    number = tv_choose_contact.text.toString()

                // Daily repeats take their saved time from getProperDay, fed with calTime and the
                // repeat JSON. Every other repeat kind uses calTime as it is.
                var time = if (pref.getString(Key.repeatGroup, getString(R.string.none_en)).equals(getString(R.string.daily_en))) {
                    var ocation = getOcation()
                    var properTm = getProperDay(calTime.timeInMillis.toString(), ocation)
                    properTm.toLong()
                } else
                    calTime.timeInMillis
                if (isToInsert) {
                    //Save operation
                    saveCurrentData(et_task.text.toString(), roundMillies(time), pref.getInt(keyPriority, Priority.normal), getOcation(), number)
                    // The insert does not return the new id, so the latest row id is read back.
                    // setAlarm needs that id as its request code and to load the row.
                    val lastId = DbHelper(ctx).getLastRecordIdDb()
                    setAlarm(lastId, false)

                } else {
                    //Update operation
                    updateCurrentData(getRecordId(), et_task.text.toString(), roundMillies(time), pref.getInt(keyPriority, Priority.normal), getOcation(), number)
                    setAlarm(getRecordId(), true)
                    // No list may be open in this process (an edit from the reminder screen), as
                    // deletefromDb allows for.
                    try { ListActivity.updateList(ctx) } catch (e: Exception) {}
                }
                // The toast formats the unrounded time, while the database gets
                // roundMillies(time).
                toast(this, getString(R.string.alarm_set_at) + " " + formatMillisToTime(time.toString(), ctx))

                // Clears the repeat keys before finishing, so the next new reminder starts with no
                // repeat. onDestroy clears them again for the other exit paths.
                resetRepeatPreference()
                finish()
            }
        }

        img_open_contact.setOnClickListener {
            // Same pattern as the mic button. The picker opens only when READ_CONTACTS is already
            // available; onRequestPermissionsResult does not handle RequstCode.contact, so after a
            // grant the user has to tap again.
            if (myRequestPermission(Manifest.permission.READ_CONTACTS, getString(R.string.give_permission_to_access_contact), RequstCode.contact)) {
                startContactActivity()
            }
        }



        tv_repeat_ll.setOnClickListener {
            showRepeatDialog()
        }



        tv_addnote_ll.setOnClickListener {
            showAddNotesDialog()
        }
        tv_subtask_ll.setOnClickListener {
            showSubTaskDialog()
        }

        tv_addimage_ll.setOnClickListener {
            addImage()
        }

        btn_close_kayboard.setOnClickListener {
            hideKeyboard(this)
            btn_close_kayboard.visibility = View.INVISIBLE
        }
        et_task.setOnClickListener {
            btn_close_kayboard.visibility = View.VISIBLE
        }

        img_button = btn_voice

        }

    /**
     * With no image, it opens the system chooser for any image type and waits for
     * PICK_IMAGE_REQUEST. With an image, it reopens the popup showing the current image or the
     * stored img64.
     */
    private fun addImage() {

        if(imageUri == null) {
            val intent = Intent()
            intent.type = "image/*"
            intent.action = Intent.ACTION_GET_CONTENT
            startActivityForResult(Intent.createChooser(intent, getString(R.string.select_picture)), PICK_IMAGE_REQUEST)
        }else{
            showImagePoput(imageUri!!, img64)
        }
    }

    /**
     * The keyboard is requested only if the view actually took focus.
     */
    fun showSoftKeyboard(view: View) {
        if (view.requestFocus()) {
            val imm: InputMethodManager = getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
            imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT)
        }
    }

    /**
     * The open subtask dialog. The cancel button closes it through this field.
     */
    var dialog: AlertDialog? = null

    /**
     * The dialog is not cancelable, so Back does not close it; only the cancel or apply buttons
     * do. Existing subtasks are rebuilt as rows, and the scroll view starts at 40% of the screen
     * height.
     */
    private fun showSubTaskDialog() {
        val dialogBuilder = AlertDialog.Builder(this)
        val inflater = this.layoutInflater
        val dialogView = inflater.inflate(R.layout.popup_sub_task, null)
        dialogBuilder.setCancelable(false)
        var cancel = dialogView.findViewById<TextView>(R.id.tv_cancel)
        var apply = dialogView.findViewById<TextView>(R.id.tv_apply)
        val add_sub_task = dialogView.findViewById<TextView>(R.id.add_sub_task)

        sv_subtask = dialogView.findViewById<ScrollView>(R.id.sv_subtask)

        addsumtaskButton = add_sub_task
        val ll_main = dialogView.findViewById<LinearLayout>(R.id.ll_subtask)
        for (subtask in listItem) {

            addNewItem(ll_main, subtask.subtask, subtask.isDone)

        }
        val displayMetrics = DisplayMetrics()
        windowManager.defaultDisplay.getMetrics(displayMetrics)
        val screenHeight = displayMetrics.heightPixels
        val screenWidth = displayMetrics.widthPixels

        val params: ViewGroup.LayoutParams = sv_subtask.layoutParams
        params.width = screenWidth
        scrollViewFixedHeight = (screenHeight * 40) / 100
        params.height = scrollViewFixedHeight
        sv_subtask.layoutParams = params
        // Each new row also resizes the list to leave room for the keyboard once its height is
        // known. For example, with a 2000 px screen and softinpuKeybordHeiht 800, the height
        // becomes 2000 − 800 − 160 = 1040 px instead of 800.
        add_sub_task.setOnClickListener {
            addNewItem(ll_main, "", false)

            if (softinpuKeybordHeiht != 0) {
                params.height = screenHeight - softinpuKeybordHeiht - ((screenHeight * 8) / 100)
                sv_subtask.layoutParams = params
            }


        }
        dialogBuilder.setView(dialogView)
        dialog = dialogBuilder.create()

        cancel.setOnClickListener {
            dialog?.cancel()
        }
        // SubtaskDialogListener gets this activity and the row container, so applying the subtasks
        // is handled there rather than in this method.
        apply.setOnClickListener(SubtaskDialogListener(this,ll_main))


        dialog?.show()
        dialog?.window!!.setBackgroundDrawableResource(android.R.color.transparent)

    }


    /**
     * An empty row is opened for editing by clicking its ettContainer. A row with text just gets
     * that text. Either way, addViewAndFocus has already focused the row and asked for the
     * keyboard.
     */
    fun addNewItem(ll_main: LinearLayout , text: String, isDone: Boolean) {
       var view = addViewAndFocus(ll_main,isDone)

        lastEditTextView = view
        if (!(text.length > 0)) {
            view.findViewById<RelativeLayout>(R.id.ettContainer).callOnClick()
        } else {
            view.setText(text)
        }

    }

    /**
     * Used when the list is rebuilt. It skips the ettContainer click but still goes through
     * addViewAndFocus, which focuses the row and requests the keyboard. Unlike addNewItem, it
     * attaches an AddNewItemEditListener to each row.
     */
    fun addNewItemWithoutKeyBoard(ll_main: LinearLayout , text : String, isDone: Boolean){
        var view = addViewAndFocus(ll_main,isDone)
        lastEditTextView = view
        if (text.length > 0) {
            view.setText(text)
        }
        view.setEditTextViewListener(AddNewItemEditListener(this,ll_main))
    }


    /**
     * Builds one subtask row and appends it to ll_main. The check listener is attached before
     * isDone is applied, so SubtaskCheckedListener also runs for rows that load as done.
     */
    private fun addViewAndFocus (ll_main: LinearLayout ,isDone: Boolean): EditTextView {
        val childView = LayoutInflater.from(this@InputActivity).inflate(R.layout.sub_task_single_row, null)
        val view = childView.findViewById<EditTextView>(R.id.ettExample)
        val radioButton = childView.findViewById<RadioButton>(R.id.radioButton)

        val remove = childView.findViewById<ImageView>(R.id.img_remove)
        // ll_main.height is the height from the last layout pass. When it does not exceed the
        // resting height, the list is rebuilt from the rows that remain.
        remove.setOnClickListener {
            ll_main.removeView(childView)
            ll_main.height
            if(ll_main.height <= scrollViewFixedHeight){
                resetViewToAvoidBlank(ll_main)
            }
        }
        radioButton.setOnCheckedChangeListener (SubtaskCheckedListener(view))
        if(isDone)
            radioButton.isChecked = true
        ll_main.addView(childView)
        view.requestFocus()
        showSoftKeyboard(view)
        return view

    }

    /**
     * Reads each remaining row's text and check state into a fresh listItem, clears the container,
     * and adds the rows again. If no row is left, one empty row is added so the dialog never shows
     * a blank list. For example, removing one of three rows rebuilds two.
     */
    private fun resetViewToAvoidBlank(ll_main: LinearLayout ){

        val views = ll_main.childrenSequence()
        val list = ArrayList<Subtask>()
        for (v in views)  {
            if (v.toString().length < 1) continue
            val subtaskText = v.findViewById<EditTextView>(R.id.ettExample)
            val radioButton = v.findViewById<RadioButton>(R.id.radioButton)
            val subtask = Subtask()
            subtask.subtask = subtaskText.text.toString()
            subtask.isDone = radioButton.isChecked
            list.add(subtask)
        }
        listItem = list
        ll_main.removeAllViews()
        if (listItem.size > 0) {
            for (subtask in listItem) {
               addNewItemWithoutKeyBoard(ll_main, subtask.subtask, subtask.isDone)
            }
        }else{
            addNewItemWithoutKeyBoard(ll_main, "", false)
        }


    }


    /**
     * A freshly picked image has empty img64 and loads from uri. A stored image is decoded from
     * base64. imageView is kept in a field because getCV later encodes the bitmap it shows.
     */
    private fun showImagePoput(uri: Uri , img64: String){
        val dialogBuilder = AlertDialog.Builder(this)
        val inflater = this.layoutInflater
        val dialogView = inflater.inflate(R.layout.popup_image_view, null)
         imageView = dialogView.findViewById<ImageView>(R.id.imageView)
        var cancel = dialogView.findViewById<ImageView>(R.id.iv_cancel)
        var delete = dialogView.findViewById<ImageView>(R.id.tv_delete_image)
        var ok = dialogView.findViewById<TextView>(R.id.tv_okay_image)

        if (img64 == ""){

            imageView!!.setImageURI(uri)
        }else {
            imageView!!.setImageBitmap(Convert.decodeBase64(img64))
        }
        Log.d("vw" , "uri $uri")
        dialogBuilder.setView(dialogView)
        val dialog = dialogBuilder.create()
        cancel.setOnClickListener(ImagePopupCancelListener(ref(dialog)))
        // Delete clears only imageUri. getCV checks imageUri, so the saved image becomes empty
        // text, and the next addImage opens the chooser again.
        delete.setOnClickListener{
            dialog.cancel()
            imageUri = null
            updateImageUi(imageUri)
        }
        ok.setOnClickListener(ImagePopupClickListener(this,uri,ref(dialog)))
        dialog.setOnCancelListener(ImagePopupOnCancelListener)
        dialog.show()
        dialog.window!!.setBackgroundDrawableResource(android.R.color.transparent)

    }


    /**
     * Does nothing when no view has focus, since the keyboard is hidden through the focused view's
     * window token.
     */
    fun hideKeyboard(activity: Activity) {
        val view = activity.currentFocus
        view?.let {
            val imm = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.hideSoftInputFromWindow(view.windowToken, InputMethodManager.HIDE_NOT_ALWAYS)
        }
    }

    private fun startListening() {

        speech!!.startListening(recognizerIntent)
    }




    /**
     * Only the voice request is acted on. Listening starts if RECORD_AUDIO is now granted.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == RequstCode.voice) {
            if (checkPremissionI(Manifest.permission.RECORD_AUDIO))
                startListening()

        }
    }

    /**
     * Rebuilds the horizontal group list with name highlighted, then sets the title and fromData
     * to Work whatever name was passed.
     */
    private fun showGroop(name: String) {
        updateGroup(DbHelper(this), name)
        rv_horizontal_group.visibility = View.VISIBLE
        var work = getString(R.string.work)
        setTitle(work)
        fromData = work
    }

    /**
     * Removes every repeat-related key. Removing Key.repeatGroup makes onSharedPreferenceChanged
     * switch the repeat icon off.
     */
    private fun resetRepeatPreference() {
        editor.remove(Key.repeatGroup).remove(Key.timevalue).
                remove(Key.untilboolian)
                .remove(Key.untilTime).remove(Key.dnd).apply()
    }

    /**
     * Unpacks a stored repeat JSON into the preferences the repeat dialog reads. An untilTime of
     * "0" means no end date. For example, a JSON with untilTime "0" and dnd "true" sets the until
     * flag false and DND true.
     */
    private fun storeOcationToPreference(ocationString: String) {
        val repeatMap = mapFromOcation(ocationString)
        editor.putString(Key.repeatGroup, repeatMap[Key.repeatGroup])
                .putString(Key.timevalue, repeatMap[Key.timevalue]).apply()
        if (repeatMap[Key.untilTime] == "0") {
            editor.putBoolean(Key.untilboolian, false).apply()
        } else {
            editor.putBoolean(Key.untilboolian, true).putString(Key.untilTime, repeatMap[Key.untilTime]).apply()
        }
        editor.putBoolean(Key.dnd, repeatMap[Key.dnd].equals("true")).apply()
    }

     /**
      * Holds whichever animated mic drawable was started, so resetAnimatedIcon can stop it.
      * Reading one that was never set throws, and resetAnimatedIcon catches that.
      */
     lateinit var avd: AnimatedVectorDrawableCompat
     lateinit var avd1: AnimatedVectorDrawable

    /**
     * Set by keyboardLayoutListener to the full height difference, contentTop included. It stays 0
     * until a keyboard has been seen, and the subtask dialog resizes only when it is non-zero.
     */
    var softinpuKeybordHeiht = 0

    /**
     * The dialog starts with every sub-panel hidden and "repeat forever" selected. The check
     * listeners are attached before the stored state is restored, so restoring fires them and
     * opens the matching panel. Apply writes the choice to preferences; Cancel writes nothing.
     */
    private fun showRepeatDialog() {
        val dialogBuilder = AlertDialog.Builder(this)
        val inflater = this.layoutInflater
        val dialogView = inflater.inflate(R.layout.popup_repeat, null)

        val rb_minute = dialogView.findViewById<RadioButton>(R.id.rb_minute)
        val ll_minute = dialogView.findViewById<LinearLayout>(R.id.ll_minute)
        val rb_hourly = dialogView.findViewById<RadioButton>(R.id.rb_hourly)
        val ll_hourly = dialogView.findViewById<LinearLayout>(R.id.tv_hourly)
        val rb_daily = dialogView.findViewById<RadioButton>(R.id.rb_daily)
        val rb_none = dialogView.findViewById<RadioButton>(R.id.rb_none)
        val weekdays_day = dialogView.findViewById<WeekdaysPicker>(R.id.weekdays_dayly)
        val rb_weekly = dialogView.findViewById<RadioButton>(R.id.rb_weekly)
        val rb_monthly = dialogView.findViewById<RadioButton>(R.id.rb_monthly)
        val rb_yearly = dialogView.findViewById<RadioButton>(R.id.rb_yearly)
        val rb_repeat_forever = dialogView.findViewById<RadioButton>(R.id.rb_repeat_forever)
        val rb_till_date = dialogView.findViewById<RadioButton>(R.id.rb_till_date)
        var cb_do_not_disturb = dialogView.findViewById<CheckBox>(R.id.cb_disturb)
        var apply = dialogView.findViewById<TextView>(R.id.btn_applay)
        var cancel = dialogView.findViewById<TextView>(R.id.btn_cancel)

        var sr_minute = dialogView.findViewById<Spinner>(R.id.sr_minute)
        var sr_hourly = dialogView.findViewById<Spinner>(R.id.sr_hourly)
        val calFrom = Calendar.getInstance()
        val calTo = Calendar.getInstance()
        calFrom.timeInMillis = pref.getLong(Key.fromMillis, defalultFromTime())
        calTo.timeInMillis = pref.getLong(Key.toMillis, defalutTomTime())
        var DND_time_range = getformatedTimeRange(calFrom, calTo, ctx)
        // The time range is shown in grey on a second line under the DND label.
        // FROM_HTML_MODE_COMPACT is only used on newer Android versions; the older overload is
        // used below that.
        var dnd_text = "<a>" + getString(R.string.do_not_disturb) + "   <br /><font color='#808080'> " + DND_time_range + "</font> </a>"
        if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.M) {
            cb_do_not_disturb.setText(Html.fromHtml(dnd_text, Html.FROM_HTML_MODE_COMPACT));
        } else {
            cb_do_not_disturb.setText(Html.fromHtml(dnd_text));
        }

        cb_do_not_disturb.visibility = View.GONE
        rb_repeat_forever.isChecked = true
        ll_minute.visibility = View.GONE
        ll_hourly.visibility = View.GONE
        weekdays_day.visibility = View.GONE


        // Do-not-disturb applies only to minute and hourly repeats. Both listeners recompute its
        // visibility from the two buttons, so switching from minute to daily hides it.
        rb_minute.setOnCheckedChangeListener { compoundButton: CompoundButton, b: Boolean ->
            hideShow(ll_minute, b)
            visibilityStateForDnd(rb_minute, rb_hourly, cb_do_not_disturb)

        }
        rb_hourly.setOnCheckedChangeListener { compoundButton: CompoundButton, b: Boolean ->
            hideShow(ll_hourly, b)
            visibilityStateForDnd(rb_minute, rb_hourly, cb_do_not_disturb)
        }
        rb_daily.setOnCheckedChangeListener { compoundButton: CompoundButton, b: Boolean ->
            hideShow(weekdays_day, b)
        }
        // A click, not a check change, opens the end-date picker, so tapping the option again lets
        // the date be changed.
        rb_till_date.setOnClickListener {
            showTimeRangeDialogForTill(rb_till_date)
        }
        if (pref.getString(Key.repeatGroup, getString(R.string.none_en)) == getString(R.string.minute_en)) {
            rb_minute.isChecked = true
            val myStringArray = this.resources.getStringArray(R.array.repeat_minute)
            // The spinner is positioned at the stored interval's index in R.array.repeat_minute,
            // with "5" used when none is stored. The hourly branch does the same with "1".
            sr_minute.setSelection(myStringArray.indexOf(pref.getString(Key.timevalue, "5")))

        } else if (pref.getString(Key.repeatGroup, getString(R.string.none_en)) == getString(R.string.hourly_en)) {
            rb_hourly.isChecked = true
            val myStringArray = this.resources.getStringArray(R.array.repeat_hour)
            sr_hourly.setSelection(myStringArray.indexOf(pref.getString(Key.timevalue, "1")))

        } else if (pref.getString(Key.repeatGroup, getString(R.string.none_en)) == getString(R.string.daily_en)) {
            rb_daily.isChecked = true
            weekdays_day.selectDay(0)
            val selectedDaysText = pref.getString(Key.timevalue, "1")
            weekdays_day.setSelectedDays(creteMutableList(selectedDaysText))

        } else if (pref.getString(Key.repeatGroup, getString(R.string.none_en)) == getString(R.string.weekly_en)){
                rb_weekly.isChecked = true
        } else if (pref.getString(Key.repeatGroup, getString(R.string.none_en)) == getString(R.string.monthly_en)) {
            rb_monthly.isChecked = true
        } else if (pref.getString(Key.repeatGroup, getString(R.string.none_en)) == getString(R.string.yearly_en)) {
            rb_yearly.isChecked = true
        } else {
        rb_none.isChecked = true
            }
        //show till time in rb_till_date
        if (pref.getBoolean(Key.untilboolian, false)) {
            val untilTIme = pref.getString(Key.untilTime, Calendar.getInstance().timeInMillis.toString())
            rb_till_date.isChecked = true
            setTimeToTillDate(rb_till_date, formatMillisToDateWithTime(untilTIme, ctx))
        }
        //render of DND
        cb_do_not_disturb.isChecked = pref.getBoolean(Key.dnd, false)



        dialogBuilder.setView(dialogView)
        val dialog = dialogBuilder.create()
       // The first checked option wins, tested in the order shown. Key.untilTime itself is not
       // written here; the till dialog's Apply has already stored it.
       apply.setOnClickListener{
           var selectedDays = java.util.ArrayList<Any>()
           if (rb_none.isChecked)
               editor.putString(Key.repeatGroup, getString(R.string.none_en)).apply()
           else if (rb_minute.isChecked)
               editor.putString(Key.repeatGroup, getString(R.string.minute_en))
                       .putString(Key.timevalue, sr_minute.selectedItem.toString()).apply()
           else if (rb_hourly.isChecked)
               editor.putString(Key.repeatGroup, getString(R.string.hourly_en))
                       .putString(Key.timevalue, sr_hourly.selectedItem.toString()).apply()
           else if (rb_daily.isChecked) {
               // A daily repeat needs at least one day. Otherwise a toast is shown and the dialog
               // stays open with nothing written.
               if (weekdays_day.selectedDays.size < 1){
                   toast(this,getString(R.string.please_select_at_least_a_day))
                   return@setOnClickListener
               }
               editor.putString(Key.repeatGroup, getString(R.string.daily_en))
                       .putString(Key.timevalue, weekdays_day.selectedDays.toString()).apply()
           }
           else if (rb_weekly.isChecked)
               editor.putString(Key.repeatGroup, getString(R.string.weekly_en)).apply()
           else if (rb_monthly.isChecked)
               editor.putString(Key.repeatGroup, getString(R.string.monthly_en)).apply()

           else if (rb_yearly.isChecked)
               editor.putString(Key.repeatGroup, getString(R.string.yearly_en)).apply()

           // Written for every choice, including none.
           editor.putBoolean(Key.untilboolian, rb_till_date.isChecked)
                   .putBoolean(Key.dnd, cb_do_not_disturb.isChecked).apply()

           dialog.cancel()
       }
        cancel.setOnClickListener(RepeatDialogCancelAction(ref(dialog)))

        dialog.show()
        dialog.window!!.setBackgroundDrawableResource(android.R.color.transparent)

    }

    /**
     * While this dialog is open, speech input goes to etNotes and the dialog's mic becomes
     * img_button. Both buttons close it through cancel(), so the cancel listener clears
     * voiceToPopup whichever button is used, and also on Back.
     */
    private fun showAddNotesDialog() {
        voiceToPopup = true
        val dialogBuilder = AlertDialog.Builder(this)
        val dialogView = this.layoutInflater.inflate(R.layout.popup_notes_list, null)
        val etNotes = dialogView.findViewById<EditText>(R.id.et_notes)
        val cancel = dialogView.findViewById<TextView>(R.id.tv_cancel)
        val apply = dialogView.findViewById<TextView>(R.id.tv_apply)
        val img_voice_to_text = dialogView.findViewById<ImageView>(R.id.img_voice_to_text)
        img_voice_to_text.setOnClickListener {
            img_voice_to_text.setImageResource(R.drawable.avd_anim)
            startListening()
        }
        poputEt = etNotes
        img_button = img_voice_to_text
        val ll_main = dialogView.findViewById<LinearLayout>(R.id.ll_main)
        etNotes.setText(notes)
        dialogBuilder.setView(dialogView)
        val dialog = dialogBuilder.create()
        cancel.setOnClickListener {
            dialog.cancel()
        }
        apply.setOnClickListener {
            notes = etNotes.text.toString()
            toast(this, getString(R.string.updated))
            updateUiColor()
            dialog.cancel()
        }
        dialog.setOnCancelListener {
            voiceToPopup = false
        }
        dialog.show()
        dialog.window!!.setBackgroundDrawableResource(android.R.color.transparent)
    }

    /**
     * Switches the note icon and label on whether any note text exists.
     */
    private fun updateUiColor() {
        if (notes.length > 0) {
            img_addnote.setImageResource(R.drawable.ic_note_on)
            tv_addnote_tv.text = getString(R.string.show_note)
        } else {
            img_addnote.setImageResource(R.drawable.ic_note_off)
            tv_addnote_tv.text = getString(R.string.add_note)
        }
    }

    /**
     * Switches the list icon and label on whether listItem holds any subtask.
     */
    fun updateSubtaskUiColor() {
        if (listItem.size > 0) {
            img_subtask.setImageResource(R.drawable.ic_sub_task_on)
            tv_subtask_tv.text = getString(R.string.show_list)
        } else {
            img_subtask.setImageResource(R.drawable.ic_sub_task)
            tv_subtask_tv.text = getString(R.string.add_list)
        }
    }

    /**
     * Switches the image icon and label on imageUri, not on img64.
     */
    fun updateImageUi(imageUri: Uri?) {
        if (imageUri != null) {
            img_addimage.setImageResource(R.drawable.ic_image_chooser_on)
            tv_addimage_tv.text = getString(R.string.show_image)
        } else {
            img_addimage.setImageResource(R.drawable.ic_image_chooser_off)
            tv_addimage_tv.text = getString(R.string.add_image)
        }
    }

    /**
     * DND is shown when either minute or hourly is checked, and hidden otherwise.
     */
    private fun visibilityStateForDnd(rb_minute: RadioButton, rb_hourly: RadioButton, cb_do_not_disturb: CheckBox) {
        if (rb_minute.isChecked.or(rb_hourly.isChecked))
            cb_do_not_disturb.visibility = View.VISIBLE
        else
            cb_do_not_disturb.visibility = View.GONE
    }

    private fun hideShow(v: View, b: Boolean) {
        if (b) {
            v.visibility = View.VISIBLE
        } else {
            v.visibility = View.GONE
        }
    }


    private fun setTimeToTillDate(rb_till_date: RadioButton, stringDate: String) {
        rb_till_date.text = getString(R.string.till) + " " + stringDate
    }

    /**
     * Three results are handled: a contact pick, a return for voice permission, and a picked
     * image.
     */
    public override fun onActivityResult(reqCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(reqCode, resultCode, data)
        if (reqCode == PICK_CONTACT) {
            if (resultCode == Activity.RESULT_OK) {
                val contactData = data!!.data
                // Reads the picked contact. When HAS_PHONE_NUMBER is "1", its first phone row is
                // fetched by CONTACT_ID.
                val c = managedQuery(contactData, null, null, null, null)
                if (c.moveToFirst()) {
                    val id = c.getString(c.getColumnIndexOrThrow(ContactsContract.Contacts._ID))
                    val hasPhone = c.getString(c.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER))
                    if (hasPhone.equals("1", ignoreCase = true)) {
                        val phones = contentResolver.query(
                                ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,
                                ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = " + id, null, null)
                        phones!!.moveToFirst()
                        // Phone.NUMBER ("data1") is the phone number column for Phone rows.
                        val cNumber = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER))
                        phones.close()
                        // Stored in the field, not the local. The label below reads the field, so
                        // a contact without a phone shows the previous number, or "000" if none
                        // was picked yet.
                        this.cNumber = cNumber
                    }
                    val name = c.getString(c.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME))
                    tv_choose_contact.setText(cNumber)
                }
            }
        } else if (reqCode == RequstCode.voice) {
            if (checkPremissionI(Manifest.permission.RECORD_AUDIO))
                startListening()
        } else if (reqCode == PICK_IMAGE_REQUEST  && resultCode ==  Activity.RESULT_OK
                && data != null && data.data != null) {
            // Empty img64 makes the popup load the picked uri.
            showImagePoput(data.data,"")
        }
    }

    /**
     * Saves the year, month, day, hour and minute of calTime under their preference keys. commit()
     * writes them at once.
     */
    private fun prefenceInit() {
        editor.putInt(keyYear, calTime.get(Calendar.YEAR))
        editor.putInt(keyMonth, calTime.get(Calendar.MONTH))
        editor.putInt(keyDay, calTime.get(Calendar.DAY_OF_MONTH))
        editor.putInt(keyHour, calTime.get(Calendar.HOUR_OF_DAY))
        editor.putInt(keyMinute, calTime.get(Calendar.MINUTE)).commit()

    }

    /**
     * Builds the row through getCV and inserts it. The caller reads the new id afterwards.
     */
    private fun saveCurrentData(text: String, tmMil: Long, prioRity: Int, ocation: String, number: String) {
        val dbHelper = DbHelper(this);
        val mDatabase = dbHelper.writableDatabase;
        var cv = getCV(text, tmMil, prioRity, ocation, number)
        dbHelper.insertRecord(mDatabase, cv)
    }

    /**
     * Rewrites the row for id with the same ContentValues as an insert, so ring count and status
     * are reset as well.
     */
    private fun updateCurrentData(id: String, text: String, tmMil: Long, prioRity: Int, ocation: String, number: String) {
        val dbHelper = DbHelper(this);
        val cv = getCV(text, tmMil, prioRity, ocation, number)
        dbHelper.updateRecorde(id, cv)
    }

    /**
     * Collects the text, time, priority, repeat JSON, group, contact, note, subtasks, alarm flag
     * and image into one set of values shared by insert and update.
     */
    private fun getCV(text: String, tmMil: Long, prioRity: Int, ocation: String, number: String): ContentValues {
        val repeatTAg = pref.getString(Key.repeatGroup, getString(R.string.none_en))
        // For daily repeats, calTime is stepped forward 24 hours at a time until its DAY_OF_WEEK
        // number (1 is Sunday, 7 is Saturday) appears as a substring of the stored days. For
        // example, with "[2, 4]" a Friday (6) moves through 7 and 1 to Monday (2). tmMil was
        // computed before this and is not changed here.
        if (repeatTAg == getString(R.string.daily_en)) {
            val repeatMap = mapFromOcation(ocation)
            val properDay = repeatMap[Key.timevalue]
            while (!properDay!!.contains(calTime.get(Calendar.DAY_OF_WEEK).toString()))
                calTime.add(Calendar.HOUR, 24)
        }

        val cv = ContentValues();

        cv.put(DbInfo.COLUMN_TEXT, text);
        cv.put(DbInfo.COLUMN_TIME, tmMil);
        cv.put(DbInfo.COLUMN_PRIORITY, prioRity);
        cv.put(DbInfo.COLUMN_REPEAT_TAG, repeatTAg)
        cv.put(DbInfo.COLUMN_REPEAT, ocation)
        cv.put(DbInfo.COLUMN_GROUP, fromData)
        // Each save, including an update, starts with ring count 0 and an upcoming status.
        cv.put(DbInfo.COLUMN_RINGCOUNT, 0)
        cv.put(DbInfo.COLUMN_DATA, number)
        cv.put(DbInfo.COLUMN_STATUS, Status.upcoming);
        cv.put(DbInfo.COLUMN_NOTE, notes)
        cv.put(DbInfo.COLUMN_SUBTASK , strSubList)
            cv.put(DbInfo.COLUMN_ALARM_TURN, alarmStatus)
        // When the image popup was never opened, imageView is null and COLUMN_IMAGE is left out,
        // so an update keeps the stored image. Otherwise the shown bitmap is encoded, or empty
        // text is stored if imageUri was cleared.
        if (imageView != null)
        cv.put(DbInfo.COLUMN_IMAGE ,if (imageUri == null) "" else  Convert.encodeTobase64((imageView!!.drawable as BitmapDrawable).bitmap ))

        return cv
    }

    /**
     * The stored priority is used directly as an index into R.array.priority, so normal (0) shows
     * the first entry.
     */
    private fun updateTvPriority() {

        val myStringArray = this.resources.getStringArray(R.array.priority)
        tv_priority_tv.text = myStringArray[pref.getInt(keyPriority, Priority.normal)]
    }

    /**
     * Formats the stored hour and minute as two-digit parts; for example 9 and 5 give "09:05".
     */
    private fun updateCb2() {
        val formatter = DecimalFormat("00")
        var hour = formatter.format(pref.getInt(keyHour, 1))
        var min = formatter.format(pref.getInt(keyMinute, 1))
        var time = "$hour:$min"
    }

    /**
     * The radio states are set before the listeners are attached, so opening the dialog does not
     * fire them. Normal reacts to a click; high reacts only when it becomes checked, so tapping an
     * already checked high changes nothing. Picking high also shows a toast.
     */
    private fun showPriorityList() {
        val myStringArray = this.resources.getStringArray(R.array.priority)
        Arrays.asList<String>(*myStringArray)
        val priority = pref.getInt(keyPriority, Priority.normal)


        val alertDialog = AlertDialog.Builder(this).create()
        val inflater = this.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val dialogView = inflater.inflate(R.layout.popup_priority, null)
        var nPriority = dialogView.findViewById<RadioButton>(R.id.rb_normal)
        var hPriority = dialogView.findViewById<RadioButton>(R.id.rb_high)
        var hPriorityHint = dialogView.findViewById<TextView>(R.id.tv_high_priority_hint)

        var cancel = dialogView.findViewById<ImageView>(R.id.iv_cancel)

        // priority 0 --> Normal, 1 --> High
        if (priority == Priority.normal) {
            nPriority.isChecked = true
            hPriority.isChecked = false
        } else {
            nPriority.isChecked = false
            hPriority.isChecked = true
        }
        alertDialog.setView(dialogView)
        nPriority.setOnClickListener {
            priorityClick(Priority.normal, alertDialog)
        }
        hPriority.setOnCheckedChangeListener{ compoundButton: CompoundButton, b: Boolean ->
            if (b){
                priorityClick(Priority.high, alertDialog)
                toast(this, getString(R.string.dnd_will_be_disabled_for_this_task))
            }

        }

        cancel.setOnClickListener (PriorityListDismissAction(ref(alertDialog)))

        alertDialog.show()
        alertDialog.window.setBackgroundDrawableResource(android.R.color.transparent)

    }

    /**
     * Saves the priority, refreshes the label, and closes the dialog.
     */
    private fun priorityClick(priority: Int, alertDialog: AlertDialog) {
        editor.putInt(keyPriority, priority).commit()
        updateTvPriority()
        alertDialog.dismiss()
    }
    /**
     * The last phone number read from a picked contact. It is shown until a contact with a phone
     * is chosen.
     */
    private var cNumber: String = "000"


    /**
     * This builds the repeat JSON stored with the record. timevalue is kept only for minute,
     * hourly and daily repeats and is "0" otherwise. untilTime is "0" unless the until flag is
     * set; the flag itself is kept too, for the monthly alarm. storeOcationToPreference reads these
     * same keys back.
     */
    private fun getOcation(): String {
        val repeat = pref.getString(Key.repeatGroup, getString(R.string.none));
        val repeatMap = HashMap<String, String>()
        repeatMap.put(Key.repeatGroup, repeat)
        if (repeat.equals(getString(R.string.minute_en)) || repeat.equals(getString(R.string.hourly_en))
                || repeat.equals(getString(R.string.daily_en)))
            repeatMap.put(Key.timevalue, pref.getString(Key.timevalue, getString(R.string.none_en)))
        else
            repeatMap.put(Key.timevalue, "0")
        if (pref.getBoolean(Key.untilboolian, false)) {
            repeatMap.put(Key.untilTime, pref.getString(Key.untilTime, "0"))
        } else {
            repeatMap.put(Key.untilTime, "0")
        }
        // The two flags are stored as "true" or "false" text; storeOcationToPreference compares
        // dnd against "true" when reading it back.
        repeatMap.put(Key.untilboolian, pref.getBoolean(Key.untilboolian, false).toString())
        repeatMap.put(Key.dnd, pref.getBoolean(Key.dnd, false).toString())
        return Gson().toJson(repeatMap)
    }


    override fun onPause() {
        super.onPause()
        try {
            // Stops listening; the recognizer stays usable after resume and is destroyed in
            // onDestroy. Exceptions from cancel are ignored.
            speech?.cancel()
        } catch (e: Exception) {
        }
    }

    /**
     * Created in inIt and used with !! from then on. onDestroy releases it.
     */
    private var speech: SpeechRecognizer? = null
    private var recognizerIntent: Intent? = null


    /**
     * Either branch animates img_button, which is btn_voice or the notes mic, whichever last set
     * it and swapped in avd_anim.
     */
    override fun onReadyForSpeech(arg0: Bundle?) {
    if (voiceToPopup){
        hearingAnimationStart(img_button)
    }else {
        hearingAnimationStart(img_button)
    }
    }

    /**
     * The animated drawable is the compat or the platform class depending on how it was loaded. It
     * is kept in avd or avd1 so it can be stopped later; any other drawable is left alone.
     */
    fun hearingAnimationStart(view: ImageView) {
        var drawable = view.drawable
        if(drawable is AnimatedVectorDrawableCompat) {
            avd = drawable
            avd.start()
        }else if(drawable is AnimatedVectorDrawable) {
            avd1 = drawable
            avd1.start()
        }
    }


    /**
     * Takes the notes snapshot that onPartialResults appends to.
     */
    override fun onBeginningOfSpeech() {
        if (voiceToPopup) {
            oldText = poputEt.text.toString()
        }

    }

    override fun onBufferReceived(buffer: ByteArray?) {}

    /**
     * The icons are reset at the end of speech and on any error.
     */
    override fun onEndOfSpeech() {
        resetAnimatedIcon()


    }

    /**
     * Re-enables the main mic and stops the animation. If avd was never set, its access throws and
     * avd1 is tried instead. Both mic views then get the idle icon.
     */
    private fun resetAnimatedIcon() {
        btn_voice.isEnabled = true
        try {
            avd.stop()
        } catch (x: Exception) {
            try {
                avd1.stop()
            } catch (y: Exception) {
            }
        }
        (btn_voice).setImageResource(R.drawable.ic_mic_none)
        img_button.setImageResource(R.drawable.ic_mic_none)
    }

    override fun onError(errorCode: Int) {
        resetAnimatedIcon()
    }


    override fun onEvent(arg0: Int, arg1: Bundle?) {}

    /**
     * Uses the first candidate. In notes, it appends to the snapshot and puts the cursor at the
     * end; for example "Buy milk " plus "and eggs" gives "Buy milk and eggs ". For the task, it
     * replaces all of et_task, which also runs the call/dial check.
     */
    override fun onPartialResults(arg0: Bundle?) {
        val matches = arg0!!.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)
        val spokenText = matches!![0]
        if (voiceToPopup) {
            val newText = oldText +spokenText+ " "
            poputEt.setText(newText)
            poputEt.setSelection(newText.length)
            Log.d("vw", "onPartialResults2 $spokenText")
        } else {
            et_task.setText(spokenText)
        }

    }

    /**
     * The final result is only logged. The text left by the last partial result stays, and only
     * the notes mic icon is reset.
     */
    override fun onResults(results: Bundle?) {
        val matches = results!!.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)
        val spokenText = matches!![0]
        Log.d("vw", " on result $spokenText")

        if (voiceToPopup) {
            img_button.setImageResource(R.drawable.ic_mic_none)
        }

    }

    override fun onRmsChanged(rmsdB: Float) {
        Log.d("Log", "onRmsChanged: $rmsdB")
    }


    protected fun onShowKeyboard(keyboardHeight: Int) {}
    /**
     * heightDiff grows only when relative_layout shrinks for the keyboard. For example, with a
     * root of 2000 and contentTop 100, a layout of 1900 (diff 100, within 300) counts as hidden,
     * and a layout of 1100 (diff 900) as shown, storing 900.
     */
    private val keyboardLayoutListener = ViewTreeObserver.OnGlobalLayoutListener {
        val heightDiff = rootLayout!!.rootView.height - rootLayout!!.height
        val contentTop = window.findViewById<View>(Window.ID_ANDROID_CONTENT).top

        if (heightDiff <= contentTop * 3) {
            onHideKeyboard()
            val imgClose = findViewById<ImageButton>(R.id.btn_close_kayboard)
            imgClose.visibility = View.INVISIBLE
        } else {
            val keyboardHeight = heightDiff - contentTop
            onShowKeyboard(keyboardHeight)
            val imgClose = findViewById<ImageButton>(R.id.btn_close_kayboard)
            imgClose.visibility = View.VISIBLE

            softinpuKeybordHeiht = heightDiff
        }
    }

    protected fun onHideKeyboard() {}

    /**
     * Prevents adding the layout listener twice, and tells onDestroy whether there is one to
     * remove.
     */
    private var keyboardListenersAttached = false
    private var rootLayout: ViewGroup? = null


    /**
     * setContentView must come first, because inIt reaches views through the layout's synthetic
     * properties. The async block hops straight back to the UI thread, so updateAlarmUi runs after
     * inIt has set alarmStatus.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_input)
        inIt()
        doAsync {
            uiThread { updateAlarmUi() }
        }

        attachKeyboardListeners()
    }

    /**
     * Watches relative_layout's global layouts so keyboardLayoutListener can track the keyboard.
     */
    protected fun attachKeyboardListeners() {
        if (keyboardListenersAttached) {
            return
        }

        rootLayout = findViewById<ViewGroup>(R.id.relative_layout)
        rootLayout!!.viewTreeObserver.addOnGlobalLayoutListener(keyboardLayoutListener)

        keyboardListenersAttached = true
    }

    /**
     * New reminders start without an alarm until the time dialog is applied with its checkbox set.
     */
    var alarmStatus = Alarm.off

    fun showTimeRangeDialog() {

        // A copy, so date and time picker changes reach calTime only when Apply reassigns it;
        // Cancel leaves calTime as it was.
        variableCalTime = calTime.clone() as Calendar
        var d = variableCalTime.get(Calendar.DAY_OF_MONTH)
        var m = variableCalTime.get(Calendar.MONTH)
        var y = variableCalTime.get(Calendar.YEAR)
        var h = variableCalTime.get(Calendar.HOUR_OF_DAY)
        var min =  variableCalTime.get(Calendar.MINUTE)



       val dialogBuilder = AlertDialog.Builder(this)

        val inflater = this.layoutInflater
        val dialogView = inflater.inflate(R.layout.popup_date_time, null)
        val tv_date = dialogView.findViewById<TextView>(R.id.tv_dat)
       val tv_date_l = dialogView.findViewById<LinearLayout>(R.id.tv_date_l)
        val tv_time = dialogView.findViewById<TextView>(R.id.tv_tim)
        val tv_time_l = dialogView.findViewById<LinearLayout>(R.id.tv_time_l)
        val cb_enable_alarm = dialogView.findViewById<CheckBox>(R.id.cb_enable)
        var cancel = dialogView.findViewById<TextView>(R.id.tv_cancel)
        var apply = dialogView.findViewById<TextView>(R.id.tv_apply)

        setDateToTv(tv_date, y,m,d, this)
        // The time picker works in 5-minute steps. A minute of 37 becomes step 7, which is shown
        // as 35, while variableCalTime keeps 37 until the picker is moved.
        setTimeToTv(tv_time,h,min/5)



        //DatePicker
        val datePicker = dialogView.findViewById<DatePicker>(R.id.date_picker)
        // The earliest selectable date is today. If setting minDate throws, the exception is
        // ignored and the picker keeps its default range.
        try {
            datePicker.minDate = Calendar.getInstance().timeInMillis
        }catch (e : Exception){}
        updateDateAndTimeTv(tv_time,tv_date)
        // A date change updates only the year, month and day of the working copy; the chosen time
        // stays.
        datePicker.init(y, m,d, object : DatePicker.OnDateChangedListener {
            override fun onDateChanged(view: DatePicker?, year: Int, month: Int, day: Int) {
                setDateToTv(tv_date,year, month, day,ctx)
                variableCalTime.set(Calendar.YEAR, year)
                variableCalTime.set(Calendar.MONTH, month)
                variableCalTime.set(Calendar.DAY_OF_MONTH, day)
                updateDateAndTimeTv(tv_time,tv_date)
            }
        })
        //time Picker
        val timePicker = dialogView.findViewById<TimePicker>(R.id.time_picker)
        setTimePickerInterval(timePicker)
        timePicker.currentHour =  h
        timePicker.currentMinute = min/5
        // The picker reports a step index, so step 7 stores minute 35.
        timePicker.setOnTimeChangedListener { _: TimePicker?, hourOfDay: Int, minuteStep: Int ->
            variableCalTime.set(Calendar.HOUR_OF_DAY, hourOfDay)
            variableCalTime.set(Calendar.MINUTE,  minuteStep*5)
            updateDateAndTimeTv(tv_time,tv_date)
        }
        timePicker.setIs24HourView(android.text.format.DateFormat.is24HourFormat(this))



        // The dialog opens on the date tab.
        fromSelected(tv_date, tv_time, datePicker, timePicker)
        //Date LYT
        tv_date_l.setOnClickListener (TimeRangeFromClickListener(this,tv_date,tv_time, datePicker,timePicker))
        tv_date.setOnClickListener{ fromSelected(tv_date, tv_time, datePicker, timePicker) }
        //Time L
        tv_time_l.setOnClickListener(TimeRangeToClickListener(this,tv_time,tv_date,timePicker,datePicker))
        tv_time.setOnClickListener {toSelected(tv_time,tv_date,timePicker,datePicker)}

        dialogBuilder.setView(dialogView)
        val dialog = dialogBuilder.create()
        // Only Apply commits: the working copy becomes calTime and the checkbox sets alarmStatus.
        // Cancel leaves both as they were.
        apply.setOnClickListener {
            calTime = variableCalTime
            alarmStatus = if (cb_enable_alarm.isChecked) Alarm.on else Alarm.off
            updateAlarmUi()
            dialog.cancel()
        }
        cancel.setOnClickListener(TimeRangeCancelAction(ref(dialog)))

        dialog.show()
        dialog.window!!.setBackgroundDrawableResource(android.R.color.transparent)
        val layoutParams = WindowManager.LayoutParams()
    }


    /**
     * Both labels are read from variableCalTime, so they show what Apply would save.
     */
    private fun updateDateAndTimeTv(tv_time : TextView , tv_date: TextView) {
        tv_time.text = formatMillisToTime(variableCalTime.timeInMillis.toString(),this)
        tv_date.text = " "+formatMillisToDate(variableCalTime.timeInMillis.toString(),this)

    }

    /**
     * min is a 5-minute step index. The label formats today's date at h:min*5 under a "Time"
     * heading.
     */
    private fun setTimeToTv(tv_time : TextView,h:Int,min:Int){
        var cal = Calendar.getInstance()
        cal.set(Calendar.HOUR_OF_DAY,h)
        cal.set(Calendar.MINUTE, min*5)
        tv_time.text = "${getString(R.string.time)}\n${formatMillisToTime(cal.timeInMillis.toString(),this)}"

    }

    /**
     * Opens on the stored Key.untilTime, or else on variableCalTimeTill (one hour from launch).
     * Apply stores the end time at once as a millisecond string and updates the button label. The
     * until flag itself is written only by the repeat dialog's Apply.
     */
    fun showTimeRangeDialogForTill(rb_till_date : RadioButton) {
        variableCalTimeTill.timeInMillis = pref.getString(Key.untilTime,variableCalTimeTill.timeInMillis.toString()).toLong()
        var d = variableCalTimeTill.get(Calendar.DAY_OF_MONTH)
        var m = variableCalTimeTill.get(Calendar.MONTH)
        var y = variableCalTimeTill.get(Calendar.YEAR)
        var h = variableCalTimeTill.get(Calendar.HOUR_OF_DAY)
        var min =  variableCalTimeTill.get(Calendar.MINUTE)



        val dialogBuilder = AlertDialog.Builder(this)

        val inflater = this.layoutInflater
        val dialogView = inflater.inflate(R.layout.popup_date_time, null)
        val tv_date = dialogView.findViewById<TextView>(R.id.tv_dat)
        val tv_date_l = dialogView.findViewById<LinearLayout>(R.id.tv_date_l)
        val tv_time = dialogView.findViewById<TextView>(R.id.tv_tim)
        val tv_time_l = dialogView.findViewById<LinearLayout>(R.id.tv_time_l)
        val cb_enable_alarm = dialogView.findViewById<CheckBox>(R.id.cb_enable)
        cb_enable_alarm.visibility = View.GONE
        var cancel = dialogView.findViewById<TextView>(R.id.tv_cancel)
        var apply = dialogView.findViewById<TextView>(R.id.tv_apply)
        setDateToTv(tv_date, y,m,d, this)
        setTimeToTv(tv_time,h,min/5)



        //DatePicker
        val datePicker = dialogView.findViewById<DatePicker>(R.id.date_picker)
        try {
            datePicker.minDate = Calendar.getInstance().timeInMillis
        }catch (e : Exception){}
        datePicker.init(y, m,d, object : DatePicker.OnDateChangedListener {
            override fun onDateChanged(view: DatePicker?, year: Int, month: Int, day: Int) {
                setDateToTv(tv_date,year, month, day,ctx)
                variableCalTimeTill.set(Calendar.YEAR, year)
                variableCalTimeTill.set(Calendar.MONTH, month)
                variableCalTimeTill.set(Calendar.DAY_OF_MONTH, day)
            }
        })
        //time Picker
        val timePicker = dialogView.findViewById<TimePicker>(R.id.time_picker)
        setTimePickerInterval(timePicker)
        timePicker.currentHour =  h
        timePicker.currentMinute = min/5
        // Here the label is updated from the picker's hour and step, and the step is multiplied by
        // 5 for the calendar.
        timePicker.setOnTimeChangedListener { _: TimePicker?, hourOfDay: Int, minuteStep: Int ->
            setTimeToTv(tv_time,hourOfDay,minuteStep)
            variableCalTimeTill.set(Calendar.HOUR_OF_DAY, hourOfDay)
            variableCalTimeTill.set(Calendar.MINUTE,  minuteStep*5)
        }
        timePicker.setIs24HourView(android.text.format.DateFormat.is24HourFormat(this))



        fromSelected(tv_date, tv_time, datePicker, timePicker)
        //Date LYT
        tv_date_l.setOnClickListener (FromSelectedClickListener(this,tv_date,tv_time, datePicker,timePicker))
        tv_date.setOnClickListener{ fromSelected(tv_date, tv_time, datePicker, timePicker) }
        //Time L
        tv_time_l.setOnClickListener(ToSelectedClickListener(this,tv_time,tv_date,timePicker,datePicker))
        tv_time.setOnClickListener {toSelected(tv_time,tv_date,timePicker,datePicker)}

        dialogBuilder.setView(dialogView)
        val dialog = dialogBuilder.create()
        apply.setOnClickListener {
            setTimeToTillDate(rb_till_date,formatMillisToDateWithTime(variableCalTimeTill.timeInMillis.toString() , ctx))
            editor.putString(Key.untilTime,variableCalTimeTill.timeInMillis.toString()).apply()
            dialog.cancel()
        }
        cancel.setOnClickListener(CancelDialogAction(ref(dialog)))

        dialog.show()
        dialog.window!!.setBackgroundDrawableResource(android.R.color.transparent)
        val layoutParams = WindowManager.LayoutParams()

    }


    /**
     * Highlights the date tab and shows only the date picker. The active tab is made unclickable
     * and the other tab clickable.
     */
    fun fromSelected(tvDate: TextView, tvTime: TextView, datePicker: DatePicker, timePicker: TimePicker) {
        tvDate.isClickable = false
        tvTime.isClickable = true
        tvDate.setTextColor(resources.getColor(R.color.my_blue))
        tvDate.setTypeface(null, Typeface.BOLD);
        tvTime.setTextColor(Color.GRAY)
        tvTime.setTypeface(null, Typeface.NORMAL);
        datePicker.visibility = View.VISIBLE
        timePicker.visibility = View.GONE
    }


    /**
     * The mirror of fromSelected for the time tab.
     */
    fun toSelected(tvTime: TextView, tvDate: TextView, timePicker: TimePicker, datePicker: DatePicker) {
        tvTime.isClickable = false
        tvTime.setTextColor(resources.getColor(R.color.my_blue))
        tvTime.setTypeface(null, Typeface.BOLD)
        tvDate.setTextColor(Color.GRAY)
        tvDate.setTypeface(null, Typeface.NORMAL)
        tvDate.isClickable = true
        timePicker.visibility = View.VISIBLE
        datePicker.visibility = View.GONE
    }

    /**
     * Saves the day, month and year under their preference keys with commit().
     */
    private fun setDate(day: Int, month: Int, year: Int) {
        val cal = Calendar.getInstance()
        cal.set(Calendar.DAY_OF_MONTH, day)
        cal.set(Calendar.MONTH, month)
        cal.set(Calendar.YEAR, year)
        editor.putInt(keyDay, day).putInt(keyMonth, month).putInt(keyYear, year).commit()

    }

    /**
     * The record id is also the PendingIntent request code, so each record has its own alarm, and
     * saving the same id again replaces or cancels that record's alarm. For example, id "42" uses
     * request code 42. The row is read back so the alarm is scheduled from the stored values.
     */
    fun setAlarm(id: String, isUpdated : Boolean) {
        val intent = Intent(this, AlarmTrigerReciver::class.java)
        intent.putExtra(keyJobId, Integer.parseInt(id))
        intent.putExtra(Key.myRemainderText, et_task.text.toString())
        val alarmIntent = PendingIntent.getBroadcast(applicationContext, Integer.parseInt(id), intent, 0);
        val alarmManager = getSystemService(Context.ALARM_SERVICE) as AlarmManager;
        var db = DbHelper(ctx)
        var c = db.getRecorde(id)
        val alarmRecord = getSingleRowFromRecord(c)
        if (isUpdated)
            toast(this, getString(R.string.updated))
        else
            if (alarmStatus == Alarm.on)
        toast(this, getString(R.string.task_saved_to) + " " + fromData)
        else toast(this, getString(R.string.task_saved_to) + " " + fromData +" " +getString(R.string.without_alarm))
        // With the alarm off, any alarm already set for this id is cancelled.
        if (alarmStatus == Alarm.on)
            setRepeatAndNormalAlarm(alarmRecord, ctx, alarmManager, alarmIntent)
        else{
            alarmManager.cancel(alarmIntent)
        }

    }

    /**
     * Group name saved with the record and shown in the title. New reminders take it from the
     * Key.from extra.
     */
    var fromData = "blank"
    /**
     * Note text saved to COLUMN_NOTE, edited through the notes dialog.
     */
    var notes = ""


    override fun onBackPressed() {
        finish()
        super.onBackPressed()
    }

    fun setTitle(text: String) {
        // Shows the text in bold as the title, using the HTML flags overload where it is
        // available.
        this.title = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Html.fromHtml("<b>" + text + "</ b>", Html.FROM_HTML_MODE_LEGACY)
        } else {
            Html.fromHtml("<b>" + text + "</ b>")
        }
    }

    /**
     * Highlights name by its index in R.array.group_array; a name missing from the array gives
     * index -1.
     */
    private fun updateGroup(db: DbHelper, name: String) {
      val groupArray  = resources.getStringArray(R.array.group_array)
        var groupNames = groupArray.toList()
        adapter = DynamicGroupAdapeterHorizontal(groupNames, this,groupArray.indexOf(name))
        val linearLayoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
        rv_horizontal_group.layoutManager = linearLayoutManager
        rv_horizontal_group.itemAnimator = DefaultItemAnimator()
        rv_horizontal_group.adapter = adapter
    }

    var adapter: DynamicGroupAdapeterHorizontal? = null

    /**
     * The picked group becomes fromData, which getCV saves into COLUMN_GROUP, and the title.
     */
    override fun buttonClicked(ctx: Context, groupname : String) {
        toast(ctx, ctx.getString(R.string.will_be_saved_in) +" "+groupname+ " ")
        fromData = groupname
        setTitle(groupname)
    }


    /**
     * The edited record's id as text, used for the database queries and the alarm request code.
     */
    private fun getRecordId(): String {
        return this.intent.extras.get(Key.id).toString()
    }

    /**
     * The dialog listeners read their dialog through a Ref.
     */
    private fun <T> ref(dialog: T) = Ref.ObjectRef<T>().apply { element = dialog }

    /**
     * The preference listener is removed before resetRepeatPreference runs, so clearing the repeat
     * keys no longer touches this activity's views. The keyboard listener is removed only if it
     * was attached.
     */
    public override fun onDestroy() {
        super.onDestroy()
        speech?.destroy()
        pref.unregisterOnSharedPreferenceChangeListener(this)
        if (keyboardListenersAttached) {
            rootLayout!!.viewTreeObserver.removeGlobalOnLayoutListener(keyboardLayoutListener)

        }
        storeNextTaskTowidget(ctx)

        resetRepeatPreference()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId
        // The toolbar's up arrow closes the screen the same way as Back.
        if (id == android.R.id.home) {
            onBackPressed()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

}
