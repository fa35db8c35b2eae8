package com.company.myapp

import android.app.Application

import androidx.lifecycle.ProcessLifecycleOwner

/** Starts the app open ad: loads the first one and shows it whenever the app comes to the foreground. */
class MainApplication : Application() {
    val appOpenAdManager = AppOpenAdManager()

    override fun onCreate() {
        super.onCreate()
        registerActivityLifecycleCallbacks(appOpenAdManager)
        ProcessLifecycleOwner.get().lifecycle.addObserver(appOpenAdManager)
        appOpenAdManager.loadAd(this)
    }
}
