package com.company.myapp

import android.net.http.SslError
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

class MainWebViewClient(private val mainActivity: MainActivity) : WebViewClient() {


    // ── Intent URL handler ────────────────────────────────────────
    private fun handleAppIntent(view: WebView?, url: String): Boolean {
        // Handle intent:// URLs
        if (url.startsWith("intent://")) {
            try {
                val intent = android.content.Intent.parseUri(url, android.content.Intent.URI_INTENT_SCHEME)
                // Adding the browsable category and clearing the component and selector means the
                // link cannot name a specific activity. Only activities that accept browsable VIEW
                // links for its data can be resolved.
                intent.addCategory(android.content.Intent.CATEGORY_BROWSABLE)
                intent.component = null
                intent.selector = null
                intent.addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK)

                // Google and in-app URLs are loaded in the WebView instead of opening externally
                val fallbackUrl = intent.dataString ?: intent.getStringExtra("browser_fallback_url")
                // dataString is tried first. For an intent link whose fragment says scheme=https,
                // the data is the same host and path as an https URL, so the fallback extra is
                // used only when the intent carries no data.
                if (fallbackUrl != null && (fallbackUrl.startsWith("http://") || fallbackUrl.startsWith("https://"))) {
                    val host = android.net.Uri.parse(fallbackUrl).host?.lowercase() ?: ""
                    // Host matching is by substring, so any host containing google.com, for
                    // example a sign-in subdomain, stays inside the WebView rather than leaving
                    // for an app.
                    if (host.contains("google.com") ||
                        host.contains("accounts.youtube.com") ||
                        IntentUrlChecker.isAppUrl(fallbackUrl)) {
                        view?.loadUrl(fallbackUrl)
                        return true
                    }
                }

                // resolveActivity with flags 0 returns null when no installed activity matches, so
                // startActivity is reached only when it has a target.
                if (mainActivity.packageManager.resolveActivity(intent, 0) != null) {
                    mainActivity.startActivity(intent)
                    return true
                }
                // If no app can handle it, fall back to loading the URL in the WebView
                val browserFallbackUrl = intent.getStringExtra("browser_fallback_url")
                // This fallback check parses and lowercases the scheme, so an upper-case HTTPS
                // fallback passes here, unlike the startsWith test above.
                val browserFallbackScheme = browserFallbackUrl?.let { android.net.Uri.parse(it).scheme?.lowercase() }
                if (browserFallbackUrl != null && (browserFallbackScheme == "http" || browserFallbackScheme == "https")) {
                    view?.loadUrl(browserFallbackUrl)
                    return true
                }
            } catch (e: Exception) {
                // parseUri throws URISyntaxException for a malformed intent URL. The error is only
                // logged, and control falls through to the final return true.
                e.printStackTrace()
            }
            return true
        }

        val uri = android.net.Uri.parse(url)
        val scheme = uri.scheme ?: ""
        val urlLower = url.lowercase()

        // A URL qualifies in one of two ways: its exact scheme is in the list, or the lowercased
        // whole URL, including path and query, contains one of the host fragments. For example, a
        // youtube.com watch link matches by fragment and a tel: link by scheme. Any other https
        // URL fails both tests and returns false on the next line.
        val shouldOpenApp = scheme in listOf(
            "whatsapp", "tg", "sms", "smsto", "mailto", "tel", "geo",
            "market", "instagram", "fb", "fb-messenger",
            "twitter", "discord", "snapchat", "linkedin",
            "viber", "skype", "sgnl", "spotify", "reddit"
        ) || urlLower.contains("wa.me")
          || urlLower.contains("api.whatsapp.com")
          || urlLower.contains("whatsapp.com")
          || urlLower.contains("t.me")
          || urlLower.contains("telegram.dog")
          || urlLower.contains("m.me")
          || urlLower.contains("messenger.com")
          || urlLower.contains("facebook.com")
          || urlLower.contains("fb.com")
          || urlLower.contains("instagram.com")
          || urlLower.contains("instagr.am")
          || urlLower.contains("x.com")
          || urlLower.contains("twitter.com")
          || urlLower.contains("linkedin.com")
          || urlLower.contains("youtube.com")
          || urlLower.contains("youtu.be")
          || urlLower.contains("reddit.com")
          || urlLower.contains("snapchat.com")
          || urlLower.contains("discord.gg")
          || urlLower.contains("discord.com")
          || urlLower.contains("signal.me")
          || urlLower.contains("viber.com")
          || urlLower.contains("skype.com")
          || urlLower.contains("pinterest.com")
          || urlLower.contains("spotify.com")
          || urlLower.contains("open.spotify.com")
          || urlLower.contains("play.google.com")
          || urlLower.contains("maps.google.com")
          || urlLower.contains("google.com/maps")

