// Stands in for Google Mobile Ads: a plain ad service that never loads or shows an ad.
package com.google.android.gms.ads

import android.content.Context
import android.os.Bundle
import android.view.View

open class AdListener {
    open fun onAdLoaded() {}
}

class AdRequest private constructor() {

    class Builder {
        /**
         * The extras are dropped, while the Google Mobile Ads builder keeps them in the request.
         */
        fun addCustomEventExtrasBundle(adapterClass: Class<*>, extras: Bundle) = this

        fun build() = AdRequest()
    }
}

class AdSize private constructor() {
    companion object {
        val SMART_BANNER = AdSize()
    }
}

/** Never loads, so its listener is never called. */
class InterstitialAd(context: Context) {
    var adUnitId: String? = null
    var adListener: AdListener? = null

    fun loadAd(request: AdRequest) {}

    fun show() {}
}

/** A banner that shows nothing. */
class AdView(context: Context) : View(context) {
    var adSize: AdSize? = null
    var adUnitId: String? = null

    init {
        visibility = GONE
    }

    fun loadAd(request: AdRequest) {}

    fun destroy() {}
}
