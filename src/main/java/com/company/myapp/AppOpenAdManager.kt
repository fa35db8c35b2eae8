package com.company.myapp

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Bundle

import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner

import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.appopen.AppOpenAd

import java.util.Date

class AppOpenAdManager: DefaultLifecycleObserver, Application.ActivityLifecycleCallbacks {
    private var appOpenAd: AppOpenAd? = null
    private var isLoading = false
    private var isShowingAd = false
    private var loadTime: Long = 0
    private var currentActivity: Activity? = null
    private var isSuppressed: Boolean = false // suppresses showing the ad while set

    override fun a(owner: LifecycleOwner) {}
    override fun b(owner: LifecycleOwner) {}
    override fun c(owner: LifecycleOwner) {}

    override fun e(owner: LifecycleOwner) {}

    // shows the loaded ad if it is younger than four hours
    override fun f(owner: LifecycleOwner) {
        val activity = currentActivity ?: return

        if (!isShowingAd && appOpenAd != null &&
            (Date().time - loadTime) < 4 * 60 * 60 * 1000 && !isSuppressed
        ) {
            appOpenAd?.fullScreenContentCallback = object : FullScreenContentCallback() {
                override fun onAdDismissedFullScreenContent() {
                    appOpenAd = null
                    isShowingAd = false
                }

                override fun onAdShowedFullScreenContent() {
                    isShowingAd = true
                }
            }
            appOpenAd?.show(activity)
        }
    }

    override fun g(owner: LifecycleOwner) {}

    fun loadAd(context: Context) {
        if (isLoading || (appOpenAd != null &&
                    (Date().time - loadTime) < 4 * 60 * 60 * 1000)
        ) return

        isLoading = true
        AppOpenAd.load(
            context,
            context.getString(R.string.app_open_ad_unit_id),
            AdRequest.Builder().build(),
            object : AppOpenAd.AppOpenAdLoadCallback() {
                override fun onAdLoaded(ad: AppOpenAd) {
                    appOpenAd = ad
                    loadTime = Date().time
                    isLoading = false
                }

                override fun onAdFailedToLoad(error: LoadAdError) {
                    appOpenAd = null
                    isLoading = false
                }
            }
        )
    }

    // --- Lifecycle callbacks ---
    override fun onActivityResumed(activity: Activity) { currentActivity = activity }
    override fun onActivityStarted(activity: Activity) { currentActivity = activity }
    override fun onActivityCreated(activity: Activity, bundle: Bundle?) {}
    override fun onActivityPaused(activity: Activity) {}
    override fun onActivityStopped(activity: Activity) {}
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
    override fun onActivityDestroyed(activity: Activity) { currentActivity = null }
}
