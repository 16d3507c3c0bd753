/*
 * Requests one interstitial ad per load() call and shows it as soon as it loads; nothing is kept
 * afterwards.
 */
package com.brabetor.utils

import android.content.Context
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.InterstitialAd

class Interstitial(val context: Context, val parts: Array<String>) {

    fun load(){
        // the ad unit id is assembled from the given parts
        var adUnitId = "ca-app-pub-"
        // Parts are appended in array order with no separator; an empty array leaves just the
        // prefix.
        parts.forEach { adUnitId += it }

        val ad = InterstitialAd(context)
        ad.adUnitId = adUnitId
        ad.adListener = object : AdListener(){
            override fun onAdLoaded() {
                super.onAdLoaded()
                ad.show()
            }
        }

        ad.loadAd(AdRequest.Builder().build())
    }

}
