// Stand-in for AnimateCheckBox: a plain CheckBox for layouts (checked state and listener are
// CheckBox's own).
package com.hanks.library

import android.content.Context
import android.util.AttributeSet
import android.widget.CheckBox

class AnimateCheckBox : CheckBox {
    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
}
