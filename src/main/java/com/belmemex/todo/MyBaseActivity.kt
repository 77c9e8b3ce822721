/*
 * Base activity that adds an options menu, in-app purchases, runtime permission prompts and two
 * kinds of backup and restore for the task database. One kind copies the database file into a
 * folder on external storage through SQLiteImporterExporter. The other stores the table as JSON
 * text files in a Drive folder named myFolder. The Drive path is a chain of callbacks:
 * savefileToDrive or restoreFileFromDrive starts sign-in, onActivityResult passes the result to
 * createOrOpenFolder, and createOrOpenFile then either writes a new file
 * (createFileProgramatically) or lists existing ones (chooseFile, showDriveFileDialog), where a
 * tap runs openFile and then crateDbFromJson. The shared progress dialog bcdialog is shown when
 * long work starts and cancelled on its outcomes. The Drive clients are assigned only after a
 * successful sign-in. Permission-gated actions run again from onRequestPermissionsResult or
 * onActivityResult once access is granted.
 */
package com.belmemex.todo

import android.Manifest.permission.READ_CONTACTS
import android.Manifest.permission.READ_EXTERNAL_STORAGE
import android.Manifest.permission.WRITE_EXTERNAL_STORAGE
import android.app.AlertDialog
import android.app.ProgressDialog
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.preference.PreferenceManager
import android.provider.ContactsContract
import android.provider.Settings
import android.support.v7.app.AppCompatActivity
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.AdapterView
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast

import com.anjlab.android.iab.v3.BillingProcessor
import com.anjlab.android.iab.v3.TransactionDetails
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.drive.Drive
import com.google.android.gms.drive.DriveClient
import com.google.android.gms.drive.DriveContents
import com.google.android.gms.drive.DriveFile
import com.google.android.gms.drive.DriveFolder
import com.google.android.gms.drive.DriveResourceClient
import com.google.android.gms.drive.Metadata
import com.google.android.gms.drive.MetadataBuffer
import com.google.android.gms.drive.MetadataChangeSet
import com.google.android.gms.drive.events.OpenFileCallback
import com.google.android.gms.drive.query.Filters
import com.google.android.gms.drive.query.Query
import com.google.android.gms.drive.query.SearchableField
import com.google.android.gms.tasks.OnFailureListener
import com.google.android.gms.tasks.OnSuccessListener
import com.google.android.gms.tasks.Tasks

import java.io.BufferedReader
import java.io.File
import java.io.IOException
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.util.Calendar

import org.jetbrains.anko.alert
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.longToast
import org.jetbrains.anko.noButton
import org.jetbrains.anko.okButton
import org.jetbrains.anko.onClick
import org.jetbrains.anko.toast
import org.jetbrains.anko.uiThread
import org.jetbrains.anko.yesButton
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * The activity passes itself to DriveFileAdapter, and dleteButtonClicked, from
 * CommunicatorDriveFile, maps an index to a backup's metadata. The IBillingHandler callbacks
 * report the outcome of each purchase started through bp.
 */
open class MyBaseActivity : AppCompatActivity() , CommunicatorDriveFile, BillingProcessor.IBillingHandler {
    private val TAG = "vw"
    /**
     * Every Drive backup this class creates ends its title with this suffix, and chooseFile lists
     * only titles that contain it.
     */
    private val backupTitleSuffix = ".txt"
    /**
     * Created in onCreate, so no method may use it before that. It is shared by all backup,
     * restore and loading flows, and each of their completion or failure paths cancels it.
     */
    lateinit var bcdialog: ProgressDialog
     /**
      * Created and initialized in onCreate and released in onDestroy. Purchase checks, purchases
      * and onActivityResult all go through it.
      */
     lateinit var bp: BillingProcessor
    /**
     * Loaded in onCreate from the ISPURCHASED preference and set to true when PRODUCT_ID is
     * bought. showBackupRestoreDialog declares a local of the same name that hides this field.
     */
    var PURCHASED = false
    /**
     * Assigned only in showDriveFileDialog. deleteFileFromDrive reads it, so a delete has to come
     * from a list that dialog has shown.
     */
    lateinit var tv_message: TextView
    /**
     * Holds the metadata of the listed Drive backups in the order the dialog shows them. List
     * clicks and dleteButtonClicked both index into it by position.
     */
    var driveBackups = ArrayList<Metadata>()

    /**
     * Assigned only in createOrOpenFolder after sign-in succeeds. Reading driveClient or
     * driveResourceClient earlier throws, because the field is lateinit.
     */
    private lateinit var mDriveClient: DriveClient
    private lateinit var mDriveResourceClient: DriveResourceClient

