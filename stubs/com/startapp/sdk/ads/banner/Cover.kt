// Stand-in for the StartApp ad SDK's cover banner, which is not served: with no ad network here,
// a Cover that is shown tells its listener that no ad was received.
package com.startapp.sdk.ads.banner

import android.content.Context
import android.util.AttributeSet
import android.view.View

interface BannerListener {
    fun onReceiveAd(view: View)

    fun onFailedToReceiveAd(view: View)

    fun onImpression(view: View)

    fun onClick(view: View)
}

class Cover(context: Context, attrs: AttributeSet?) : View(context, attrs) {
    private var listener: BannerListener? = null

    fun setBannerListener(listener: BannerListener) {
        this.listener = listener
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        listener?.onFailedToReceiveAd(this)
    }
}
