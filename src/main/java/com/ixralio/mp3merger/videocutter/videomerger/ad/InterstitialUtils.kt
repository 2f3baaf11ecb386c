/*
 * Stand-in for the interstitial ad service: no ad network is reached here, so every request for an
 * ad reports the ad closed at once and the screen goes on.
 */
package com.ixralio.mp3merger.videocutter.videomerger.ad

import android.app.Activity

class InterstitialUtils private constructor() {

    interface AdListener {
        fun closeAd()
    }

    fun init(activity: Activity) {
    }

    fun showAds(listener: AdListener) {
        listener.closeAd()
    }

    companion object {
        private val instance = InterstitialUtils()

        @JvmStatic
        fun getInstance(): InterstitialUtils {
            return instance
        }
    }
}