    internal val driveClient: DriveClient
        get() = mDriveClient
    internal val driveResourceClient: DriveResourceClient
        get() = mDriveResourceClient

    /**
     * These codes let onActivityResult tell a backup sign-in from a restore sign-in. They must not
     * collide with RequstCode values or with any other request code this activity starts.
     */
    private val R_BackupToDrive = 12542
    private val R_RestoreFromDrive = 15554

    private val REQUEST_CODE_CREATE_FILE = 2123

    private lateinit var mGoogleSignInClient: GoogleSignInClient


     /**
      * Shows a short toast and also logs the text under TAG. Calls of the form toast(R.string.x)
      * resolve to Anko's extension instead, which does not log.
      */
     fun toast(context: Context, message: CharSequence){
         Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
         Log.d(TAG, message.toString())
     }
    private var mBitmapToSave: Bitmap? = null
    /**
     * Only PRODUCT_ID is stored in preferences and the PURCHASED field. The other products only
     * get a confirmation toast, because their features are checked later through bp.isPurchased,
     * as showBackupRestoreDialog does for P_ID_GOOGLE_DRIVE.
     */
    override fun onProductPurchased(productId: String, details: TransactionDetails?) {
        if(productId == PRODUCT_ID){
            val editor = PreferenceManager.getDefaultSharedPreferences(this).edit()
            // commit writes synchronously, so the flag is already on disk when the toast appears.
            editor.putBoolean(ISPURCHASED, true).commit()
            PURCHASED = true
            toast(this,getString(R.string.hooray_ads_removed))
        }
       else if(productId == P_ID_IMAGE){
            toast(this,getString(R.string.image_attach_enabled))
        }
       else if(productId == P_ID_SUBTASK){
            toast(this,getString(R.string.sub_task_enabled))
        }
       else if(productId == P_ID_GOOGLE_DRIVE){
            toast(this,getString(R.string.drive_attach_enabled))
        }
    }

    override fun onBillingInitialized() {

    }

    /**
     * Every billing error gets the same generic message, and errorCode is not shown to the user.
     */
    override fun onBillingError(errorCode: Int, error: Throwable?) {
        toast(this,getString(R.string.oops_something_went_wrong))
    }

    override fun onPurchaseHistoryRestored() {

    }

