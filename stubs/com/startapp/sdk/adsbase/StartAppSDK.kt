// Stand-in for the StartApp ad SDK, which is not served: there is no ad network here.
package com.startapp.sdk.adsbase

import android.content.Context

object StartAppSDK {
    /** The real SDK starts its ad service here; the stand-in has none to start. */
    fun init(context: Context, appId: String) {
    }
}
