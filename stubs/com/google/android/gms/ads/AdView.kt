// Stand-in for the Mobile Ads AdView: a plain, empty view for layouts; nothing is fetched.
// Only the members this app calls.
package com.google.android.gms.ads

import android.content.Context
import android.util.AttributeSet
import android.view.View

class AdView(context: Context, attrs: AttributeSet?) : View(context, attrs) {
    /** True once loadAd has been called. */
    var isLoaded = false
        private set

    fun loadAd(request: AdRequest) {
        isLoaded = true
    }
}