    /**
     * This method receives two kinds of returns: from the app settings screen, which
     * myRequestPermission opens with the permission's request code, and from Google sign-in. The
     * permission branches check the current grant and ignore resultCode.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if(requestCode == RequstCode.writeExternal && checkPremissionI(WRITE_EXTERNAL_STORAGE)){
            dbBackup()
        } else if(requestCode == RequstCode.readExternal && checkPremissionI(READ_EXTERNAL_STORAGE)){
            restore()
        }
        else if(requestCode == RequstCode.contact && checkPremissionI(READ_CONTACTS)){
            startContactActivity()
        }

        else if (requestCode == R_BackupToDrive || requestCode == R_RestoreFromDrive){
            // Only RESULT_OK counts as signed in. Any other result makes createOrOpenFolder show a
            // sign-in failure and close the progress dialog.
            createOrOpenFolder(requestCode, resultCode == RESULT_OK)
        }
        // Every result, including those handled above, is offered to bp first, and super sees it
        // only when billing does not claim it.
        if (!bp.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data)
        }
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        bp = BillingProcessor(this, PUBLIC_ID, this)
        bp.initialize()
        // The ads flag is read from local preferences here; bp is not asked at startup.
        PURCHASED = PreferenceManager.getDefaultSharedPreferences(this).getBoolean(ISPURCHASED, false)
        // The dialog is cancelable, so the user can dismiss it while a task is still running; the
        // task's callbacks then cancel it again.
        bcdialog = ProgressDialog(this)
        bcdialog.setCancelable(true)
        bcdialog.setMessage(getString(R.string.loading))
        bcdialog.setTitle(R.string.please_wait)

    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.main, menu)
        return true
    }
    /**
     * Each handled item returns true. Help, the pricing popup and ad removal first check
     * isNetworkAvailable and show a toast instead when it reports no network.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.action_settings -> {
                startActivity(Intent(this, SettingsActivity::class.java))
                true
            }
            R.id.backup -> {
                showBackupRestoreDialog(true)
                true
            }
            R.id.help -> {
                if (isNetworkAvailable(this)) {
                    startActivity(Intent(this, HelpActivity::class.java))
                }
                else{
                    toast(this, getString(R.string.network_is_not_available))
                }
                true
            }
            R.id.new_features -> {
                if (isNetworkAvailable(this)) {
                    showPurchasePopup()
                }
                else{
                    toast(this, noNetWrkMessage)
                }
                true
            }
            R.id.rate_us -> {
                showRater(this)
                true
            }
            R.id.remove_add -> {
                if (isNetworkAvailable(this)) {
                    // An already-owned ad removal only shows a toast. Otherwise bp.purchase starts
                    // the purchase flow, and a successful purchase comes back through
                    // onProductPurchased.
                    if(bp.isPurchased(PRODUCT_ID))
                        toast(this, getString(R.string.alredy_purchased))
                    else
                        bp.purchase(this, PRODUCT_ID)
                }
                else{
                    toast(this, noNetWrkMessage)
                }
                true
            }
            R.id.restore -> {
                showBackupRestoreDialog(false)
                true
            }

            R.id.share_app -> {
                shareApplication(this)
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    /**
     * Continues a Drive backup or restore after sign-in. It finds the folder titled myFolder,
     * creates it only when backing up, and hands the folder to createOrOpenFile with the same
     * request code.
     */
    private fun createOrOpenFolder(request: Int, signedIn: Boolean) {
        if (!signedIn) {
            toast(this, getString(R.string.signin_failed))
            bcdialog.cancel()
            return
        }

        // The `!!` assumes a last signed-in account exists, which holds on this path because it is
        // only reached after the sign-in activity returned RESULT_OK.
        mDriveClient = Drive.getDriveClient(this, GoogleSignIn.getLastSignedInAccount(this)!!)
        mDriveResourceClient = Drive.getDriveResourceClient(this, GoogleSignIn.getLastSignedInAccount(this)!!)

        // The query matches any folder with the title myFolder. If more than one exists, only the
        // first in the buffer is used.
        val query = Query.Builder()
                .addFilter(Filters.eq(SearchableField.MIME_TYPE, "application/vnd.google-apps.folder"))
                .addFilter(Filters.eq(SearchableField.TITLE, myFolder))
                .build()

        driveResourceClient
                .query(query)
                .addOnSuccessListener(this, OnSuccessListener<MetadataBuffer> { buffer ->
                    if (buffer.count < 1) {
                        if (request == R_RestoreFromDrive) {
                            toast(this, getString(R.string.oops_backup_file_not_found))
                            bcdialog.cancel()
                        } else
                            createFolder(request)
                    } else {
                        val folder = buffer.first()
                        createOrOpenFile(folder.driveId.asDriveFolder(), request)
                    }
                })
                .addOnFailureListener(this, OnFailureListener { e ->
                    toast(this,"failed")
                    bcdialog.cancel()
                })
    }

    /**
     * Leaving the screen also closes any progress dialog that is still showing.
     */
    override fun onBackPressed() {
        super.onBackPressed()
        bcdialog.cancel()
    }




    //********************************************************************************************** CUSTOM BACKUP and Restoration POPUP-----

