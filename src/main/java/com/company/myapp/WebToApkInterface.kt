/*
 * Lets page script start Google sign-in. It reads the web client ID from resources and posts UI
 * task 8 when that ID is blank; otherwise it launches the sign-in intent through the activity's
 * launcher on the UI thread.
 */
package com.company.myapp

import android.webkit.JavascriptInterface

import com.google.android.gms.auth.api.signin.GoogleSignIn

/** The WebToApkInterface bridge: the page starts Google sign-in through it. */
class WebToApkInterface(private val activity: MainActivity) {
    @JavascriptInterface
    fun googleSignIn() {
        val webClientId = activity.getString(R.string.default_web_client_id)
        if (webClientId.isBlank()) {
            activity.runOnUiThread(UiTask(activity, 8))
            return
        }
        activity.runOnUiThread {
            activity.signInLauncher.launch(GoogleSignIn.getSignInIntent(activity, webClientId))
        }
    }
}
