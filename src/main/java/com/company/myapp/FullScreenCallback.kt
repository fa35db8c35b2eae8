/*
 * Updates AppOpenAdManager flags as a shown ad goes on and off screen; when it leaves by dismissal
 * or by a failed show, the used ad is dropped and a new load starts with the same activity.
 */
package com.company.myapp

import android.app.Activity
import android.util.Log

import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.FullScreenContentCallback

/** Handles the lifecycle of the app open ad. */
class FullScreenCallback(
    val manager: AppOpenAdManager,
    val activity: Activity
) : FullScreenContentCallback() {

    override fun onAdDismissedFullScreenContent() {
        manager.appOpenAd = null
        manager.isShowingAd = false
        // Only dismissal sets shouldShowAd; a failed show leaves it unchanged.
        manager.shouldShowAd = true
        manager.loadAd(activity)
    }

    override fun onAdFailedToShowFullScreenContent(adError: AdError) {
        manager.appOpenAd = null
        manager.isShowingAd = false
        Log.e("AppOpenAdManager", "Failed to show: ${adError.message}")
        manager.loadAd(activity)
    }

    override fun onAdShowedFullScreenContent() {
        manager.isShowingAd = true
    }
}