    private fun showBackupRestoreDialog(isBackup: Boolean) {
        // Builds one dialog for both backup and restore. isBackup sets the texts and decides what
        // a tap on the device option or the Drive option does.
        val builder = AlertDialog.Builder(this)
        val view = layoutInflater.inflate(R.layout.popup_backup, null)

        val tv_close = view.findViewById<TextView>(R.id.tv_close)
        val ll_drive_storage = view.findViewById<LinearLayout>(R.id.tv_google_drive)
        val tv_title_device_storage = view.findViewById<TextView>(R.id.tv_title_device_storage)
        val tv_title_drive_storage = view.findViewById<TextView>(R.id.tv_title_drive_storage)
        val tv_device_storage = view.findViewById<TextView>(R.id.tv_device_storage)
        val tv_drive_storage = view.findViewById<TextView>(R.id.tv_drive_storage)
        val tv_by_button = view.findViewById<TextView>(R.id.tv_by_button)
        // This local holds ownership of the Drive product, not ad removal. It is read once when
        // the dialog is built, and the Drive click handler uses that value.
        val PURCHASED = bp.isPurchased(P_ID_GOOGLE_DRIVE)
        if(PURCHASED)
            tv_by_button.visibility = View.GONE

        tv_by_button.setText(getString(R.string.buy))
        if (!isBackup) {
            tv_title_drive_storage.setText(getString(R.string.restore_from))
        }
        if (!isBackup) {
            tv_device_storage.setText(getString(R.string.will_be_restored_frm_device))
        }
        if (!isBackup) {
            tv_drive_storage.setText(getString(R.string.will_be_restored_frm_drive))
        }
        val ll_device_storage = view.findViewById<LinearLayout>(R.id.ll_device_storage)
        builder.setView(view)
        val dialog = builder.create()
        tv_close.onClick { dialog.cancel() }
        ll_device_storage.onClick {
            if (isBackup) {
                // myRequestPermission returns true only when access is already granted. Otherwise
                // it shows its prompt and returns false, and the backup or restore then runs later
                // from onRequestPermissionsResult or onActivityResult.
                if (myRequestPermission(WRITE_EXTERNAL_STORAGE,
                                getString(R.string.allow_permission_to_to_write_on_external), RequstCode.writeExternal))
                    dbBackup()
            } else {
                if (myRequestPermission(READ_EXTERNAL_STORAGE,
                                getString(R.string.allow_permissin_to_read_external_storage), RequstCode.readExternal))
                    restore()
                onResume()
            }
        }
        // Both Drive actions begin with Google sign-in. The dialog closes right away, and the rest
        // of the flow continues in onActivityResult.
        ll_drive_storage.onClick {
            if (PURCHASED) {
                if (isBackup) {
                    savefileToDrive()
                } else {
                    restoreFileFromDrive()
                }
                dialog.cancel()
            } else {
                toast(this, getString(R.string.please_buy_this_product))
            }
        }
        tv_by_button.onClick {
            bp.purchase(this, P_ID_GOOGLE_DRIVE)
            dialog.cancel()
        }
        dialog.setOnCancelListener { }
        dialog.show()
        // Cancels any progress dialog that a previous flow left showing.
        bcdialog.cancel()
        // After show the window is non-null. A transparent background lets the inflated layout
        // supply the dialog's own look.
        dialog.window!!.setBackgroundDrawableResource(android.R.color.transparent)
    }


    //********************************************************************************************** PRicing POPUP-----

    private fun showPurchasePopup() {
        // Builds the pricing popup. Its views and builder go to PurchasePopupTask, which doAsync
        // runs in the background.
        val builder = AlertDialog.Builder(this)
        val view = layoutInflater.inflate(R.layout.popup_price_list, null)
        val editText = view.findViewById<EditText>(R.id.et_notes)
        val tv_cancel = view.findViewById<TextView>(R.id.tv_cancel)
        val tv_apply = view.findViewById<TextView>(R.id.tv_apply)
        val tv_image_upload = view.findViewById<TextView>(R.id.buy_image_upload)
        val tv_sub_task_enabled = view.findViewById<TextView>(R.id.buy_to_do_list)
        val tv_drive_backup = view.findViewById<TextView>(R.id.buy_drive_backup)

        val tv_image_producat = view.findViewById<TextView>(R.id.tv_image_producat)
        val tv_list_producat = view.findViewById<TextView>(R.id.tv_list_producat)
        val tv_drive_producat = view.findViewById<TextView>(R.id.tv_drive_producat)
        // The progress dialog is shown here, before the product listings load.
        bcdialog.show()
        // Load the product listings off the main thread, then show the price list
        doAsync(PurchasePopupTask(this, tv_image_producat, tv_list_producat, tv_drive_producat, tv_image_upload,
                tv_sub_task_enabled, tv_drive_backup, builder, view, tv_cancel, tv_apply, editText))

    }

    //********************************************************************************************** Purchasing Item-----
    fun Buy(P_ID: String) {
        // Works like the remove_add menu item, but for any product id: an owned product only gets
        // a toast, otherwise purchase starts.
        if(bp.isPurchased(P_ID))
            toast(R.string.alredy_purchased)
        else
            bp.purchase(this, P_ID)
    }

    override fun onDestroy() {
        if (bp != null) {
            bp.release()
        }
        super.onDestroy()
    }

