// Stand-in for Anko's alert dialog DSL (alert, AlertDialogBuilder, yesButton/noButton/okButton):
// only the members this app calls. The dialog is a real android.app.AlertDialog.
package org.jetbrains.anko

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface

class AlertDialogBuilder internal constructor(context: Context) {
    private val platformBuilder = AlertDialog.Builder(context)

    fun positiveButton(buttonText: String, onClicked: (dialog: DialogInterface) -> Unit = {}) {
        platformBuilder.setPositiveButton(buttonText) { dialog, _ -> onClicked(dialog) }
    }

    fun positiveButton(buttonTextRes: Int, onClicked: (dialog: DialogInterface) -> Unit = {}) {
        platformBuilder.setPositiveButton(buttonTextRes) { dialog, _ -> onClicked(dialog) }
    }

    fun negativeButton(buttonText: String, onClicked: (dialog: DialogInterface) -> Unit = {}) {
        platformBuilder.setNegativeButton(buttonText) { dialog, _ -> onClicked(dialog) }
    }

    fun negativeButton(buttonTextRes: Int, onClicked: (dialog: DialogInterface) -> Unit = {}) {
        platformBuilder.setNegativeButton(buttonTextRes) { dialog, _ -> onClicked(dialog) }
    }

    /** A negative button labelled with the system's "Cancel". */
    fun cancelButton(onClicked: (dialog: DialogInterface) -> Unit = {}) =
        negativeButton(android.R.string.cancel, onClicked)

    fun show(): AlertDialog = platformBuilder.show()

    internal fun setTexts(message: CharSequence, title: CharSequence?) {
        platformBuilder.setMessage(message)
        if (title != null) platformBuilder.setTitle(title)
    }
}

fun Context.alert(
    message: CharSequence,
    title: CharSequence? = null,
    init: (AlertDialogBuilder.() -> Unit)? = null
): AlertDialogBuilder {
    val builder = AlertDialogBuilder(this)
    builder.setTexts(message, title)
    init?.invoke(builder)
    return builder
}

@Suppress("DEPRECATION")
fun AlertDialogBuilder.yesButton(handler: (dialog: DialogInterface) -> Unit = {}) =
    positiveButton(android.R.string.yes, handler)

@Suppress("DEPRECATION")
fun AlertDialogBuilder.noButton(handler: (dialog: DialogInterface) -> Unit = {}) =
    negativeButton(android.R.string.no, handler)

fun AlertDialogBuilder.okButton(handler: (dialog: DialogInterface) -> Unit = {}) =
    positiveButton(android.R.string.ok, handler)
