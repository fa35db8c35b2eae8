package com.company.myapp

import android.net.Uri

/** Tells the app's own URLs and sign-in pages apart from the rest. */
object IntentUrlChecker {
    private val appHost = Uri.parse("https://app.example").host
    private val authWords = listOf("auth", "login", "signin")

    /** A web URL of the app's own site. */
    fun isAppUrl(url: String): Boolean {
        val uri = Uri.parse(url)
        return (uri.scheme == "http" || uri.scheme == "https") && uri.host?.lowercase() == appHost
    }

    /** A sign-in page: the app's own site, or a URL whose host or path names a sign-in step. */
    fun isAuthUrl(url: String): Boolean {
        if (isAppUrl(url)) return true
        val uri = Uri.parse(url)
        val hostAndPath = ((uri.host ?: "") + (uri.path ?: "")).lowercase()
        return authWords.any { hostAndPath.contains(it) }
    }
}