    /**
     * Runs the pending action again only when the permission is now granted. A denial leads to no
     * action and no message.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if(requestCode == RequstCode.writeExternal && checkPremissionI(WRITE_EXTERNAL_STORAGE)){
                dbBackup()
        } else if(requestCode == RequstCode.readExternal && checkPremissionI(READ_EXTERNAL_STORAGE)){
            restore()
        }
        else if(requestCode == RequstCode.contact && checkPremissionI(READ_CONTACTS)){
            startContactActivity()
        }

    }

    fun startContactActivity() {
        // The picked contact comes back to onActivityResult under PICK_CONTACT.
        startActivityForResult(Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI), PICK_CONTACT)
    }

    //********************************************************************************************** BACKUP AND RESTORE -----

    // Backup
    private fun dbBackup(){

        // The exporter writes the DB_NAME file into getStoragePath(). Its listener closes the
        // progress dialog and reports the outcome.
        val sqLiteImporterExporter = SQLiteImporterExporter(applicationContext, DbInfo.DB_NAME)
        sqLiteImporterExporter.exportListener = object : SQLiteImporterExporter.ExportListener {
            override fun onSuccess(message: String?) {
                bcdialog.cancel()
                toast(this@MyBaseActivity, getString(R.string.backup_successful))
            }

            override fun onFailure(exception: Exception?) {
                toast(this@MyBaseActivity, getString(R.string.file) + exception!!.message)
                bcdialog.cancel()
            }
        }
        // Only one device backup exists at a time, at a fixed path. An existing one is replaced
        // only after the user says yes, and no leaves it untouched.
        if(File(getStoragePath() + "/" +DbInfo.DB_NAME).exists()){
            alert(getString(R.string.do_you_want_to_replace), getString(R.string.backup_already_exists)) {
                yesButton { takeBackup(sqLiteImporterExporter) }
                noButton { }
            }.show()
        }
        else{
            takeBackup(sqLiteImporterExporter)
        }
    }

    /**
     * Makes sure the backup folder exists, then exports. mkdir creates only the last directory,
     * and its parent is the external storage root. An exception thrown directly by this code
     * becomes a toast, while the export's own outcome arrives through exportListener.
     */
    fun takeBackup(sqLiteImporterExporter: SQLiteImporterExporter) {
        try {
            val backupPath = getStoragePath()
            // Create the backup folder if not exists
            val backupFolder = File(backupPath)
            if (!backupFolder.exists())
                backupFolder.mkdir()

            sqLiteImporterExporter.exportDataBase(backupPath)
        } catch (e: Exception) {
            toast(this, e.message.toString())
        }

    }

    /**
     * Restores from the DB_NAME file in getStoragePath(). The import runs only after the user
     * confirms, and only when that file exists.
     */
    private fun restore() {

        val sqLiteImporterExporter = SQLiteImporterExporter(applicationContext, DbInfo.DB_NAME)
        sqLiteImporterExporter.importListener = object : SQLiteImporterExporter.ImportListener {
            override fun onSuccess(message: String?) {
                // After a successful import, the alarm helpers run in this order, with
                // cancelAllCurrentAlarm before reTriggerAlarms.
                cancelAllCurrentAlarm(this@MyBaseActivity)
                reTriggerAlarms(this@MyBaseActivity)
                toast(this@MyBaseActivity, getString(R.string.restore_success))
                bcdialog.cancel()
                onResume()
            }

            override fun onFailure(exception: Exception?) {
                val msg = exception!!.message
                if (msg!! == "Invalid long: \"0.0\"")
                    toast(this@MyBaseActivity, getString(R.string.restore_success))
                else
                    toast(this@MyBaseActivity,getString(R.string.failed) + exception.message)
                bcdialog.cancel()
            }
        }

        if(File(getStoragePath()+ "/" + DbInfo.DB_NAME ).exists()) {
            //Do you want to restore from backup?
           alert(getString(R.string.do_you_want_to_restore), getString(R.string.confirm)) {
               yesButton { sqLiteImporterExporter.importDataBase(getStoragePath()) }
               noButton { }
           }.show()
        }
        else{
            toast(this, getString(R.string.no_backup_file))
        }

    }

    override fun onResume() {
        super.onResume()
    }

    /**
     * Builds the backup folder path from the external storage root and the app name, with a
     * trailing slash. For example, root /sdcard and app name X give "/sdcard/X/". Callers that add
     * "/" produce a double slash, which java.io.File normalizes.
     */
    fun getStoragePath(): String{
        val sd = Environment.getExternalStorageDirectory()
        return sd.getAbsolutePath() + "/" + getString(R.string.app_name) + "/"
    }

    /**
     * Below API 23, permissions are granted at install, so the answer is always true there.
     */
    fun checkPremissionI(permission: String): Boolean {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
            return true
        else {
            return checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED
        }
    }

    /**
     * Returns true only when the caller may go ahead now. On false, the caller's action runs later
     * from onRequestPermissionsResult for the system prompt, or from onActivityResult for the
     * settings screen.
     */
    fun myRequestPermission(permission: String, message: String, requestCode: Int): Boolean {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
            return true
        if (checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED)
            return true
        val asked = PreferenceManager.getDefaultSharedPreferences(this)
        // The rationale check is also false for a permission never asked before, which still gets
        // the system prompt; asking is remembered under the permission's name.
        if (shouldShowRequestPermissionRationale(permission) || !asked.getBoolean(permission, false)) {
            alert(message, getString(R.string.info)) {
                okButton {
                    asked.edit().putBoolean(permission, true).apply()
                    requestPermissions(arrayOf(permission), requestCode)
                }
            }
                    .show()
        } else // Asked before and refused with don't ask again: only the app settings can grant it.
        {
            alert(message + " " + getString(R.string.it_from_app_setting), getString(R.string.info)) {
                okButton {
                    val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", packageName, null))
                    // The permission's own request code is reused here, so onActivityResult can
                    // check the grant again and run the action when the user comes back from
                    // settings.
                    startActivityForResult(intent, requestCode)
                }
            }
                    .show()
        }
        return false
    }