        // Returning false lets handleUrl load the URL in the WebView if it is http(s), and decline
        // it otherwise.
        if (!shouldOpenApp) return false

        // Try to open in external app; fall back to https if app not installed
        try {
            // The VIEW intent carries the original URL. For an http(s) social link the system
            // resolver chooses the installed app or a browser. startActivity throws
            // ActivityNotFoundException when nothing matches, which sends control to the catch
            // below.
            val intent = android.content.Intent(android.content.Intent.ACTION_VIEW, uri)
            intent.addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK)
            mainActivity.startActivity(intent)
            return true
        } catch (e: Exception) {
            // App not installed — load equivalent https URL in WebView
            if (scheme == "http" || scheme == "https") return false
            // Only custom schemes with a web counterpart get a fallback, and it is that site's
            // home page: the original path and query are dropped. A failed whatsapp link, for
            // example, loads the bare wa.me page.
            val fallback = when (scheme) {
                "whatsapp" -> "https://wa.me/"
                "tg" -> "https://t.me/"
                "instagram" -> "https://instagram.com/"
                "fb", "fb-messenger" -> "https://facebook.com/"
                "twitter" -> "https://x.com/"
                "linkedin" -> "https://linkedin.com/"
                "reddit" -> "https://reddit.com/"
                "spotify" -> "https://open.spotify.com/"
                "discord" -> "https://discord.com/"
                "market" -> "https://play.google.com/store"
                else -> null
            }
            if (fallback != null) {
                view?.loadUrl(fallback)
                return true
            }
            // Schemes with no web counterpart, such as sms, mailto, tel and geo, are still
            // reported handled, so nothing is loaded when no app takes them.
            return true
        }
    }

    /**
     * Only the String overload of shouldOverrideUrlLoading calls this. An app intent wins first;
     * otherwise an http(s) URL is loaded explicitly and claimed, and any other scheme returns
     * false, leaving the navigation to the WebView.
     */
    private fun handleUrl(view: WebView?, url: String): Boolean {
        if (handleAppIntent(view, url)) return true

        val scheme = android.net.Uri.parse(url).scheme
        if (scheme == "http" || scheme == "https") {
            view?.loadUrl(url)
            return true
        }
        return false
    }

    // ── onPageFinished ────────────────────────────────────────────
    override fun onPageFinished(view: WebView?, url: String?) {
        // UI task 6 runs on both page start and page finish whenever the callback carries a URL.
        if (url != null) mainActivity.runOnUiThread { mainActivity.runUiTask(6) }
        // The opener injection is repeated at page start and again here, so each newly loaded
        // document receives it.
        MainActivity.injectOpenerMock(mainActivity, view)
        // This script appends a viewport meta that fixes the scale at 1.0 and turns off zooming.
        // It also adds a style that limits touch to panning, turns off text selection and hides
        // the base44-edit-badge element.
        view?.evaluateJavascript(
            "(function() {\n" +
            "    var meta = document.createElement('meta');\n" +
            "    meta.name = 'viewport';\n" +
            "    meta.content = 'width=device-width, initial-scale=1.0, maximum-scale=1.0, user-scalable=no';\n" +
            "    document.getElementsByTagName('head')[0].appendChild(meta);\n" +
            "    \n" +
            "    var style = document.createElement('style');\n" +
            "    style.innerHTML = 'html, body { touch-action: pan-x pan-y !important; -webkit-user-select: none; } base44-edit-badge { visibility: hidden !important; display: none !important; }';\n" +
            "    document.head.appendChild(style);\n" +
            "})();", null)
        // Route clicks on "#" links with known labels to the native actions
        if (view != null) {
            view.evaluateJavascript(
                "(function() {\n" +
                "    document.addEventListener('click', function(e) {\n" +
                "        var target = e.target.closest('a');\n" +
                "        if (target) {\n" +
                "            var href = target.getAttribute('href');\n" +
                "            var text = (target.textContent || target.innerText || '').trim().toLowerCase();\n" +
                "            var isHashHref = !href || href === '#' || href.trim() === '' || href.indexOf('#') === 0;\n" +
                "            \n" +
                "            if (isHashHref) {\n" +
                "                var handled = false;\n" +
                "                var action = '';\n" +
                "                \n" +
                "                if (text.indexOf('clear cache') !== -1 || text.indexOf('clear-cache') !== -1) {\n" +
                "                    action = 'clear_cache';\n" +
                "                    handled = true;\n" +
                "                } else if (text.indexOf('rate app') !== -1 || text.indexOf('rate-app') !== -1 || text.indexOf('rate the app') !== -1) {\n" +
                "                    action = 'rate_app';\n" +
                "                    handled = true;\n" +
                "                } else if (text.indexOf('settings') !== -1 || text.indexOf('app settings') !== -1 || text.indexOf('app-settings') !== -1) {\n" +
                "                    action = 'app_settings';\n" +
                "                    handled = true;\n" +
                "                } else if (text.indexOf('share app') !== -1 || text.indexOf('share-app') !== -1 || text.indexOf('share the app') !== -1) {\n" +
                "                    action = 'share_app';\n" +
                "                    handled = true;\n" +
                "                } else if (text.indexOf('check update') !== -1 || text.indexOf('check-update') !== -1 || text.indexOf('check updates') !== -1) {\n" +
                "                    action = 'check_update';\n" +
                "                    handled = true;\n" +
                "                }\n" +
                "                \n" +
                "                if (handled) {\n" +
                "                    e.preventDefault();\n" +
                "                    try {\n" +
                "                        if (window.Android && typeof window.Android.postMessage === 'function') {\n" +
                "                            window.Android.postMessage(JSON.stringify({action: action}));\n" +
                "                        } else if (window.nativine && typeof window.nativine.postMessage === 'function') {\n" +
                "                            window.nativine.postMessage(JSON.stringify({action: action}));\n" +
                "                        } else {\n" +
                "                            if (action === 'clear_cache') window.location.href = 'nativine://cache-purge';\n" +
                "                            else if (action === 'rate_app') window.location.href = 'nativine://rate';\n" +
                "                            else if (action === 'app_settings') window.location.href = 'nativine://settings';\n" +
                "                            else if (action === 'share_app') window.location.href = 'nativine://share';\n" +
                "                            else if (action === 'check_update') window.location.href = 'nativine://update';\n" +
                "                        }\n" +
                "                    } catch(err) {\n" +
                "                        if (action === 'clear_cache') window.location.href = 'nativine://cache-purge';\n" +
                "                        else if (action === 'rate_app') window.location.href = 'nativine://rate';\n" +
                "                        else if (action === 'app_settings') window.location.href = 'nativine://settings';\n" +
                "                        else if (action === 'share_app') window.location.href = 'nativine://share';\n" +
                "                        else if (action === 'check_update') window.location.href = 'nativine://update';\n" +
                "                    }\n" +
                "                }\n" +
                "            }\n" +
                "        }\n" +
                "    }, true);\n" +
                "})();", null)
        }
        // The pull-to-refresh spinner stops on every finish. LaunchTest shows the first-load
        // loader still waits out a three-second minimum after this call.
        mainActivity.swipeRefreshLayout.isRefreshing = false
        mainActivity.dismissFirstLoadLoader()
        super.onPageFinished(view, url)
    }

    // ── onPageStarted ─────────────────────────────────────────────
    override fun onPageStarted(view: WebView?, url: String?, favicon: android.graphics.Bitmap?) {
        // This runs the same task as onPageFinished, so it fires at both ends of a load.
        if (url != null) mainActivity.runOnUiThread { mainActivity.runUiTask(6) }
        // Only a connectivity check: the load continues through super even when the no-internet
        // screen is shown.
        if (!mainActivity.isNetworkAvailable()) mainActivity.showNoInternet()
        super.onPageStarted(view, url, favicon)
        MainActivity.injectOpenerMock(mainActivity, view)
    }

    // ── onReceivedError ───────────────────────────────────────────
    override fun onReceivedError(
        view: WebView?,
        request: WebResourceRequest?,
        error: WebResourceError?
    ) {
        // Failures of sub-resources such as images or scripts are ignored; only a failed main
        // document replaces what the user sees. When the network is up, the 404 page bundled in
        // the app's assets is shown.
        if (request != null && request.isForMainFrame) {
            if (!mainActivity.isNetworkAvailable()) {
                mainActivity.showNoInternet()
            } else {
                // Show the local error page
                view?.loadUrl("file:///android_asset/404.html")
            }
        }
        super.onReceivedError(view, request, error)
    }

    override fun onReceivedSslError(
        view: WebView?,
        handler: android.webkit.SslErrorHandler?,
        error: SslError?
    ) {
        mainActivity.dismissFirstLoadLoader()
        
        // Let the user decide whether to trust the certificate
        val alertBuilder = android.app.AlertDialog.Builder(mainActivity)
        alertBuilder.setTitle("SSL Certificate Error")
        alertBuilder.setMessage("The security certificate of this website is not trusted. Do you want to proceed anyway?")
        alertBuilder.setPositiveButton("Proceed") { _, _ ->
            handler?.proceed()
        }
        alertBuilder.setNegativeButton("Cancel") { _, _ ->
            handler?.cancel()
            // Load 404 page on cancel
            view?.loadUrl("file:///android_asset/404.html")
        }
        alertBuilder.setCancelable(false)
        try {
            alertBuilder.show()
        } catch (e: Exception) {
            // The user cannot be asked, so the untrusted connection is refused
            handler?.cancel()
        }
    }

    // ── API 24+ ───────────────────────────────────────────────────
    override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
        // A request without a URL is left to the WebView.
        val url = request?.url?.toString() ?: return false
        
        // The app's own http(s) pages are loaded explicitly and claimed before any other rule can
        // send them elsewhere.
        if (IntentUrlChecker.isAppUrl(url)) {
            view?.loadUrl(url)
            return true
        }

        // Everything else goes through the String overload, so both entry points share one set of
        // rules. Its isAppUrl check repeats there with the same result.
        return shouldOverrideUrlLoading(view, url)
    }

    // ── Legacy ────────────────────────────────────────────────────
    override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
        if (url == null) return false

        if (IntentUrlChecker.isAppUrl(url)) {
            view?.loadUrl(url)
            return true
        }

        // ── Native URL Overrides ──
        if (url.contains("clear-cache") || url.contains("cache-purge") || url.contains("clear_cache")) {
            mainActivity.runOnUiThread { mainActivity.runUiTask(2) }
            return true
        }
        if (url.contains("rate-app") || url.contains("rate_app") || url.contains("rateapp")) {
            mainActivity.openPlayStore()
            return true
        }
        if (url.contains("app-settings") || url.contains("app_settings") || url.contains("appsettings") || url.endsWith("/settings") && !url.contains("nativine.com")) {
            // A package: URI built from this app's package name makes the system open this app's
            // own details page.
            val intent = android.content.Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
            intent.data = android.net.Uri.fromParts("package", mainActivity.packageName, null)
            mainActivity.startActivity(intent)
            return true
        }
        // Share from a plain URL always sends the fixed share text. The nativine share host below
        // can carry its own text.
        if (url.contains("share-app") || url.contains("share_app") || url.contains("shareapp")) {
            val intent = android.content.Intent(android.content.Intent.ACTION_SEND)
            intent.type = "text/plain"
            intent.putExtra(android.content.Intent.EXTRA_TEXT, "https://share.example/app")
            mainActivity.startActivity(android.content.Intent.createChooser(intent, "Share"))
            return true
        }
        if (url.contains("check-update") || url.contains("check_update") || url.contains("checkupdate")) {
            return true
        }

        // Handle nativine specific URIs
        val parsedUri = android.net.Uri.parse(url)
        // Remaining nativine: URLs are routed by host. An unknown host is still consumed, so the
        // WebView never tries to load the custom scheme.
        if (parsedUri.scheme == "nativine") {
            val host = parsedUri.host ?: ""
            when (host) {
                "cache-purge" -> {
                    mainActivity.runOnUiThread { mainActivity.runUiTask(2) }
                    return true
                }
                "rate" -> {
                    mainActivity.openPlayStore()
                    return true
                }
                "settings", "app-settings" -> {
                    val intent = android.content.Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                    intent.data = android.net.Uri.fromParts("package", mainActivity.packageName, null)
                    mainActivity.startActivity(intent)
                    return true
                }
                "share", "share-app" -> {
                    // Missing query parameters become empty strings and are then dropped from the
                    // join.
                    val shareText = parsedUri.getQueryParameter("text") ?: ""
                    val shareUrl = parsedUri.getQueryParameter("url") ?: ""
                    val intent = android.content.Intent(android.content.Intent.ACTION_SEND)
                    intent.type = "text/plain"
                    // The non-empty values are joined with a newline. With text=Hi and url=X the
                    // result is Hi, a newline, then X; with only url=X it is just X. If both are
                    // empty, the fixed share link is used instead.
                    val shareTextCombined = listOfNotNull(shareText.takeIf { it.isNotEmpty() }, shareUrl.takeIf { it.isNotEmpty() }).joinToString("\n")
                    intent.putExtra(android.content.Intent.EXTRA_TEXT, shareTextCombined.ifEmpty { "https://share.example/app" })
                    mainActivity.startActivity(android.content.Intent.createChooser(intent, "Share"))
                    return true
                }
                else -> {
                    return true
                }
            }
        }
        
        // Any URL mentioning premium in any letter case, outside the app's own site, is routed
        // through handleUrl but always reported handled, even when handleUrl declines a non-web
        // scheme.
        if (url.contains("premium", ignoreCase = true)) {
            handleUrl(view, url)
            return true
        }

        // Handle WhatsApp and other social/web links to be opened externally
        if (url.contains("wa.me") || 
            url.contains("whatsapp.com") || 
            url.contains("t.me") || 
            url.contains("telegram.dog") || 
            parsedUri.scheme == "tel" || 
            parsedUri.scheme == "mailto") {
            // Messaging links, tel and mailto get the same handleUrl routing but, unlike the final
            // call, are reported handled whatever it returns.
            handleUrl(view, url)
            return true
        }

        // For all remaining URLs, handleUrl's answer is returned as is. It is false for non-web
        // schemes it did not claim, which lets the WebView proceed.
        return handleUrl(view, url)
    }
}
