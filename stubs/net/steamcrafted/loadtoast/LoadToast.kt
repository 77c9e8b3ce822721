// Stand-in for LoadToast: a small label laid over the top of the activity's content, moved down by
// the translation; success() marks it done and removes it a moment later.
// Only the members this app calls.
package net.steamcrafted.loadtoast

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView

class LoadToast(private val context: Context) {
    private val label = TextView(context)
    private var translationPx = 0

    init {
        val padding = (12 * context.resources.displayMetrics.density).toInt()
        label.setPadding(padding, padding / 2, padding, padding / 2)
        label.setBackgroundColor(Color.WHITE)
        label.setTextColor(Color.DKGRAY)
        label.elevation = padding.toFloat()
    }

    fun setTranslationY(pixels: Int): LoadToast = apply { translationPx = pixels }

    fun setText(message: String): LoadToast = apply { label.text = message }

    fun show(): LoadToast {
        val content = findActivity()?.findViewById<ViewGroup>(android.R.id.content) ?: return this
        if (label.parent == null) {
            content.addView(label, FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT,
                Gravity.TOP or Gravity.CENTER_HORIZONTAL))
        }
        label.translationY = translationPx.toFloat()
        return this
    }

    /**
     * Success only puts a check mark before the text, turns it green and removes the label after
     * one second, whereas LoadToast animates its spinner into a check mark before hiding.
     */
    fun success() {
        label.text = "\u2713 " + label.text
        label.setTextColor(Color.rgb(0x2E, 0x7D, 0x32))
        Handler(Looper.getMainLooper()).postDelayed({ (label.parent as? ViewGroup)?.removeView(label) }, 1000)
    }

    private fun findActivity(): Activity? {
        var current: Context? = context
        while (current is ContextWrapper) {
            if (current is Activity) return current
            current = current.baseContext
        }
        return null
    }
}