    /**
     * Replaces every task row with the rows of a JSON backup in the form written by
     * getStringFomDb: an object whose "data" array holds one object per row, mapping column names
     * to strings.
     */
    private fun crateDbFromJson(string: String) {

        Log.d(TAG, "string " + string)

        val db = DbHelper(this@MyBaseActivity)
        val myDb =db.writableDatabase

        try {
            val result = JSONObject(string)
            val data = result.getJSONArray("data")
            // The whole backup is read before any old row goes, so one that fails to read leaves
            // the table as it was.
            val rows = ArrayList<ContentValues>()

            for(i in 0..(data.length()-1)){
                val obj = data.getJSONObject(i)
                val iterator: Iterator<String> = obj.keys()
                val cv =ContentValues()
                while (iterator.hasNext()) {
                    val key: String = iterator.next()
                    val value: Any? = obj[key]
                    // Every value in a row object must be a JSON string, because the cast throws
                    // ClassCastException otherwise and the restore stops with its message;
                    // getStringFomDb writes every column as a string, including "" for null.
                    cv.put(key, value as String)
                }

                // An upcoming task whose time has already passed is restored as pending. For
                // example, a time of 1000 ms, compared with a current time of 5000 ms, switches
                // the status. A time that is not integer text, such as "", makes toLong throw and
                // stops the restore in the catch.
                if(cv.get(DbInfo.COLUMN_STATUS) == Status.upcoming){
                    val timeInMillis = cv.get(DbInfo.COLUMN_TIME).toString().toLong()
                    val calendar = Calendar.getInstance()
                    if(timeInMillis < calendar.timeInMillis)
                        cv.put(DbInfo.COLUMN_STATUS, Status.pending)
                }

                rows.add(cv)
            }
            // The order matters. stopCurrentAlarmsAndSnooze reads the ids of the current rows, so
            // it must run before deleteAll removes them, and the new rows are inserted only after
            // that.
            stopCurrentAlarmsAndSnooze()
            db.deleteAll()
            for (cv in rows) db.insertRecord(myDb, cv)
            // The widget and the alarms are refreshed only after the new rows are in the table.
            storeNextTaskTowidget(this)
            reTriggerAlarms(this)
            toast(R.string.restore_success)
            bcdialog.cancel()
            onResume()
        } catch (e: Exception) {
            e.printStackTrace()
            Log.d(TAG, e.message)
            toast(this, e.message.toString())
            bcdialog.cancel()
        }

        myDb.close()
    }


    /**
     * Calls cancelAlarm with the id of each row currently in the table. On an empty table,
     * isAfterLast is already true, so the loop does not run.
     */
    private fun stopCurrentAlarmsAndSnooze() {
        val db = DbHelper(this@MyBaseActivity)
        val cursor = db.getAll()
        cursor.moveToFirst()
        while (!cursor.isAfterLast){
            val _id = cursor.getString(cursor.getColumnIndex(DbInfo.COLUMN_ID ))
            cancelAlarm(this, _id)
            cursor.moveToNext()
        }
        cursor.close()
    }


    /**
     * Serializes every row into the JSON that crateDbFromJson reads, under "message" and "data".
     * Each value is stored as a string and a null column as "", so a row with id 3 and a null
     * column c becomes {"_id":"3","c":""}, assuming the id column is named _id.
     */
    @Throws(JSONException::class)
    fun getStringFomDb(): String {
        val resultSet = JSONArray()
        val mDb = DbHelper(this@MyBaseActivity)
        val allRecords = mDb.getAll()
        allRecords.moveToFirst()
        while (!allRecords.isAfterLast) {
            val totalColumn = allRecords.columnCount
            val rowObject = JSONObject()
            for (i in 0 until  totalColumn) {
                if (allRecords.getColumnName(i) != null) {
                    try {
                        if (allRecords.getString(i) != null) {
                            Log.d("TAG_NAME", allRecords.getString(i) )
                            rowObject.put(allRecords.getColumnName(i), allRecords.getString(i))
                        } else {
                            rowObject.put(allRecords.getColumnName(i), "")
                        }
                    } catch (e: Exception) {
                        // A column that fails to read is logged and left out of that row's object.
                        Log.d("TAG_NAME", e.message )
                    }

                }
            }
            resultSet.put(rowObject)
            allRecords.moveToNext()
        }
        allRecords.close()
        val mainObj = JSONObject()
        mainObj.put("message", warningMessage)
        mainObj.put("data", resultSet)

        return mainObj.toString()
    }

