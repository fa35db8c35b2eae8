/*
 * Chrome client for popup WebViews. Closing a window asks the activity to remove that popup, and
 * progress drives the shared progress bar without touching pull-to-refresh. A window opened from a
 * popup is created as another popup, the same way as from the main view.
 */
package com.company.myapp

import android.os.Message
import android.view.View
import android.webkit.WebChromeClient
import android.webkit.WebView

class PopupWebChromeClient(private val activity: MainActivity) : WebChromeClient() {
    override fun onCloseWindow(window: WebView) {
        super.onCloseWindow(window)
        activity.runOnUiThread { activity.removePopupWebView(window) }
    }

    override fun onProgressChanged(view: WebView, newProgress: Int) {
        super.onProgressChanged(view, newProgress)
        activity.progressBar.progress = newProgress
        if (newProgress == 100) activity.progressBar.visibility = View.GONE
        else activity.progressBar.visibility = View.VISIBLE
    }

    override fun onCreateWindow(view: WebView, isDialog: Boolean, isUserGesture: Boolean, resultMsg: Message): Boolean {
        activity.runOnUiThread { MainActivity.createPopupWebView(activity, resultMsg) }
        return true
    }
}
