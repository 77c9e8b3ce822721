/*
 * Handles a click for the subtask dialog. With P_ID_SUBTASK purchased, it walks every child row of
 * the layout and builds a Subtask from its text and radio-button state. It then stores the list on
 * the activity, recolours the subtask UI, saves the list as JSON in strSubList and cancels the
 * dialog. Without the purchase, it shows a buy prompt whose wording depends on the network, and
 * the buy button starts the purchase.
 */
package com.belmemex.todo

import android.widget.LinearLayout
import android.widget.RadioButton
import android.view.View

import com.google.gson.Gson
import com.gregacucnik.EditTextView

import org.jetbrains.anko.alert
import org.jetbrains.anko.childrenSequence

class SubtaskDialogListener(
    private val activity: InputActivity, private val layout: LinearLayout
) : View.OnClickListener {
    override fun onClick(v: View?) {
        if (activity.bp!!.isPurchased(P_ID_SUBTASK)) {
            val list = ArrayList<Subtask>()
            for (line in layout.childrenSequence()) {
                val edittext = line.findViewById<EditTextView>(R.id.ettExample)
                // Rows with empty text are skipped, so three rows with one blank give a two-item
                // list.
                if (edittext.text.toString().length < 1) {
                    continue
                }
                val radioButton = line.findViewById<RadioButton>(R.id.radioButton)
                val listItem = Subtask()
                listItem.setSubtask(edittext.text.toString())
                listItem.setDone(radioButton.isChecked)
                list.add(listItem)
            }
            activity.listItem = list
            activity.updateSubtaskUiColor()
            // strSubList is only replaced when at least one subtask exists, so an all-blank layout
            // empties listItem but leaves the earlier JSON.
            if (list.size > 0) {
                val gson = Gson()
                val json = gson.toJson(list)
                activity.strSubList = json
            }
            activity.dialog?.cancel()
        } else {
            activity.bcdialog!!.show()
            val details = activity.bp!!.getPurchaseListingDetails(P_ID_SUBTASK)
            // Online, the prompt adds the listing's currency and price, and offline a retry hint
            // is shown instead.
            val msg = if (isNetworkAvailable(activity)) {
                (activity.getString(R.string.add_this_future) + "\n"
                        + details?.currency + " " + details?.priceText
                        + activity.getString(R.string.ontime_payment))
            } else
                activity.getString(R.string.try_add_this)
            activity.alert(msg,activity.getString(R.string.pro_future)) {
                positiveButton(activity.getString(R.string.buy_now)){
                    // Connectivity is checked again when the button is tapped, not just when the
                    // prompt was built.
                    if(isNetworkAvailable(activity)){
                        activity.bp!!.purchase(activity, P_ID_SUBTASK)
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