    /**
     * Lists only direct children of the backup folder that are plain text and whose title contains
     * backupTitleSuffix.
     */
    fun chooseFile(driveFolder: DriveFolder) {

          bcdialog.show()
        val query = Query.Builder()
                .addFilter(Filters.eq(SearchableField.MIME_TYPE, "text/plain"))
                .addFilter(Filters.contains(SearchableField.TITLE, backupTitleSuffix))
                .build()

        driveResourceClient.queryChildren(driveFolder, query)
                .addOnSuccessListener(this, OnSuccessListener<MetadataBuffer> { buffer ->

                    showDriveFileDialog(buffer)

                })
                .addOnFailureListener(this, OnFailureListener {
                    toast(this, "Filed")
                    bcdialog.cancel()
                })
    }

    fun showDriveFileDialog(metadataBuffer: MetadataBuffer) {

        // driveBackups and the items list are both built in buffer order, so a list position
        // indexes both of them.
        this.driveBackups =  metadataBuffer.toCollection(ArrayList())
        val backUps = ArrayList<String>()
        for (x in 0..(metadataBuffer.count-1)){
            val file = metadataBuffer.get(x)
            // Each backup is labelled with its creation time in epoch milliseconds, as text.
            backUps.add(file.createdDate.time.toString())
        }

        val items = backUps.toTypedArray()

        val mBuilder = android.support.v7.app.AlertDialog.Builder(this@MyBaseActivity)
        mBuilder.setTitle(getString(R.string.select_the_backup))
        val view = layoutInflater.inflate(R.layout.drive_file_popup, null)

        val listview = view.findViewById<ListView>(R.id.lv_drive_file)
        tv_message = view.findViewById<TextView>(R.id.tv_message)
        // A tap restores that backup through openFile and then crateDbFromJson. The file dialog
        // stays open afterwards.
        listview.onItemClickListener =
                AdapterView.OnItemClickListener{ parent, view, position, id ->
                    openFile(this.driveBackups.get(position).driveId.asDriveFile())
                }

        // An empty folder shows tv_message instead of rows.
        if (items.size < 1)
            tv_message.visibility = View.VISIBLE
        val adapter = DriveFileAdapter(this, items.toList())
        listview.adapter = adapter
        mBuilder.setView(view)

        // Only the close button dismisses the dialog; a tap outside it or the back key does not.
        mBuilder.setCancelable(false)
                .setNegativeButton(getString(R.string.close), null)

        bcdialog.cancel()
        val dialog = mBuilder.create()
        dialog.show()
    }

    override fun dleteButtonClicked(ctx: Context?, position: String) {
        // position is a decimal row index into driveBackups and must follow the same order as
        // the items given to DriveFileAdapter.
        val metadata = driveBackups.get(position.toInt())
        // The index must point into driveBackups. An index outside it makes get throw.
        deleteFileFromDrive(metadata)
    }

    /**
     * Deletes the Drive file. On success it drops the entry from driveBackups and shows tv_message
     * once no backups are left.
     */
    private fun deleteFileFromDrive(metaFile: Metadata) {

        val file = metaFile.driveId.asDriveFile()
        val deleteTask = driveResourceClient.delete(file)

        deleteTask
                .addOnSuccessListener(this) {
                    toast(R.string.deleted)
                    driveBackups.remove(metaFile)
                    if (driveBackups.size < 1)
                        tv_message.visibility = View.VISIBLE

                }
                .addOnFailureListener(this) { e ->
                  toast(this, getString(R.string.unable_to_delete))
                    bcdialog.cancel()
                }
    }

