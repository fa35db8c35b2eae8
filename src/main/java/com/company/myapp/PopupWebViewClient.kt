package com.company.myapp

import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

class PopupWebViewClient(private val activity: MainActivity) : WebViewClient() {
    override fun onPageFinished(view: WebView, url: String?) {
        super.onPageFinished(view, url)
        activity.injectOpenerMock(view)
    }

    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest?): Boolean {
        return activity.handleUrlOverride(view, request?.url?.toString() ?: return false)
    }

    override fun shouldOverrideUrlLoading(view: WebView, url: String?): Boolean {
        return activity.handleUrlOverride(view, url ?: return false)
    }
}
