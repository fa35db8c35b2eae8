package com.company.myapp

import android.content.Intent
import android.net.ConnectivityManager
import android.os.Looper
import android.webkit.WebView
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowWebView
import java.time.Duration

val app get() = RuntimeEnvironment.getApplication()

fun setOnline(online: Boolean) =
    shadowOf(app.getSystemService(ConnectivityManager::class.java)).setDefaultNetworkActive(online)

fun start(intent: Intent? = null): ActivityController<MainActivity> =
    Robolectric.buildActivity(MainActivity::class.java, intent).setup()

fun launch(intent: Intent? = null): MainActivity = start(intent).get()

fun idle(millis: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

val WebView.shadow: ShadowWebView get() = shadowOf(this)

fun nextStarted(): Intent? = shadowOf(app).nextStartedActivity
