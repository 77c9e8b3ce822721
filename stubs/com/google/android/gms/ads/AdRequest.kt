// Stand-in for the Mobile Ads AdRequest and its Builder: an empty request.
// Only the members this app calls.
package com.google.android.gms.ads

class AdRequest private constructor() {
    class Builder {
        fun build(): AdRequest = AdRequest()
    }
}
