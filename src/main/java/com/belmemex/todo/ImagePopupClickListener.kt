/*
 * Handles a tap on an offered image. If P_ID_IMAGE is already purchased, it stores the URI on the
 * activity, refreshes the image UI and cancels the popup. Otherwise it builds a buy prompt whose
 * text depends on network availability. The buy button starts the purchase, or shows a toast when
 * offline.
 */
package com.belmemex.todo

import android.app.AlertDialog
import android.net.Uri
import android.view.View

import kotlin.jvm.internal.Ref

import org.jetbrains.anko.alert

class ImagePopupClickListener(
    private val activity: InputActivity,
    private val uri: Uri,
    private val dialog: Ref.ObjectRef<AlertDialog>
) : View.OnClickListener {
    override fun onClick(v: View?) {
        if (activity.bp!!.isPurchased(P_ID_IMAGE)) {
            activity.imageUri = uri
            activity.updateImageUi(activity.imageUri)
            dialog.element.cancel()
        } else {
            // bcdialog stays shown while the listing details are looked up and the alert is built,
            // and is cancelled right after the alert appears.
            activity.bcdialog!!.show()
            val details = activity.bp!!.getPurchaseListingDetails(P_ID_IMAGE)
            val msg = if (isNetworkAvailable(activity)) {
                activity.getString(R.string.add_this_future) + " " + "\n" +
                        details?.currency + " " + details?.priceText + "" +
                        " " + "( ${activity.getString(R.string.ontime_payment)})"
            } else
                activity.getString(R.string.try_add_this)
            activity.alert(msg,activity.getString(R.string.pro_future)) {
                positiveButton(activity.getString(R.string.buy_now)){
                    // The network is checked again on tap, since it may change while the alert is
                    // open.
                    if(isNetworkAvailable(activity)){
                        activity.bp!!.purchase(activity, P_ID_IMAGE)
                    }else{
                        activity.toast(activity, noNetWrkMessage)
                    }
                }
                cancelButton { }
            }.show()
            activity.bcdialog!!.cancel()
        }
    }
}
