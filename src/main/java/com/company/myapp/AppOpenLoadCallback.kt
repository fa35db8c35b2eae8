/*
 * Records the outcome of an app open ad load in AppOpenAdManager: a success stores the ad with its
 * load time, and a failure only logs the error.
 */
package com.company.myapp

import android.util.Log

import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.appopen.AppOpenAd

import java.util.Date

class AppOpenLoadCallback(val manager: AppOpenAdManager) :
    AppOpenAd.AppOpenAdLoadCallback() {

    override fun onAdLoaded(ad: AppOpenAd) {
        manager.appOpenAd = ad
        // Cleared in both outcomes, so the loading flag never stays set once a result arrives.
        manager.isLoadingAd = false
        manager.loadTime = Date().time
    }

    override fun onAdFailedToLoad(loadAdError: LoadAdError) {
        manager.isLoadingAd = false
        Log.e("AppOpenAdManager", "Failed to load: ${loadAdError.message}")
    }
}
