// Stand-in for MobileAds: initialize does nothing, as no ads are fetched.
// Only the members this app calls.
package com.google.android.gms.ads

import android.content.Context

object MobileAds {
    @JvmStatic
    fun initialize(context: Context, applicationCode: String) {
    }
}
