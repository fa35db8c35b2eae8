/*
 * Shared helpers for the Robolectric tests: they build MainActivity through its lifecycle, run the
 * main looper, read the shadows of the application and WebViews, and fake network state and
 * WebView requests. start returns the controller for tests that send later Intents, launch returns
 * just the activity, and open feeds a URL to the WebView client's shouldOverrideUrlLoading.
 */
package com.company.myapp

import android.content.Intent
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Looper
import android.webkit.WebResourceRequest
import android.webkit.WebView
import androidx.core.content.FileProvider
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowWebView
import org.robolectric.util.ReflectionHelpers
import java.time.Duration

val app get() = RuntimeEnvironment.getApplication()

/**
 * Sets whether the shadow ConnectivityManager reports the default network as active, which the
 * activity checks when it picks between the 404 page and the no-internet screen.
 */
fun setOnline(online: Boolean) =
    shadowOf(app.getSystemService(ConnectivityManager::class.java)).setDefaultNetworkActive(online)

/**
 * setup runs create, start, postCreate, resume and visible, so the activity has its WebView and
 * first load before the test acts.
 */
fun start(intent: Intent? = null): ActivityController<MainActivity> =
    Robolectric.buildActivity(MainActivity::class.java, intent).setup()

fun launch(intent: Intent? = null): MainActivity = start(intent).get()

/**
 * With the default of 0 ms, this runs only tasks already due on the paused main looper; a larger
 * value moves its clock forward and runs what becomes due.
 */
fun idle(millis: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

val WebView.shadow: ShadowWebView get() = shadowOf(this)

/**
 * Pops the next Intent started through the application, or returns null when none is queued; each
 * call consumes one.
 */
fun nextStarted(): Intent? = shadowOf(app).nextStartedActivity

/**
 * Each request is a GET with a user gesture, no redirect and no headers, and counts as main-frame
 * unless mainFrame is false.
 */
fun request(url: String, mainFrame: Boolean = true) = object : WebResourceRequest {
    override fun getUrl(): Uri = Uri.parse(url)
    override fun isForMainFrame() = mainFrame
    override fun isRedirect() = false
    override fun hasGesture() = true
    override fun getMethod() = "GET"
    override fun getRequestHeaders() = emptyMap<String, String>()
}

/** Lets the page ask the WebView client for [url], as a click on a link does. */
fun MainActivity.open(url: String) = webView.shadow.webViewClient.shouldOverrideUrlLoading(webView, request(url))

/** FileProvider keeps its roots in a static map, which outlives each test's temporary folders. */
fun clearFileProviderRoots() = ReflectionHelpers.getStaticField<HashMap<*, *>>(FileProvider::class.java, "sCache").clear()