    /**
     * Downloads the file read-only and passes its text to crateDbFromJson. Progress is only
     * logged: for example, 512 of 2048 bytes logs 25 percent.
     */
    private  fun openFile(file: DriveFile){

        bcdialog.show()
        val openFileCallback = object : OpenFileCallback() {
            override fun onProgress(bytesDownloaded: Long, bytesExpected: Long) {
                val progress = (bytesDownloaded * 100 / bytesExpected).toInt()
                Log.d(TAG, String.format("Loading progress: %d percent", progress))
            }

            override fun onContents(driveContents: DriveContents) {

                try {
                    BufferedReader(InputStreamReader(driveContents.inputStream)).use { reader ->
                        val builder = StringBuilder()
                        // forEachLine drops line breaks. The backup is a single line, since
                        // JSONObject.toString adds none, so no text is lost.
                        reader.forEachLine { builder.append(it) }

                        // crateDbFromJson closes the progress dialog itself on success or failure.
                        // An IOException is only printed, and the dialog is left as it is.
                        crateDbFromJson(builder.toString())
                    }
                } catch (e: IOException) {
                    e.printStackTrace()
                }
            }

            override fun onError(e: Exception) {
                bcdialog.cancel()
                toast(this@MyBaseActivity,getString(R.string.something_went_wrong))
            }
        }

        driveResourceClient.openFile(file, DriveFile.MODE_READ_ONLY, openFileCallback)

    }

    /**
     * Creates a starred folder titled myFolder under the Drive root, then continues with the same
     * request code as if the folder had been found.
     */
    private fun createFolder(request: Int) {
        driveResourceClient.rootFolder
                .continueWithTask { task ->
                    val parentFolder = task.result
                    val changeSet = MetadataChangeSet.Builder()
                            .setTitle(myFolder)
                            .setMimeType("application/vnd.google-apps.folder")
                            .setStarred(true)
                            .build()
                    driveResourceClient.createFolder(parentFolder, changeSet)
                }
                .addOnSuccessListener(this, OnSuccessListener<DriveFolder> { result ->
                    createOrOpenFile(result, request)
                })
                .addOnFailureListener(this, OnFailureListener { e ->
                    Log.e(TAG, "Unable to create file " + e.message)
                    toast(this, getString(R.string.not_able_to_create_folder))
                    bcdialog.cancel()
                })
    }

    private fun createOrOpenFile(driveFolder: DriveFolder, request: Int) {
        if (request == R_RestoreFromDrive)
            chooseFile(driveFolder)
        else
            createFileProgramatically(driveFolder)
    }
    /**
     * Writes getStringFomDb's JSON into new Drive contents and saves them as a starred plain-text
     * file in driveFolder. The title is the current time in milliseconds plus the suffix, for
     * example "12345.txt".
     */
    fun  createFileProgramatically(driveFolder: DriveFolder){

          bcdialog.show()
        val rootFolderTask = driveResourceClient.rootFolder
        val createContentsTask = driveResourceClient.createContents()
        val update = Tasks.whenAll(rootFolderTask, createContentsTask)
                .continueWithTask {

                    val parent = rootFolderTask.result
                    val contents = createContentsTask.result
                    val outputStream = contents!!.outputStream
                    // use closes the writer, and with it the content stream, so all text is
                    // written before createFile runs. A JSONException from getStringFomDb fails
                    // the task and reaches the failure listener.
                    OutputStreamWriter(outputStream).use { writer -> writer.write(getStringFomDb()) }

                    val calendar = Calendar.getInstance()
                    val changeSet = MetadataChangeSet.Builder()
                            .setTitle(calendar.timeInMillis.toString() + backupTitleSuffix)
                            .setMimeType("text/plain")
                            .setStarred(true)
                            .build()

                    driveResourceClient.createFile(driveFolder, changeSet, contents)
                }
                .addOnSuccessListener(this, OnSuccessListener<DriveFile> { driveFile ->
                    longToast(R.string.backup_successful)
                    bcdialog.cancel()
                })
                .addOnFailureListener(this, OnFailureListener { e ->
                    Log.e(TAG, "Unable to create file", e)
                    toast(this, getString(R.string.error))
                    bcdialog.cancel()

                })
    }


    fun savefileToDrive() {
        signIn(R_BackupToDrive)
    }

    fun restoreFileFromDrive(){
        signIn(R_RestoreFromDrive)
    }

    /**
     * Shows the progress dialog and builds a fresh sign-in client on each call. The result comes
     * back to onActivityResult under requestCode.
     */
    private fun signIn(requestCode: Int) {
        bcdialog.show()
        mGoogleSignInClient = buildGoogleSignInClient()
        startActivityForResult(mGoogleSignInClient.signInIntent, requestCode)
    }

    private fun buildGoogleSignInClient(): GoogleSignInClient {
        // Only Drive.SCOPE_FILE is requested, which gives access to files this app created or
        // opened, such as the backup folder and its files.
        val signInOptions = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestScopes(Drive.SCOPE_FILE)
                .build()
        return GoogleSignIn.getClient(this, signInOptions)
    }
}
