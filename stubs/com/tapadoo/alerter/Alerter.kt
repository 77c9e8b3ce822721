// Stand-in for the Alerter library: a banner (title and text) laid over the top of the activity's
// content, removed after the duration or when swiped sideways. Only the members this app calls.
package com.tapadoo.alerter

import android.annotation.SuppressLint
import android.app.Activity
import android.graphics.Color
import android.graphics.Typeface
import android.os.Handler
import android.os.Looper
import android.support.v4.content.ContextCompat
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import kotlin.math.abs

class Alerter private constructor(private val activity: Activity) {
    private var title: CharSequence = ""
    private var text: CharSequence = ""
    private var backgroundColorRes = 0
    private var swipeToDismiss = false
    private var durationMillis = 3000L

    fun setTitle(title: CharSequence): Alerter = apply { this.title = title }
    fun setText(text: CharSequence): Alerter = apply { this.text = text }
    fun setBackgroundColorRes(colorRes: Int): Alerter = apply { backgroundColorRes = colorRes }
    fun enableSwipeToDismiss(): Alerter = apply { swipeToDismiss = true }
    fun setDuration(milliseconds: Long): Alerter = apply { durationMillis = milliseconds }

    /**
     * Each call adds one more banner, and earlier ones stay until their own timers end, whereas
     * the library's create clears any alert already showing. There is also no entry or exit
     * animation and no icon.
     */
    fun show() {
        val content = activity.findViewById<ViewGroup>(android.R.id.content) ?: return
        val density = activity.resources.displayMetrics.density
        val banner = LinearLayout(activity)
        banner.orientation = LinearLayout.VERTICAL
        val padding = (16 * density).toInt()
        banner.setPadding(padding, padding, padding, padding)
        banner.elevation = 16 * density
        // With no color resource set, the banner gets no background at all, while Alerter draws
        // its own default color.
        if (backgroundColorRes != 0) banner.setBackgroundColor(ContextCompat.getColor(activity, backgroundColorRes))
        banner.addView(label(title, bold = true))
        banner.addView(label(text, bold = false))
        val dismiss: () -> Unit = { (banner.parent as? ViewGroup)?.removeView(banner) }
        if (swipeToDismiss) banner.setOnTouchListener(SwipeToDismiss(dismiss))
        content.addView(banner, FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP))
        Handler(Looper.getMainLooper()).postDelayed(dismiss, durationMillis)
    }

    private fun label(value: CharSequence, bold: Boolean) = TextView(activity).apply {
        text = value
        setTextColor(Color.WHITE)
        if (bold) setTypeface(typeface, Typeface.BOLD)
    }

    /** Follows a sideways drag; let go past a third of the width and the banner is dismissed. */
    private class SwipeToDismiss(private val dismiss: () -> Unit) : View.OnTouchListener {
        private var downX = 0f

        @SuppressLint("ClickableViewAccessibility")
        override fun onTouch(view: View, event: MotionEvent): Boolean {
            when (event.actionMasked) {
                MotionEvent.ACTION_DOWN -> downX = event.rawX
                MotionEvent.ACTION_MOVE -> view.translationX = event.rawX - downX
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL ->
                    if (abs(view.translationX) > view.width / 3f) dismiss() else view.translationX = 0f
            }
            return true
        }
    }

    companion object {
        @JvmStatic
        fun create(activity: Activity): Alerter = Alerter(activity)
    }
}
