/*
 * Evaluates a fixed script in the activity's WebView when run, ignoring any result.
 */
package com.company.myapp

class JsEvalRunnable(private val activity: MainActivity, private val script: String) :
    Runnable {
    override fun run() {
        activity.webView.evaluateJavascript(script, null)
    }
}
