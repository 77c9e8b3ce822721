// Stand-in for EditTextView: shows its text; a click on its container (the app's id ettContainer)
// opens an EditText with that text, and leaving it (focus lost or IME "done") keeps the typed text.
// The listener hears both. Only the members this app calls.
package com.gregacucnik

import android.content.Context
import android.util.AttributeSet
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.RelativeLayout
import android.widget.TextView

class EditTextView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    FrameLayout(context, attrs) {

    interface EditTextViewListener {
        fun onEditTextViewEditModeStart()
        fun onEditTextViewEditModeFinish(currentText: String?)
    }

    private val container = RelativeLayout(context)
    private val shown = TextView(context)
    private val editor = EditText(context)
    private var value = ""
    private var editing = false
    private var listener: EditTextViewListener? = null

    init {
        val containerId = context.resources.getIdentifier("ettContainer", "id", context.packageName)
        if (containerId != 0) container.id = containerId
        container.setOnClickListener { startEditing() }
        editor.setSingleLine()
        editor.imeOptions = EditorInfo.IME_ACTION_DONE
        editor.visibility = GONE
        editor.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_DONE) finishEditing()
            actionId == EditorInfo.IME_ACTION_DONE
        }
        editor.setOnFocusChangeListener { _, hasFocus -> if (!hasFocus) finishEditing() }
        val match = RelativeLayout.LayoutParams.MATCH_PARENT
        val wrap = RelativeLayout.LayoutParams.WRAP_CONTENT
        container.addView(shown, RelativeLayout.LayoutParams(match, wrap))
        container.addView(editor, RelativeLayout.LayoutParams(match, wrap))
        addView(container, LayoutParams(match, wrap))
    }

    /** The kept text, or what is being typed while in edit mode. */
    val text: String
        get() = if (editing) editor.text.toString() else value

    fun setText(text: String?) {
        value = text ?: ""
        shown.text = value
        if (editing) editor.setText(value)
    }

    fun setEditTextViewListener(listener: EditTextViewListener?) {
        this.listener = listener
    }

    private fun startEditing() {
        if (editing) return
        editing = true
        editor.setText(value)
        editor.setSelection(value.length)
        shown.visibility = GONE
        editor.visibility = VISIBLE
        editor.requestFocus()
        listener?.onEditTextViewEditModeStart()
    }

    private fun finishEditing() {
        if (!editing) return
        editing = false
        value = editor.text.toString()
        shown.text = value
        editor.visibility = GONE
        shown.visibility = VISIBLE
        listener?.onEditTextViewEditModeFinish(value)
    }
}
