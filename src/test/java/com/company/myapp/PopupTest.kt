/*
 * Exercises the popups that MainActivity creates when a page opens a new window: the popupWebViews
 * stack, the container that shows it, back handling and closing, link routing inside a popup, and
 * the NativineAndroid bridge that relays a popup's postMessage to the main page. openPopup drives
 * onCreateWindow as the WebView does and returns the WebView that the activity put into the
 * transport.
 */
package com.company.myapp

import android.os.Handler
import android.os.Looper
import android.os.Message
import android.view.View
import android.webkit.WebView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Popups over the page and their opener bridge. */
@RunWith(RobolectricTestRunner::class)
class PopupTest {
    private fun openPopup(a: MainActivity, opener: WebView = a.webView): WebView {
        val transport = opener.WebViewTransport()
        // Under the WebView contract, the app puts the new WebView into the message's
        // WebViewTransport and sends the message, so idle runs it before transport.webView is
        // read.
        opener.shadow.webChromeClient.onCreateWindow(opener, false, true, Message.obtain(Handler(Looper.getMainLooper())).apply { obj = transport })
        idle()
        return transport.webView
    }

    @Test
    fun `window open puts a popup over the page whose opener postMessage reaches the main page`() {
        val a = launch()
        val popup = openPopup(a)
        // peek shows that the newest popup is on top of the stack, and the popup shares the main
        // WebView's user agent.
        assertSame(popup, a.popupWebViews.peek())
        assertEquals(View.VISIBLE, a.popupWebViewContainer.visibility)
        assertEquals(a.webView.settings.userAgentString, popup.settings.userAgentString)
        popup.shadow.webViewClient.onPageFinished(popup, "https://id.example/login")
        // When the popup's page finishes loading, a script is injected that routes calls through
        // window.NativineAndroid.postMessage.
        assertTrue(popup.shadow.lastEvaluatedJavascript.contains("window.NativineAndroid.postMessage"))

        val bridge = popup.shadow.getJavascriptInterface("NativineAndroid") as NativineAndroidInterface
        // The bridge message names an action and a payload; the message object and targetOrigin
        // become a window.postMessage call on the main page, with the origin JSON-escaped as
        // https:\/\/.
        bridge.postMessage("""{"action":"popup_post_message","payload":{"message":{"token":"t1"},"targetOrigin":"https://app.example"}}""")
        idle()
        assertEquals("""window.postMessage({"token":"t1"}, "https:\/\/app.example");""", a.webView.shadow.lastEvaluatedJavascript)
        // Without a targetOrigin, the call uses "*".
        bridge.postMessage("""{"action":"popup_post_message","payload":{"message":"done"}}""")
        idle()
        assertEquals("""window.postMessage("done", "*");""", a.webView.shadow.lastEvaluatedJavascript)
    }

    @Test
    fun `back steps back in the popup, then closes it, and window close removes a popup`() {
        val a = launch()
        val popup = openPopup(a)
        // A popup opened from a popup joins the same stack, and onCloseWindow removes just that
        // one.
        val nested = openPopup(a, popup)
        nested.shadow.webChromeClient.onCloseWindow(nested)
        idle()
        assertEquals(listOf(popup), a.popupWebViews.toList())
        popup.shadow.setCanGoBack(true)
        // Back goes to the top popup first: with history, it steps back in the popup; without
        // history, the popup closes and the container hides, and the main WebView's goBack is
        // never called.
        a.onBackPressedDispatcher.onBackPressed()
        assertEquals(1, popup.shadow.goBackInvocations)
        popup.shadow.setCanGoBack(false)
        a.onBackPressedDispatcher.onBackPressed()
        assertTrue(a.popupWebViews.isEmpty())
        assertEquals(View.GONE, a.popupWebViewContainer.visibility)
        assertEquals(0, a.webView.shadow.goBackInvocations)
    }

    @Test
    fun `in a popup an auth fallback loads in the popup and another scheme starts its app`() {
        val a = launch()
        val popup = openPopup(a)
        val client = popup.shadow.webViewClient
        // Inside a popup, an intent URL with the https scheme loads its https form in that popup,
        // while a custom scheme starts its app, after which the popup stack is empty.
        assertTrue(client.shouldOverrideUrlLoading(popup, request("intent://id.example/oauth/authorize#Intent;scheme=https;package=com.id;end")))
        assertEquals("https://id.example/oauth/authorize", popup.shadow.lastLoadedUrl)
        assertTrue(client.shouldOverrideUrlLoading(popup, request("zoommtg://join?id=1")))
        assertEquals("zoommtg://join?id=1", nextStarted()!!.dataString)
        assertTrue(a.popupWebViews.isEmpty())
    }

    @Test
    fun `closing the main window reloads the start page`() {
        val a = launch()
        a.webView.loadUrl("https://app.example/app/profile")
        // onCloseWindow on the main WebView itself reloads the start URL in place of /profile.
        a.webView.shadow.webChromeClient.onCloseWindow(a.webView)
        assertEquals("https://app.example/app", a.webView.shadow.lastLoadedUrl)
    }
}
