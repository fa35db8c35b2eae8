/*
 * Drives MainActivity under Robolectric through its navigation paths: pull to refresh, back
 * presses, deep link Intents, link routing through the WebView client, native actions reached by
 * special URLs, and page load and SSL errors. Each test builds a fresh activity with launch or
 * start, then calls the hooks the platform would call, such as the refresh listener, the back
 * dispatcher, shouldOverrideUrlLoading through open, or onReceivedError. It then reads the outcome
 * from the ShadowWebView's recorded loads, reloads and evaluated scripts, or from the next started
 * Intent. Dialogs and toasts post work to the main looper, so tests call idle before they inspect
 * them.
 */
package com.company.myapp

import android.app.AlertDialog
import android.content.ComponentName
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.net.http.SslError
import android.provider.Settings
import android.view.View
import android.webkit.CookieManager
import android.webkit.SslErrorHandler
import android.webkit.WebResourceError
import android.webkit.WebViewClient
import android.widget.TextView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File

/** Pull to refresh, back, deep links, link routing, native actions, load errors. */
@RunWith(RobolectricTestRunner::class)
class NavigationTest {
    @Test
    fun `pull to refresh reloads the page`() {
        val a = launch()
        // SwipeRefreshLayout keeps its listener in the private field mListener and has no getter,
        // so reflection reads the listener and calls onRefresh as a swipe would; this ties the
        // test to that library field name.
        val listener = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
        (listener.get(a.swipeRefreshLayout) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        assertEquals(1, a.webView.shadow.reloadInvocations)
    }

    @Test
    fun `back steps back in the page's history, else closes the app`() {
        val a = launch()
        // setCanGoBack fakes the WebView history: with history, a back press calls goBack and the
        // activity stays open; without it, the same press finishes the activity.
        a.webView.shadow.setCanGoBack(true)
        a.onBackPressedDispatcher.onBackPressed()
        assertEquals(1, a.webView.shadow.goBackInvocations)
        assertFalse(a.isFinishing)
        a.webView.shadow.setCanGoBack(false)
        a.onBackPressedDispatcher.onBackPressed()
        assertTrue(a.isFinishing)
    }

    @Test
    fun `deep links at start and while running`() {
        val view = { url: String -> Intent(Intent.ACTION_VIEW, Uri.parse(url)) }
        // start keeps the ActivityController so that later newIntent calls reach the running
        // activity; a custom-scheme link with session and user parameters loads the start page and
        // leaves both values as cookies for the site's host.
        val a = start(view("myapp://oauth?session=abc&user=7"))
        assertEquals("https://app.example/app", a.get().webView.shadow.lastLoadedUrl)
        val cookies = CookieManager.getInstance().getCookie("https://app.example")
        assertTrue(cookies, cookies.contains("session=abc") && cookies.contains("user=7"))
        a.newIntent(view("myapp://some/path?q=1"))
        assertEquals("https://app.example/app/some/path?q=1", a.get().webView.shadow.lastLoadedUrl)
        // An https link on the app's own host loads exactly as given.
        a.newIntent(view("https://app.example/app/orders/5"))
        assertEquals("https://app.example/app/orders/5", a.get().webView.shadow.lastLoadedUrl)
        // When an activity is launched with a link to another host, it loads the start page
        // instead.
        assertEquals("https://app.example/app", launch(view("https://other.example/x")).webView.shadow.lastLoadedUrl)
    }

    @Test
    fun `own and web links stay in the WebView, intent links open their app or fallback`() {
        val a = launch()
        // open returns shouldOverrideUrlLoading's answer; true with the URL loaded in the same
        // WebView means the activity kept both hosts in place, and nextStarted being null shows
        // that no outside app was started.
        assertTrue(a.open("https://app.example/app/cart"))
        assertEquals("https://app.example/app/cart", a.webView.shadow.lastLoadedUrl)
        assertTrue(a.open("https://news.example/story"))
        assertEquals("https://news.example/story", a.webView.shadow.lastLoadedUrl)
        assertNull(nextStarted())

        // An intent: URL whose package has no resolving activity loads its decoded
        // browser_fallback_url in the WebView, where %3A%2F%2F becomes ://.
        a.open("intent://scan/#Intent;scheme=zxing;package=com.scanner;S.browser_fallback_url=https%3A%2F%2Fscan.example%2F;end")
        assertEquals("https://scan.example/", a.webView.shadow.lastLoadedUrl)
        val scanner = ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "com.scanner"; name = "Scan" } }
        // Once an activity is registered for the VIEW Intent with that scheme, the BROWSABLE
        // category and the package, the same URL starts that app with the rebuilt scheme URL as
        // data instead of falling back.
        shadowOf(a.packageManager).addResolveInfoForIntent(Intent(Intent.ACTION_VIEW, Uri.parse("zxing://scan/")).setPackage("com.scanner").addCategory(Intent.CATEGORY_BROWSABLE), scanner)
        a.open("intent://scan/#Intent;scheme=zxing;package=com.scanner;S.browser_fallback_url=https%3A%2F%2Fscan.example%2F;end")
        assertEquals("zxing://scan/", nextStarted()!!.dataString)
        a.open("intent://accounts.google.com/o/oauth2#Intent;scheme=https;end")
        assertEquals("https://accounts.google.com/o/oauth2", a.webView.shadow.lastLoadedUrl)
    }

    @Test
    fun `social, store and contact links open the external app, with an https fallback when it is missing`() {
        val a = launch()
        // By default, Robolectric's shadow application does not check that a started Intent
        // resolves, so each of these URLs is started as Intent data and open returns true.
        for (url in listOf("https://wa.me/123", "tel:+100200", "mailto:a@b.example", "market://details?id=x")) {
            assertTrue(a.open(url))
            assertEquals(url, nextStarted()!!.dataString)
        }
        // checkActivities(true) makes startActivity throw for Intents that nothing resolves, so
        // the tg link takes its missing-app path and the WebView loads the https fallback.
        shadowOf(app).checkActivities(true)
        assertTrue(a.open("tg://resolve?domain=news"))
        assertEquals("https://t.me/", a.webView.shadow.lastLoadedUrl)
    }

    @Test
    fun `clear cache shows the size, Confirm deletes the caches and reloads, Cancel closes the sheet`() {
        val a = launch()
        // The three cache folders are emptied first so that the size shown is exactly the
        // 2048-byte file, which prints as 2.00 KB (2048 / 1024).
        a.cacheDir.listFiles()?.forEach { it.deleteRecursively() }
        a.codeCacheDir.deleteRecursively()
        a.externalCacheDir?.deleteRecursively()
        val cached = File(a.cacheDir, "page.bin").apply { writeBytes(ByteArray(2048)) }
        assertTrue(a.open("nativine://cache-purge"))
        idle()
        val sheet = ShadowDialog.getLatestDialog()
        assertEquals("Current Cache: 2.00 KB", sheet.findViewById<TextView>(R.id.tvCacheSize).text.toString())
        sheet.findViewById<View>(R.id.btnCancel).performClick()
        assertFalse(sheet.isShowing)

        a.open("https://app.example/x/clear-cache")
        idle()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.btnConfirm).performClick()
        // Deletion has not finished when performClick returns, so the test polls for up to five
        // seconds until the file is gone, then sleeps and idles so that the reload and the toast
        // posted to the main looper have run.
        val deadline = System.currentTimeMillis() + 5000
        while (cached.exists() && System.currentTimeMillis() < deadline) Thread.sleep(10)
        Thread.sleep(50)
        idle()
        assertFalse(cached.exists())
        assertEquals(1, a.webView.shadow.reloadInvocations)
        assertEquals("App cache cleared successfully!", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun `rate, settings and share open their screens`() {
        val a = launch()
        // The rate action opens the store page for the app's own package id.
        a.open("nativine://rate")
        assertEquals("market://details?id=com.company.myapp", nextStarted()!!.dataString)
        a.open("https://app.example.help/app-settings")
        val settings = nextStarted()!!
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.action)
        assertEquals("package:com.company.myapp", settings.dataString)
        // Share decodes text and url and joins them with a newline into EXTRA_TEXT; the started
        // Intent is a chooser that wraps the send Intent in EXTRA_INTENT.
        a.open("nativine://share?text=Try%20it&url=https%3A%2F%2Fapp.example%2Fapp")
        val share = nextStarted()!!.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("Try it\nhttps://app.example/app", share.getStringExtra(Intent.EXTRA_TEXT))
        // When a page finishes loading, the client injects a script; the test checks only that the
        // script mentions the clear cache label and the share scheme.
        a.webView.shadow.webViewClient.onPageFinished(a.webView, "https://app.example/app")
        val clicks = a.webView.shadow.lastEvaluatedJavascript
        assertTrue(clicks.contains("'clear cache'") && clicks.contains("nativine://share"))
    }

    @Test
    fun `a main-frame error shows the 404 page online and the no-internet screen offline`() {
        val a = launch()
        val client = a.webView.shadow.webViewClient
        val error = object : WebResourceError() {
            override fun getErrorCode() = WebViewClient.ERROR_HOST_LOOKUP
            override fun getDescription() = "net::ERR_NAME_NOT_RESOLVED"
        }
        // An error on a sub-resource (mainFrame false) changes nothing, so the start page is still
        // the last loaded URL; a main-frame error while online loads the bundled 404.html, which
        // contains the start URL.
        client.onReceivedError(a.webView, request("https://app.example/app/img.png", mainFrame = false), error)
        assertEquals("https://app.example/app", a.webView.shadow.lastLoadedUrl)
        client.onReceivedError(a.webView, request("https://app.example/app"), error)
        assertEquals("file:///android_asset/404.html", a.webView.shadow.lastLoadedUrl)
        assertTrue(app.assets.open("404.html").reader().readText().contains("https://app.example/app"))
        // Offline, the same main-frame error shows the no-internet layout instead.
        setOnline(false)
        client.onReceivedError(a.webView, request("https://app.example/app"), error)
        assertEquals(View.VISIBLE, a.noInternetLayout.visibility)
    }

    @Test
    fun `an SSL error asks the user, Proceed goes on and Cancel shows the 404 page`() {
        val a = launch()
        val answers = mutableListOf<String>()
        val handler = object : SslErrorHandler() {
            override fun proceed() { answers += "proceed" }
            override fun cancel() { answers += "cancel" }
        }
        val client = a.webView.shadow.webViewClient
        // A null SslError is passed; each call shows an alert whose positive button calls proceed
        // and whose negative button calls cancel, after which the bundled 404 page loads.
        client.onReceivedSslError(a.webView, handler, null)
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        assertEquals(listOf("proceed"), answers)
        client.onReceivedSslError(a.webView, handler, null)
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        idle()
        assertEquals(listOf("proceed", "cancel"), answers)
        assertEquals("file:///android_asset/404.html", a.webView.shadow.lastLoadedUrl)
    }
}
