/*
 * Routes popup navigation through the activity's shared URL override handler, and calls
 * injectOpenerMock after each page finishes. Both overloads feed the same handler; a null URL
 * returns false, so WebView loads it itself.
 */
package com.company.myapp

import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

class PopupWebViewClient(private val activity: MainActivity) : WebViewClient() {
    override fun onPageFinished(view: WebView, url: String?) {
        super.onPageFinished(view, url)
        MainActivity.injectOpenerMock(activity, view)
    }

    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest?): Boolean {
        return MainActivity.handleUrlOverride(activity, view, request?.url?.toString() ?: return false)
    }

    override fun shouldOverrideUrlLoading(view: WebView, url: String?): Boolean {
        return MainActivity.handleUrlOverride(activity, view, url ?: return false)
    }
}
