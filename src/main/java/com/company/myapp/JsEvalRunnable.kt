package com.company.myapp

class JsEvalRunnable(private val activity: MainActivity, private val script: String, private val kind: Int) :
    Runnable {
    override fun run() {
        when (kind) {
            0 -> activity.webView.evaluateJavascript(script, null)
            else -> activity.webView.evaluateJavascript(script, null)
        }
    }
}
