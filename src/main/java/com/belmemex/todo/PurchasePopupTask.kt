/*
 * Meant to run as a background doAsync block. It queries activity.bp for the three product ids,
 * fills the price labels and marks owned items. It then passes itself to PurchasePopupAction
 * through onComplete, which Anko runs on the main thread.
 */
package com.belmemex.todo

import android.app.AlertDialog
import android.view.View
import android.widget.EditText
import android.widget.TextView

import org.jetbrains.anko.AnkoAsyncContext
import org.jetbrains.anko.onComplete

/**
 * Loads the store prices and owned state for the three purchases into the popup's labels, then
 * hands off to PurchasePopupAction. It is built to run as an Anko async block.
 */
class PurchasePopupTask(
    val activity: MyBaseActivity,
    private val tvImageProducat: TextView,
    private val tvListProducat: TextView,
    private val tvDriveProducat: TextView,
    val buyImageUpload: TextView,
    val buyToDoList: TextView,
    val buyDriveBackup: TextView,
    val builder: AlertDialog.Builder,
    val view: View,
    val tvCancel: TextView,
    val tvApply: TextView,
    val etNotes: EditText
) : (AnkoAsyncContext<MyBaseActivity>) -> Unit {
    override fun invoke(asyncContext: AnkoAsyncContext<MyBaseActivity>) {
        // Listing details may be null. The safe calls then make the template print "null" for both
        // currency and price.
        val imageDetails = activity.bp.getPurchaseListingDetails(P_ID_IMAGE)
        val listDetails = activity.bp.getPurchaseListingDetails(P_ID_SUBTASK)
        val googleDiveLDetails = activity.bp.getPurchaseListingDetails(P_ID_GOOGLE_DRIVE)
        tvImageProducat.text =
            "${activity.getString(R.string.enable_image_upload)} \n:${imageDetails?.currency} ${imageDetails?.priceText}"
        tvListProducat.text =
            "${activity.getString(R.string.enable_to_do_list)}\n:${listDetails?.currency} ${listDetails?.priceText}"
        tvDriveProducat.text =
            "${activity.getString(R.string.enable_google_drive_backup)}\n:${googleDiveLDetails?.currency} ${googleDiveLDetails?.priceText}"

        // Only owned products are relabelled as purchased; the others keep their existing text.
        if (activity.bp.isPurchased(P_ID_IMAGE)) {
            buyImageUpload.text = activity.getString(R.string.purchased)
        }
        if (activity.bp.isPurchased(P_ID_SUBTASK)) {
            buyToDoList.text = activity.getString(R.string.purchased)

        }
        if (activity.bp.isPurchased(P_ID_GOOGLE_DRIVE)) {
            buyDriveBackup.text = activity.getString(R.string.purchased)

        }

        // This task is passed on so the action can reach the dialog builder, view and buttons it
        // holds.
        asyncContext.onComplete(PurchasePopupAction(this))
    }
}
