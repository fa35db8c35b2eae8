/*
 * Relays a popup's message to the main page. Only requests whose action is popup_post_message are
 * used, and their payload becomes a window.postMessage script run via JsEvalRunnable on the UI
 * thread.
 */
package com.company.myapp

import android.webkit.JavascriptInterface

import org.json.JSONObject

/** The NativineAndroid bridge: a popup's window.opener.postMessage reaches the main page through it. */
class NativineAndroidInterface(private val activity: MainActivity) {
    @JavascriptInterface
    fun postMessage(json: String) {
        val request = JSONObject(json)
        if (request.optString("action") != "popup_post_message") return
        val payload = request.getJSONObject("payload")
        val message = payload.opt("message")
        // A string message is quoted into a JS literal, while other JSON values use their JSON
        // text, so an object stays an object. A missing message becomes null.
        val messageJson = if (message is String) JSONObject.quote(message) else message.toString()
        val targetOrigin = JSONObject.quote(payload.optString("targetOrigin", "*"))
        activity.runOnUiThread(JsEvalRunnable(activity, "window.postMessage($messageJson, $targetOrigin);"))
    }
}
