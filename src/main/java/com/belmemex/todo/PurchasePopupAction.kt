/*
 * Shows the purchase popup from a PurchasePopupTask's builder and view, after first cancelling the
 * activity's bcdialog. Each of the three buy buttons starts a purchase for its own product id and
 * then closes the popup, and Cancel and Apply close it too.
 */
package com.belmemex.todo

import android.app.AlertDialog
import kotlin.jvm.internal.Ref
import org.jetbrains.anko.onClick

internal class PurchasePopupAction(private val popup: PurchasePopupTask) : Function1<MyBaseActivity?, Unit> {
    override fun invoke(activity: MyBaseActivity?) {
        popup.activity.bcdialog.cancel()

        popup.builder.setView(popup.view)
        // The Ref holder lets every click handler below share the same dialog instance.
        val dialog = Ref.ObjectRef<AlertDialog>()
        dialog.element = popup.builder.create()

        popup.buyImageUpload.onClick {
            popup.activity.Buy(P_ID_IMAGE)
            dialog.element.cancel()

        }
        popup.buyToDoList.onClick {
            popup.activity.Buy(P_ID_SUBTASK)
            dialog.element.cancel()

        }
        popup.buyDriveBackup.onClick {
            popup.activity.Buy(P_ID_GOOGLE_DRIVE)
            dialog.element.cancel()

        }

        popup.tvCancel.setOnClickListener {
            dialog.element.cancel()
        }

        popup.tvApply.setOnClickListener {
            // The entered note is read but not used
            popup.etNotes.getText().toString()
            dialog.element.cancel()
        }

        dialog.element.setOnCancelListener(NoOpCancelListener)

        dialog.element.show()
        // The window background is set to transparent after show, so only the popup's own view
        // draws a visible background.
        dialog.element.getWindow()!!.setBackgroundDrawableResource(android.R.color.transparent)
    }

}
