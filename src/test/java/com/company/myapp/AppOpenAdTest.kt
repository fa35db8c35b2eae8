/*
 * Robolectric tests of the app open ad manager that MainApplication registers. The first follows
 * one ad being shown on coming to the foreground and the next being loaded. The second checks the
 * four-hour age limit and a failed load. Both treat a set fullScreenContentCallback as the sign
 * that an ad was shown.
 */
package com.company.myapp

import android.view.View
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.startup.InitializationProvider
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.LoadAdError
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** The app open ad, on the ads stand-in. */
@RunWith(RobolectricTestRunner::class)
class AppOpenAdTest {
    private val manager get() = (app as MainApplication).appOpenAdManager

    @Test
    fun `the app loads an ad at start, shows it on coming to the foreground, then loads the next`() {
        // ProcessLifecycleOwner is initialised by the androidx startup provider, so its foreground
        // events reach the manager only after this setup.
        Robolectric.setupContentProvider(InitializationProvider::class.java, "com.company.myapp.androidx-startup")
        val firstAd = manager.appOpenAd!!
        val controller = start()
        assertEquals(View.GONE, controller.get().findViewById<AdView>(R.id.adView).visibility)
        assertNotNull(firstAd.fullScreenContentCallback)
        val secondAd = manager.appOpenAd!!
        assertNotSame(firstAd, secondAd)
        // The process lifecycle reports a stop only after a short delay. Waiting one second lets
        // that stop land, so the next start counts as a fresh foreground.
        controller.pause().stop()
        idle(1000)
        assertNull(secondAd.fullScreenContentCallback)
        controller.start().resume()
        assertNotNull(secondAd.fullScreenContentCallback)
        assertNotSame(secondAd, manager.appOpenAd)
        assertFalse(manager.isShowingAd)
    }

    @Test
    fun `an ad older than four hours is not shown, and a failed load leaves nothing to show`() {
        val a = launch()
        val ad = manager.appOpenAd!!
        // The load time moves back four hours and one millisecond, just past the limit, so onStart
        // must skip the stale ad.
        manager.loadTime -= 4 * 60 * 60 * 1000 + 1
        manager.onStart(ProcessLifecycleOwner.get())
        assertNull(ad.fullScreenContentCallback)

        manager.appOpenAd = null
        manager.isLoadingAd = true
        // A no-fill failure arrives while a load is in progress. Afterwards onStart finds nothing
        // to show, and appOpenAd stays null until loadAd runs again.
        AppOpenLoadCallback(manager).onAdFailedToLoad(LoadAdError(3, "No fill"))
        manager.onStart(ProcessLifecycleOwner.get())
        assertNull(manager.appOpenAd)
        manager.loadAd(a)
        assertNotNull(manager.appOpenAd)
    }
}
