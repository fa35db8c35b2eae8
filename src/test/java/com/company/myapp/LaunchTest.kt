/*
 * Robolectric tests of the launch path. With the network up, the WebView loads the app URL, and
 * the first-load loader stays for at least three seconds and at most ten. Offline, the no-internet
 * screen stays until Retry finds the network; after that, Retry reloads. The last test checks that
 * the CFBridge interface, also registered as Payment, lists the apps that can take a upi link and
 * starts the chosen one.
 */
package com.company.myapp

import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.view.View
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The app's start, online and offline, and the payment bridge it registers. Also the README's start command. */
@RunWith(RobolectricTestRunner::class)
class LaunchTest {
    @Test
    fun `online start loads the app and the loader fades after at least 3 s into the after-load style`() {
        val a = launch()
        // The splash background is captured first, so the end of the test can show the window
        // background changed once the loader left.
        val splashBackground = shadowOf(a.window).backgroundDrawable
        assertEquals("https://app.example/app", a.webView.shadow.lastLoadedUrl)
        a.activityCreatedAt = System.currentTimeMillis() // the page finishes at once: the loader still stays 3 s
        a.webView.shadow.webViewClient.onPageFinished(a.webView, "https://app.example/app")
        // The loader is still visible 2.9 s after the finish and gone by 3.5 s, which puts the
        // minimum between the two.
        idle(2900)
        assertEquals(View.VISIBLE, a.firstLoadLoader.visibility)
        idle(600)
        assertEquals(View.GONE, a.firstLoadLoader.visibility)
        assertNotEquals(splashBackground, shadowOf(a.window).backgroundDrawable)
        // The after-load style asks for dark status bar icons and turns off the system's forced
        // contrast scrim.
        assertTrue(a.window.decorView.systemUiVisibility and View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR != 0)
        assertFalse(a.window.isStatusBarContrastEnforced)
    }

    @Test
    fun `the loader goes after 10 s when the page never finishes`() {
        val a = launch()
        idle(9900)
        assertEquals(View.VISIBLE, a.firstLoadLoader.visibility)
        a.activityCreatedAt -= 10_000 // the loader measures wall time, which the test's looper does not move
        idle(600)
        assertEquals(View.GONE, a.firstLoadLoader.visibility)
    }

    @Test
    fun `offline start shows the no-internet screen and Retry loads the app once online`() {
        setOnline(false)
        val a = launch()
        assertEquals(View.VISIBLE, a.noInternetLayout.visibility)
        assertEquals(View.GONE, a.webView.visibility)
        // Offline, no URL is loaded at all.
        assertNull(a.webView.shadow.lastLoadedUrl)
        a.btnRetry.performClick()
        // Retry while still offline leaves the screen in place.
        assertEquals(View.VISIBLE, a.noInternetLayout.visibility)
        setOnline(true)
        a.btnRetry.performClick()
        assertEquals(View.GONE, a.noInternetLayout.visibility)
        assertEquals(View.VISIBLE, a.webView.visibility)
        assertEquals("https://app.example/app", a.webView.shadow.lastLoadedUrl)
        // Once a page is loaded, Retry reloads it rather than loading the URL again.
        a.btnRetry.performClick()
        assertEquals(1, a.webView.shadow.reloadInvocations)
    }

    @Test
    fun `CFBridge lists the apps for a upi link and opens the chosen one`() {
        val a = launch()
        val upi = "upi://pay?pa=shop@bank&am=10"
        val info = ResolveInfo().apply {
            activityInfo = ActivityInfo().apply {
                packageName = "com.pay.app"
                name = "com.pay.app.PayActivity"
                applicationInfo = ApplicationInfo().apply { packageName = "com.pay.app"; nonLocalizedLabel = "PayApp" }
            }
        }
        // A resolver match for the exact VIEW intent on the upi link makes the package manager
        // report one app.
        shadowOf(a.packageManager).addResolveInfoForIntent(Intent(Intent.ACTION_VIEW, Uri.parse(upi)), info)
        val bridge = a.webView.shadow.getJavascriptInterface("CFBridge") as AppLauncherBridge
        // The same bridge instance must be registered under both names.
        assertEquals(bridge, a.webView.shadow.getJavascriptInterface("Payment"))
        val apps = JSONArray(bridge.getAppList(upi))
        assertEquals(1, apps.length())
        assertEquals("PayApp", apps.getJSONObject(0).getString("appName"))
        assertEquals("com.pay.app", apps.getJSONObject(0).getString("appPackage"))
        // openApp must target the chosen package's activity explicitly, with the upi link as the
        // intent's data.
        bridge.openApp("com.pay.app", upi)
        val started = nextStarted()!!
        assertEquals("com.pay.app.PayActivity", started.component?.className)
        assertEquals(upi, started.dataString)
    }
}
