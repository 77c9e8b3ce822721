// Stand-in for Anko's common helpers (toasts, ctx, system services, intents, view listeners):
// only the members this app calls.
package org.jetbrains.anko

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.Toast

fun Context.toast(message: CharSequence): Toast =
    Toast.makeText(this, message, Toast.LENGTH_SHORT).apply { show() }

fun Context.toast(messageRes: Int): Toast =
    Toast.makeText(this, messageRes, Toast.LENGTH_SHORT).apply { show() }

fun Context.longToast(messageRes: Int): Toast =
    Toast.makeText(this, messageRes, Toast.LENGTH_LONG).apply { show() }

/** The receiver itself, as a Context (used on activities). */
val Context.ctx: Context
    get() = this

val Context.layoutInflater: LayoutInflater
    get() = getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

val Context.audioManager: AudioManager
    get() = getSystemService(Context.AUDIO_SERVICE) as AudioManager

/** Starts [intent]; false when no activity could be started. */
private fun Context.tryStart(intent: Intent): Boolean = try {
    if (this !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    startActivity(intent)
    true
} catch (e: Exception) {
    false
}

fun Context.makeCall(number: String): Boolean =
    tryStart(Intent(Intent.ACTION_CALL, Uri.parse("tel:$number")))

fun Context.sendSMS(number: String, text: String): Boolean =
    tryStart(Intent(Intent.ACTION_SENDTO, Uri.parse("sms:$number")).putExtra("sms_body", text))

fun Context.share(text: String, subject: String): Boolean {
    val send = Intent(Intent.ACTION_SEND)
        .setType("text/plain")
        .putExtra(Intent.EXTRA_SUBJECT, subject)
        .putExtra(Intent.EXTRA_TEXT, text)
    return tryStart(Intent.createChooser(send, null))
}

fun View.onClick(handler: (View?) -> Unit) {
    setOnClickListener { v -> handler(v) }
}

fun CompoundButton.onCheckedChange(handler: (buttonView: CompoundButton?, isChecked: Boolean) -> Unit) {
    setOnCheckedChangeListener { buttonView, isChecked -> handler(buttonView, isChecked) }
}

/** The group's children at the time of the call, in order. */
fun ViewGroup.childrenSequence(): Sequence<View> =
    (0 until childCount).map { getChildAt(it) }.asSequence()
