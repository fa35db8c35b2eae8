/*
 * Holds one app-open ad, loads a new one only when none is fresh, and shows it when the observed
 * lifecycle starts. Activity lifecycle callbacks track the activity to show on, while loadTime and
 * a four-hour window decide freshness in both loadAd and onStart; shouldShowAd suppresses showing
 * without discarding the ad.
 */
package com.company.myapp

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Bundle

import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner

import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.appopen.AppOpenAd

import java.util.Date

class AppOpenAdManager: DefaultLifecycleObserver, Application.ActivityLifecycleCallbacks {
    var appOpenAd: AppOpenAd? = null
    var isLoadingAd = false
    var isShowingAd = false
    /**
     * Epoch milliseconds compared with Date().time; 4 * 60 * 60 * 1000 = 14,400,000 ms is the
     * freshness limit.
     */
    var loadTime: Long = 0
    private var currentActivity: Activity? = null
    private var isSuppressed: Boolean = false // suppresses showing the ad while set
    /**
     * Inverted view of isSuppressed, so setting it to false hides the ad while keeping it loaded.
     */
    var shouldShowAd: Boolean
        get() = !isSuppressed
        set(value) { isSuppressed = !value }

    override fun onCreate(owner: LifecycleOwner) {}
    override fun onDestroy(owner: LifecycleOwner) {}
    override fun onPause(owner: LifecycleOwner) {}

    override fun onResume(owner: LifecycleOwner) {}

    // shows the loaded ad if it is younger than four hours
    override fun onStart(owner: LifecycleOwner) {
        val activity = currentActivity ?: return

        if (!isShowingAd && appOpenAd != null &&
            (Date().time - loadTime) < 4 * 60 * 60 * 1000 && !isSuppressed
        ) {
            // The callback is attached before show so it receives the full-screen events for this
            // showing.
            appOpenAd?.fullScreenContentCallback = FullScreenCallback(this, activity)
            appOpenAd?.show(activity)
        }
    }

    override fun onStop(owner: LifecycleOwner) {}

    fun loadAd(context: Context) {
        // Skips while a load is in flight or a loaded ad is under four hours old; a stale ad is
        // replaced.
        if (isLoadingAd || (appOpenAd != null &&
                    (Date().time - loadTime) < 4 * 60 * 60 * 1000)
        ) return

        isLoadingAd = true
        AppOpenAd.load(
            context,
            context.getString(R.string.app_open_ad_unit_id),
            AdRequest.Builder().build(),
            AppOpenLoadCallback(this)
        )
    }

    // --- Lifecycle callbacks ---
    override fun onActivityResumed(activity: Activity) { currentActivity = activity }
    /**
     * Both started and resumed record the activity; destroying any activity clears it, even one
     * that is not current.
     */
    override fun onActivityStarted(activity: Activity) { currentActivity = activity }
    override fun onActivityCreated(activity: Activity, bundle: Bundle?) {}
    override fun onActivityPaused(activity: Activity) {}
    override fun onActivityStopped(activity: Activity) {}
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
    override fun onActivityDestroyed(activity: Activity) { currentActivity = null }
}
