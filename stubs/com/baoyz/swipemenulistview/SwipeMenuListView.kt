// Stand-in for SwipeMenuListView: a plain ListView for layouts (the app sets no swipe menu).
package com.baoyz.swipemenulistview

import android.content.Context
import android.util.AttributeSet
import android.widget.ListView

class SwipeMenuListView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    ListView(context, attrs)
