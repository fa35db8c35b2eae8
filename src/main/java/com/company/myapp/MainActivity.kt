/*
 * Hosts a web app in a full-screen WebView and adds native behaviour around it: edge-to-edge
 * system bars tinted with the splash color, a first-load loader with a minimum display time,
 * deep-link routing, file-chooser and camera results, and sign-in results pushed into the page as
 * JavaScript. onCreate wires the views, cookies, WebView settings, JavaScript bridges and clients,
 * then loads a deep link or the home page, or shows the offline screen. Popup windows are extra
 * WebViews kept in a stack over the main one, and the back handler, handleUrlOverride and
 * removePopupWebView all read and change that stack. Companion helpers take the activity as a
 * parameter so other objects can route URLs and open popups.
 */
package com.company.myapp

import android.Manifest
import android.content.ActivityNotFoundException
import android.content.Intent
import android.graphics.Color
import android.graphics.PorterDuff
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Message
import android.provider.OpenableColumns
import android.view.View
import android.view.WindowInsetsController
import android.view.WindowManager
import android.webkit.CookieManager
import android.webkit.GeolocationPermissions
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.Toast

import androidx.activity.OnBackPressedCallback
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.core.net.toUri
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.google.android.gms.ads.AdView

import java.io.File
import java.util.Stack
import kotlin.math.pow

/**
 * The lateinit views are assigned in onCreate after setContentView; reading any of them earlier
 * throws UninitializedPropertyAccessException.
 */
class MainActivity : AppCompatActivity() {

    lateinit var webView: WebView
    lateinit var progressBar: ProgressBar
    lateinit var noInternetLayout: View
    lateinit var btnRetry: Button
    lateinit var swipeRefreshLayout: SwipeRefreshLayout
    lateinit var firstLoadLoader: android.widget.FrameLayout
    var pageStartTime: Long = 0L
    lateinit var popupWebViewContainer: android.widget.FrameLayout
    /**
     * Open popups in opening order; the top (peek) is the visible one and the one back press acts
     * on, and the popup container is shown only while this stack is non-empty.
     */
    val popupWebViews = java.util.Stack<WebView>()
    var toast: Toast? = null
    /**
     * Set at the start of onCreate; dismissFirstLoadLoader measures the loader's visible time from
     * it.
     */
    var activityCreatedAt: Long = 0L
    /**
     * Set once by dismissFirstLoadLoader, so every later call, including the 10-second failsafe,
     * does nothing.
     */
    var firstLoadDone = false

    /**
     * Registered in a property initializer, which runs at construction, before the activity
     * reaches STARTED as registerForActivityResult requires. parseResult turns the result code and
     * returned intent into a Uri array or null, and the callback is cleared afterwards so each
     * chooser request gets exactly one answer.
     */
    val fileChooserLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        filePathCallback?.onReceiveValue(
            WebChromeClient.FileChooserParams.parseResult(result.resultCode, result.data)
        )
        filePathCallback = null
    }

    /**
     * Compared in onActivityResult; results delivered through fileChooserLauncher never pass
     * through that method.
     */
    val FILE_CHOOSER_REQUEST_CODE = 100
    /**
     * Pending file-chooser answer; fileChooserLauncher and onActivityResult each deliver a value
     * and then set it back to null.
     */
    var filePathCallback: ValueCallback<Array<Uri>>? = null
    /**
     * Output targets for a camera capture; written to and restored from the saved state so they
     * survive recreation, and read by capturedUri.
     */
    var cameraImageUri: Uri? = null
    var cameraVideoUri: Uri? = null
    var pendingUrl: String? = null
    var geoCallback: GeolocationPermissions.Callback? = null
    var pendingPermissionRequest: android.webkit.PermissionRequest? = null

    /**
     * Each of these launchers forwards its result to an ActivityResultHandler built with its own
     * integer id, and all are registered at construction like fileChooserLauncher.
     */
    val locationLauncher = registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { perms ->
        ActivityResultHandler(this, 1).onResult(perms)
    }

    val permissionLauncher = registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { perms ->
        ActivityResultHandler(this, 2).onResult(perms)
    }

    val signInLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        ActivityResultHandler(this, 0).onResult(result)
    }

    /**
     * Minimum time in milliseconds, counted from activityCreatedAt, that the first-load loader
     * stays visible.
     */
    val loaderMinDisplayMillis = 3000L

    /**
     * Helpers that receive the activity explicitly, so they can be called from any object holding
     * a MainActivity reference.
     */
    companion object {
        /**
         * Shared helper for handling URL overrides across MainWebViewClient and PopupWebViewClient.
         *
         * Handles:
         * - intent:// with data or browser_fallback_url fallbacks
         * - intent:// with auth domains (google.com, accounts.youtube.com) — checked BEFORE resolveActivity
         * - Non-http/https custom schemes (e.g. market://, mailto:, tel:)
         * - stepping back when an intent:// carries a myapp:// deep link
         *
         * @param activity The MainActivity instance.
         * @param view     The WebView triggering the navigation (may be null).
         * @param url      The URL or deep-link being navigated to.
         * @return true if the URL was fully handled (caller should NOT let the WebView load it),
         *         false if the URL should be loaded normally by the WebView.
         */
        fun handleUrlOverride(activity: MainActivity, view: WebView?, url: String): Boolean {
            // 1. NOT an "intent://" URL
            if (!url.startsWith("intent://")) {
                // Non-intent URLs: http and https return false so the WebView loads them itself;
                // any other scheme, e.g. mailto:a@b or tel:123, is handed to the system and
                // returns true.
                val uri = android.net.Uri.parse(url)
                val scheme = uri.scheme
                if (scheme != "http" && scheme != "https") {
                    try {
                        val intent = Intent(Intent.ACTION_VIEW, uri)
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        activity.startActivity(intent)

                        // Step back, or close the popup
                        activity.runOnUiThread {
                            // WebView methods must run on the UI thread, hence runOnUiThread. A
                            // popup with history goes back, a popup without history is closed, and
                            // the main WebView only goes back when it has history.
                            if (view != null && activity.popupWebViews.contains(view)) {
                                if (view.canGoBack()) {
                                    view.goBack()
                                } else {
                                    activity.removePopupWebView(view)
                                }
                            } else if (view != null && view.canGoBack()) {
                                view.goBack()
                            }
                        }
                        return true
                    } catch (e: Exception) {
                        // When no app handles the scheme, startActivity throws and the URL is
                        // still reported as handled, so the WebView never tries to load the
                        // unknown scheme.
                        return true
                    }
                }
                return false
            }

            // 2. Handle intent:// URLs
            try {
                val intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME)

                // With the BROWSABLE category and the component and selector cleared, the intent
                // can only reach activities that accept links from a browser, not a specific
                // component named inside the URL.
                intent.addCategory("android.intent.category.BROWSABLE")
                intent.component = null
                intent.selector = null
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

                // Get fallback URL from the intent's data OR the "browser_fallback_url" extra
                val fallbackUrl: String? = intent.dataString ?: intent.getStringExtra("browser_fallback_url")

                // Auth domains — must be BEFORE resolveActivity check
                if (fallbackUrl != null &&
                    (fallbackUrl.startsWith("http://") || fallbackUrl.startsWith("https://"))
                ) {
                    val host = android.net.Uri.parse(fallbackUrl).host?.lowercase() ?: ""
                    val isAuthDomain = host.contains("google.com") ||
                            host.contains("accounts.youtube.com") ||
                            IntentUrlChecker.isAuthUrl(fallbackUrl)

                    // An auth page is loaded in the same WebView and true is returned before
                    // resolveActivity is consulted, so an installed app that claims the intent
                    // never receives it. With a null view nothing loads but the URL still counts
                    // as handled.
                    if (isAuthDomain) {
                        if (view != null) {
                            activity.runOnUiThread {
                                view.loadUrl(fallbackUrl)
                            }
                        }
                        return true
                    }
                }

                // With flags 0, resolveActivity returns a match if any activity accepts the
                // intent. Otherwise only the browser_fallback_url extra is loaded, not the data
                // string; with no such extra the navigation is dropped.
                if (activity.packageManager.resolveActivity(intent, 0) != null) {
                    activity.startActivity(intent)
                } else {
                    val browserFallbackUrl = intent.getStringExtra("browser_fallback_url")
                    if (browserFallbackUrl != null) {
                        if (view != null) {
                            activity.runOnUiThread { view.loadUrl(browserFallbackUrl) }
                        }
                    }
                }

                // A myapp:// deep link: step back, or close the popup
                val intentData = intent.data
                if (intentData != null && intentData.scheme == "myapp") {
                    activity.runOnUiThread {
                        if (view != null && activity.popupWebViews.contains(view)) {
                            if (view.canGoBack()) {
                                view.goBack()
                            } else {
                                activity.removePopupWebView(view)
                            }
                        } else if (view != null && view.canGoBack()) {
                            view.goBack()
                        }
                    }
                }

            } catch (e: Exception) {
                // Parse and launch failures are only logged; the method still returns true below.
                e.printStackTrace()
            }
            return true // always block default handling of intent://
        }

        /**
         * Injects a mock `window.opener` into a WebView if one isn't already present.
         *
         * [activity] — the MainActivity holding the popup stack.
         * [view]     — the WebView to inject into (main or popup); popups forward
         *              postMessage calls to the NativineAndroid bridge.
         */
        fun injectOpenerMock(activity: MainActivity, view: WebView?) {
            // A view counts as a popup only once it is in popupWebViews, so for a new popup this
            // must run after createPopupWebView has pushed it.
            val isPopup = view != null && activity.popupWebViews.contains(view)
            // Both scripts set window.opener only when it is missing. In a popup,
            // opener.postMessage sends the NativineAndroid bridge a JSON string with action
            // popup_post_message and a payload of message and targetOrigin, the latter defaulting
            // to "*"; in the main view it only logs. The mock's location.href reads and writes the
            // page's own location.
            val js = if (isPopup) """
                (function() {
                    try {
                        if (window && !window.opener) {
                            var mockOpener = {
                                postMessage: function(message, targetOrigin) {
                                    console.log("Mocked postMessage proxying:", message);
                                    if (window.NativineAndroid && typeof window.NativineAndroid.postMessage === 'function') {
                                        window.NativineAndroid.postMessage(JSON.stringify({
                                            action: "popup_post_message",
                                            payload: {
                                                message: message,
                                                targetOrigin: targetOrigin || "*"
                                            }
                                        }));
                                    }
                                },
                                location: {
                                    get href() { return window.location.href; },
                                    set href(val) {
                                        window.location.href = val;
                                    }
                                }
                            };
                            window.opener = mockOpener;
                        }
                    } catch(e) {
                        console.error("Opener mock error:", e);
                    }
                })();
            """.trimIndent() else """
                (function() {
                    try {
                        if (window && !window.opener) {
                            var mockOpener = {
                                postMessage: function(message, targetOrigin) {
                                    console.log("Mocked postMessage:", message);
                                },
                                location: {
                                    get href() { return window.location.href; },
                                    set href(val) {
                                        window.location.href = val;
                                    }
                                }
                            };
                            window.opener = mockOpener;
                        }
                    } catch(e) {
                        console.error("Opener mock error:", e);
                    }
                })();
            """.trimIndent()
            // A null view makes this a no-op. The script changes only the currently loaded
            // document, so a later navigation starts without the mock.
            view?.evaluateJavascript(js, null)
        }

        /**
         * Creates and configures a new popup WebView inside [activity], attaches it to
         * [popupWebViewContainer] and links it to the WebView transport via the given [resultMsg].
         */
        fun createPopupWebView(activity: MainActivity, resultMsg: Message?) {
            // Created with the activity as context and sized to fill popupWebViewContainer,
            // covering the main WebView.
            val newWebView = WebView(activity)
            newWebView.layoutParams = android.widget.FrameLayout.LayoutParams(
                android.widget.FrameLayout.LayoutParams.MATCH_PARENT,
                android.widget.FrameLayout.LayoutParams.MATCH_PARENT
            )

            val s = newWebView.settings
            s.javaScriptEnabled = true
            s.domStorageEnabled = true
            s.setSupportMultipleWindows(true)
            s.javaScriptCanOpenWindowsAutomatically = true
            s.databaseEnabled = true
            s.useWideViewPort = true
            s.loadWithOverviewMode = true
            // Copies the main WebView's user agent, already rewritten in onCreate, so
            // activity.webView must be initialized before any popup is created. Unlike the main
            // view, popups use a wide viewport and overview mode.
            s.userAgentString = activity.webView.settings.userAgentString

            val cookieManager = CookieManager.getInstance()
            cookieManager.setAcceptCookie(true)
            // Third-party cookie acceptance is set per WebView, so each popup needs this call
            // besides the process-wide setAcceptCookie.
            cookieManager.setAcceptThirdPartyCookies(newWebView, true)

            newWebView.webViewClient = PopupWebViewClient(activity)
            newWebView.webChromeClient = PopupWebChromeClient(activity)
            newWebView.addJavascriptInterface(NativineAndroidInterface(activity), "NativineAndroid")

            // For WebChromeClient.onCreateWindow the message carries a WebViewTransport; setting
            // its webView and sending the message hands the new WebView to the engine, which then
            // loads the popup's content into it. With a null or different message the popup is
            // still shown, but nothing is loaded into it here.
            val transport = resultMsg?.obj as? WebView.WebViewTransport
            transport?.webView = newWebView
            resultMsg?.sendToTarget()

            // The newest popup becomes both the top of the stack and the last child of the
            // container, so it is drawn above earlier popups and is the one back press acts on.
            activity.popupWebViews.push(newWebView)
            activity.popupWebViewContainer.addView(newWebView)
            activity.popupWebViewContainer.visibility = android.view.View.VISIBLE
        }

        // --- Utility functions ---
        fun formatBytes(bytes: Long): String {
            // Non-positive sizes return "0 MB" directly, since the logarithm of zero or a negative
            // number is not finite.
            if (bytes <= 0) return "0 MB"
            val units = arrayOf("B", "KB", "MB", "GB", "TB")
            // digitGroups is the floor of log base 1024: 1536 gives 1.06, floored to 1, so the
            // result is 1536 / 1024 = "1.50 KB"; 500 gives 0 and "500.00 B". String.format uses
            // the default locale, so the decimal separator may be a comma.
            val digitGroups = Math.floor(Math.log(bytes.toDouble()) / Math.log(1024.0)).toInt()
            return String.format("%.2f %s", bytes / 1024.0.pow(digitGroups.toDouble()), units[digitGroups])
        }

        /**
         * Recursive sum of file lengths. A directory whose listing fails (listFiles returns null)
         * adds 0, and for a path that does not exist isDirectory is false and File.length returns
         * 0.
         */
        fun directorySize(directory: File): Long {
            var length: Long = 0
            if (directory.isDirectory) {
                val files = directory.listFiles()
                if (files != null) {
                    for (file in files) {
                        length += directorySize(file)
                    }
                }
            } else {
                length += directory.length()
            }
            return length
        }

        // Whether the default white color counts as light; true if parsing fails
        fun isDefaultColorLight(): Boolean {
            return try {
                // White has darkness 0 in isColorLight, so both the normal path and the fallback
                // give true.
                isColorLight(Color.parseColor("#FFFFFF"))
            } catch (e: Exception) {
                true
            }
        }

        fun isColorLight(color: Int): Boolean {
            // Brightness weights red, green and blue by 0.299, 0.587 and 0.114, and darkness is 1
            // minus that over 255. White gives 0 (light), black gives 1 (dark), and grey
            // 128,128,128 gives about 0.498, just on the light side.
            val darkness = 1 - (0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color)) / 255
            return darkness < 0.5
        }
    }

    /**
     * Closes one popup by detaching it from the container and the stack first, then stopping and
     * blanking it before destroy. A null argument does nothing; for a view not present, removeView
     * and Stack.remove change nothing but the view is still torn down.
     */
    fun removePopupWebView(wv: WebView?) {
        if (wv == null) return

        popupWebViewContainer.removeView(wv)
        popupWebViews.remove(wv)

        try {
            wv.stopLoading()
            wv.loadUrl("about:blank")
            wv.clearHistory()
            // destroy comes last because the WebView cannot be used afterwards. Teardown failures
            // are only logged, and the visibility check below still runs.
            wv.destroy()
        } catch (e: Exception) {
            e.printStackTrace()
        }

        // The container is hidden only once no popups remain, revealing the main WebView again.
        if (popupWebViews.isEmpty()) {
            popupWebViewContainer.visibility = android.view.View.GONE
        }
    }

    /**
     * Routes an intent to a page in the main WebView and returns true when something was loaded. A
     * null intent or data, a web URL on another host, or any other scheme returns false and loads
     * nothing.
     */
    fun handleDeepLink(intent: Intent?): Boolean {
        val data: Uri? = intent?.data
        if (data != null) {
            // --- OAuth callback: store the query parameters as cookies ---
            if (data.scheme == "myapp" && data.host == "oauth") {
                val cookieManager = CookieManager.getInstance()
                cookieManager.setAcceptCookie(true)

                for (key in data.queryParameterNames) {
                    val value = data.getQueryParameter(key)
                    if (value != null) {
                        cookieManager.setCookie(
                            "https://app.example",
                            "$key=$value; Path=/"
                        )
                    }
                }

                // flush writes the new cookies to persistent storage before the app page loads.
                cookieManager.flush()

                // After login, always go to /app
                webView.loadUrl("https://app.example/app")
                return true
            }
            if (data.scheme == "http" || data.scheme == "https") {
                // Web links open in-app only for the app's own host; false lets the caller decide,
                // and onCreate then loads the home page.
                if (!isAppHost(data)) return false
                webView.loadUrl(data.toString())
                return true
            } else if (data.scheme == "myapp") {
                val path = (data.host?.let { "/$it" } ?: "") + (data.path ?: "")
                val query = data.query?.let { "?$it" } ?: ""
                val base = "https://app.example/app".trimEnd('/')
                val target = "$base${path}${query}"
                webView.loadUrl(target)
                return true
            }
        }
        return false
    }

    private fun isAppHost(uri: Uri): Boolean {
        val host = uri.host?.lowercase() ?: return false
        return host == "https://app.example".toUri().host
    }

    /**
     * Dismisses the loader once and no sooner than loaderMinDisplayMillis after creation: a call
     * 1200 ms in posts the UiTask with id 1 after 1800 ms, while a call at 4000 ms gets remaining
     * -1000 and a delay of 0. The flag is set before posting, so repeat calls do nothing.
     */
    fun dismissFirstLoadLoader() {
        if (!firstLoadDone) {
            firstLoadDone = true
            val elapsed = System.currentTimeMillis() - activityCreatedAt
            val remaining = loaderMinDisplayMillis - elapsed
            val delay = if (remaining > 0) remaining else 0L
            firstLoadLoader.postDelayed(UiTask(this, 1), delay)
        }
    }

    /**
     * Picks the camera output that actually has content, checking the image Uri before the video
     * Uri and accepting the first whose SIZE column reports more than 0 bytes. A null or empty
     * cursor counts as no content, and with neither Uri set the result is null.
     */
    fun capturedUri(): Uri? = listOfNotNull(cameraImageUri, cameraVideoUri).firstOrNull { uri ->
        contentResolver.query(uri, arrayOf(OpenableColumns.SIZE), null, null, null)
            ?.use { it.moveToFirst() && it.getLong(0) > 0 } ?: false
    }

    /**
     * Both build a UiTask and run it at once on the calling thread instead of posting it;
     * clearWebViewCache always uses id 4.
     */
    fun runUiTask(actionId: Int) = UiTask(this, actionId).run()

    fun clearWebViewCache() = UiTask(this, 4).run()

    /**
     * Loads the home page directly, with no connectivity check.
     */
    fun forwardReloadHome() = webView.loadUrl("https://app.example/app")

    /**
     * True only when the active network has a Wi-Fi, cellular or Ethernet transport; no active
     * network, missing capabilities or any other transport alone gives false.
     */
    fun isNetworkAvailable(): Boolean {
        val cm = getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager
        val activeNetwork = cm.activeNetwork ?: return false
        val capabilities = cm.getNetworkCapabilities(activeNetwork) ?: return false
        return capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
                capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ||
                capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)
    }


    /**
     * Result path for requests started with FILE_CHOOSER_REQUEST_CODE. A cancel or failure still
     * answers the callback with null, because a WebView file chooser must receive a value before
     * the page can open another one.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == FILE_CHOOSER_REQUEST_CODE) {
            if (resultCode != RESULT_OK) {
                filePathCallback?.onReceiveValue(null)
                filePathCallback = null
                return
            }
            if (filePathCallback == null) return
            if (requestCode != FILE_CHOOSER_REQUEST_CODE) return
            // clipData holds multi-select picks; when a single dataString is also present, it
            // replaces that list with just itself.
            var results: Array<Uri>? = null
            if (resultCode == RESULT_OK && data != null) {
                val dataString = data.dataString
                val clipData = data.clipData
                if (clipData != null) {
                    results = Array(clipData.itemCount) { i -> clipData.getItemAt(i).uri }
                }
                if (dataString != null) {
                    results = arrayOf(Uri.parse(dataString))
                }
            }
            // A capture returns no data: the page gets the file that the camera wrote
            if (results == null) results = capturedUri()?.let { arrayOf(it) }
            // When nothing was picked and the camera file is empty, null reaches the page, the
            // same answer as a cancel.
            filePathCallback?.onReceiveValue(results)
            filePathCallback = null
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Forces the light theme regardless of the system setting, so resource colors do not
        // switch with night mode.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)

        // Install the splash screen before super.onCreate
        installSplashScreen()

        // Track when activity was created (loader reference point)
        activityCreatedAt = System.currentTimeMillis()

        // The timestamp above is taken before super.onCreate and layout inflation, so that setup
        // time already counts towards loaderMinDisplayMillis.
        super.onCreate(savedInstanceState)
        // Ensure system window background matches the loader (prevents white gaps)
        window.setBackgroundDrawableResource(R.color.splash_bg_color)
        // Every findViewById below depends on this layout, so the lateinit views become usable
        // only after this line.
        setContentView(R.layout.activity_main)

        // --- Setup EDGE-TO-EDGE and Status Bar ---
        val splashColorInt = ContextCompat.getColor(this, R.color.splash_bg_color)
        
        window.apply {
            // FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS is what makes the window's statusBarColor and
            // navigationBarColor take effect, and the translucent flags would override those
            // colors.
            addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            // Clear translucent flags that prevent status bar color
            clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
            clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION)
            
            // Tell system we want to draw behind bars
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                // Content is drawn under both bars from here on; the insets listener further down
                // pads mainRoot so it still clears them.
                setDecorFitsSystemWindows(false)
            } else {
                @Suppress("DEPRECATION")
                decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                        View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
                        View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION)
            }

            // Make bars transparent
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.VANILLA_ICE_CREAM) {
                // Bar colors are set only below Android 15 (API 35); from 35 on they are left to
                // the system.
                @Suppress("DEPRECATION")
                statusBarColor = android.graphics.Color.TRANSPARENT
                @Suppress("DEPRECATION")
                navigationBarColor = android.graphics.Color.TRANSPARENT
            }
            // From Q the system may add a scrim to keep icons readable; turning contrast
            // enforcement off keeps the bar background exactly the chosen color.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                isStatusBarContrastEnforced = false
                isNavigationBarContrastEnforced = false
            }
        }

        // Detect if we should use light or dark icons based on app/default color
        val useDarkIcons = isColorLight(splashColorInt)

        // Draw the bars in the splash color
        window.apply {
            // Below API 35 this block replaces the transparent colors set above, so the bars end
            // up in the splash color; its flag calls repeat the earlier block and change nothing.
            addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
            clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION)
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.VANILLA_ICE_CREAM) {
                @Suppress("DEPRECATION")
                statusBarColor = splashColorInt
                @Suppress("DEPRECATION")
                navigationBarColor = splashColorInt
            }
        }

        // Manually set icon colors for both bars to override system auto-detection
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // The LIGHT appearance bits request dark icons; mask limits the change to those two
            // bits, and appearance 0 clears them for light icons on a dark splash color.
            window.insetsController?.let { controller ->
                val mask = android.view.WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS or
                        android.view.WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS
                val appearance = if (useDarkIcons) mask else 0
                controller.setSystemBarsAppearance(appearance, mask)
            }
        } else {
            @Suppress("DEPRECATION")
            var flags = window.decorView.systemUiVisibility
            // Status Bar Icons
            flags = if (useDarkIcons) {
                flags or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
            } else {
                // Before R the same choice uses bit flags: or sets the light bit, and and with its
                // inverse clears it, leaving every other systemUiVisibility flag as it was.
                flags and View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR.inv()
            }
            // Navigation Bar Icons (API 26+)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // The light navigation-bar flag exists only from API 26, so older versions keep
                // whatever icons the system draws.
                flags = if (useDarkIcons) {
                    flags or View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR
                } else {
                    flags and View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR.inv()
                }
            }
            window.decorView.systemUiVisibility = flags
        }
        // ---------------------------------------

        webView = findViewById(R.id.webview)
        progressBar = findViewById(R.id.progressBar)
        noInternetLayout = findViewById(R.id.noInternetLayout)
        btnRetry = findViewById(R.id.btnRetry)
        swipeRefreshLayout = findViewById(R.id.swipeRefreshLayout)
        firstLoadLoader = findViewById(R.id.firstLoadLoader)
        popupWebViewContainer = findViewById(R.id.popupWebViewContainer)

        // Splash loader icons
        val loaderIcon = findViewById<android.widget.ImageView>(R.id.loaderIcon)
        val fullImage = findViewById<android.widget.ImageView>(R.id.splashFullImage)
        val loaderIconContainer = findViewById<android.view.View>(R.id.loaderIconContainer)
        val loaderVersion = findViewById<android.widget.ImageView>(R.id.loaderVersion)
        
        // Show the icon loader instead of the full splash image
        run {
            fullImage?.visibility = android.view.View.GONE
            loaderIconContainer?.visibility = android.view.View.VISIBLE
        }

        // Set splash icon size based on screen density
        val iconSizePx = (140 * resources.displayMetrics.density).toInt()
        // 140 dp converted to pixels, e.g. 420 px at density 3.0.
        loaderIcon.layoutParams = loaderIcon.layoutParams.apply {
            width = iconSizePx
            height = iconSizePx
        }

        // The version image keeps its own colors on a light splash background and is tinted solid
        // white on a dark one; SRC_IN keeps its shape and replaces only its color.
        if (useDarkIcons) {
            loaderVersion.clearColorFilter()
        } else {
            loaderVersion.setColorFilter(android.graphics.Color.WHITE, PorterDuff.Mode.SRC_IN)
        }

        // Allow swipe refresh
        swipeRefreshLayout.isEnabled = true
        // Pull-to-refresh reloads the current page. The callback reports that the WebView can
        // still scroll up whenever scrollY > 0, so the gesture only starts at the top of the page.
        swipeRefreshLayout.setOnRefreshListener { webView.reload() }
        swipeRefreshLayout.setOnChildScrollUpCallback { _, _ -> webView.scrollY > 0 }

        // Consume touches so they don't propagate to the WebView underneath the loader
        firstLoadLoader.isClickable = true
        firstLoadLoader.isFocusable = true

        // Handle window insets to prevent UI from being hidden by system bars
        val mainRoot = findViewById<View>(R.id.mainRoot)
        // Left and right insets are ignored. Returning windowInsets unconsumed lets child views
        // still receive them.
        ViewCompat.setOnApplyWindowInsetsListener(mainRoot) { view, windowInsets ->
            val statusBars = windowInsets.getInsets(WindowInsetsCompat.Type.statusBars())
            val navBars = windowInsets.getInsets(WindowInsetsCompat.Type.navigationBars())
            
            // Apply top and bottom padding to the main root
            view.setPadding(0, statusBars.top, 0, navBars.bottom)
            
            windowInsets
        }

        CookieManager.getInstance().apply {
            setAcceptCookie(true)
            // CookieManager is process-wide, so the main WebView and every popup share one cookie
            // store; third-party acceptance is enabled here for the main view as well.
            setAcceptThirdPartyCookies(webView, true)
        }

        // WebView settings
        webView.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            databaseEnabled = true
            // Compatibility mode lets an https page load some http subresources.
            mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
            setSupportMultipleWindows(true)
            javaScriptCanOpenWindowsAutomatically = true
            // Without wide viewport or overview mode the page is laid out at device width, unlike
            // popups, which enable both.
            useWideViewPort = false
            loadWithOverviewMode = false
            setGeolocationEnabled(true)
            // textZoom 100 keeps text at its CSS size regardless of the system font scale, and
            // with zoom support off the page cannot be pinch-zoomed.
            textZoom = 100
            setSupportZoom(false)
            builtInZoomControls = false
            displayZoomControls = false
            cacheMode = WebSettings.LOAD_DEFAULT

            val defaultUA = userAgentString ?: ""
            // Removes any Version/x.y token with its trailing space, then "; wv" or " wv": "a; wv)
            // b Version/4.0 c" becomes "a) b c". A null user agent is treated as "".
            val cleanUA = defaultUA.replace(Regex("Version/[0-9.]+\\s?"), "")
                .replace("; wv", "")
                .replace(" wv", "")
            userAgentString = cleanUA
        }

        // WebView rendering settings
        webView.setLayerType(View.LAYER_TYPE_HARDWARE, null)
        webView.isHorizontalScrollBarEnabled = false
        webView.isVerticalScrollBarEnabled = false
        webView.scrollBarStyle = View.SCROLLBARS_INSIDE_OVERLAY

        // JavaScript interfaces
        val androidBridge = AppLauncherBridge(this)
        // One AppLauncherBridge instance is exposed under three JavaScript names, so calls through
        // any of them share that object's state. Each name appears as a window property in pages
        // loaded after registration.
        webView.addJavascriptInterface(androidBridge, "Payment")
        webView.addJavascriptInterface(androidBridge, "Android")
        webView.addJavascriptInterface(androidBridge, "CFBridge")
        webView.addJavascriptInterface(
            WebToApkInterface(this),
            "WebToApkInterface"
        )
        // NativineAndroid is registered on every popup too, where injectOpenerMock's opener
        // forwards postMessage calls to it.
        webView.addJavascriptInterface(
            NativineAndroidInterface(this),
            "NativineAndroid"
        )

        webView.setOnTouchListener(WebTouchListener())
        webView.addJavascriptInterface(BlobDownloaderInterface(this), "BlobDownloader")

        webView.setDownloadListener(DownloadHandler(this))
        // These clients serve the main WebView only; createPopupWebView gives each popup its own
        // client types.
        webView.webChromeClient = MainWebChromeClient(this)

        webView.webViewClient = MainWebViewClient(this)

        btnRetry.setOnClickListener {

            // Connectivity is checked again on each tap: online restores the WebView and progress
            // bar, offline shows the same offline screen again.
            if (isNetworkAvailable()) {
                noInternetLayout.visibility = View.GONE
                webView.visibility = View.VISIBLE
                progressBar.visibility = View.VISIBLE
                // Started offline, the WebView has no page to reload yet
                if (webView.url == null) forwardReloadHome() else webView.reload()
            } else {
                showNoInternet()
            }

        }

        // Load the start page only when online
        if (isNetworkAvailable()) {
            // A deep link that handleDeepLink does not accept falls back to the home page; when
            // offline, nothing is loaded at all.
            if (!handleDeepLink(intent)) {
                webView.loadUrl("https://app.example/app")
            }
        } else {
            showNoInternet()
        }


        // Back navigation through OnBackPressedCallback
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            // Back press order: the top popup's history, then closing that popup, then the main
            // WebView's history, then finishing the activity. Registered with this activity as
            // owner, the callback is active only while it is at least STARTED.
            override fun handleOnBackPressed() {
                if (popupWebViews.isNotEmpty()) {
                    val popup = popupWebViews.peek()
                    if (popup.canGoBack()) {
                        popup.goBack()
                    } else {
                        removePopupWebView(popup)
                    }
                } else if (webView.canGoBack()) {
                    webView.goBack()
                } else {
                    finish()
                }
            }
        })


        // The ad banner stays hidden
        val adView = findViewById<AdView>(R.id.adView)
        // GONE also removes the banner's space from the layout.
        adView.visibility = View.GONE
        // --------------------------------------------------

        // Failsafe fallback: hide the loader after maximum 10 seconds if WebView/DOM never calls it
        firstLoadLoader.postDelayed({
            // By ten seconds after onCreate, elapsed always exceeds loaderMinDisplayMillis, so
            // this path posts with a delay of 0. After a normal dismissal firstLoadDone is already
            // true and nothing happens.
            if (!firstLoadDone) {
                dismissFirstLoadLoader()
            }
        }, 10_000L)

    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        // setIntent makes later getIntent calls return this intent. The result of handleDeepLink
        // is ignored and there is no connectivity check, so an unmatched link leaves the current
        // page unchanged.
        setIntent(intent)
        handleDeepLink(intent)
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        // Restore camera URIs that may have been lost after process recreation
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // Keys match those written in onSaveInstanceState, and a key never written because its
            // Uri was null restores as null. The typed getParcelable overload exists from Android
            // 13 (TIRAMISU).
            cameraImageUri = savedInstanceState.getParcelable(
                "cameraImageUri", Uri::class.java
            )
            cameraVideoUri = savedInstanceState.getParcelable(
                "cameraVideoUri", Uri::class.java
            )
        } else {
            @Suppress("DEPRECATION")
            cameraImageUri = savedInstanceState.getParcelable("cameraImageUri")
            @Suppress("DEPRECATION")
            cameraVideoUri = savedInstanceState.getParcelable("cameraVideoUri")
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // Only non-null Uris are written, so an absent key on restore means that capture target
        // was never set.
        super.onSaveInstanceState(outState)
        // Keep camera Uris across recreation
        cameraImageUri?.let { outState.putParcelable("cameraImageUri", it) }
        cameraVideoUri?.let { outState.putParcelable("cameraVideoUri", it) }
    }

    fun openFile(file: File, mimeType: String) {
        try {
            // The authority must match a FileProvider declared for "<package>.fileprovider"; a
            // file outside its configured paths throws IllegalArgumentException and ends in the
            // same toast as having no viewer app.
            val uri = FileProvider.getUriForFile(
                this,
                "$packageName.fileprovider",
                file
            )

            val intent = Intent(Intent.ACTION_VIEW)
            intent.setDataAndType(uri, mimeType)
            // The read grant lets the receiving app open the content Uri, and the chooser lets the
            // user pick the viewer each time.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

            startActivity(Intent.createChooser(intent, "Open File"))
        } catch (e: Exception) {
            Toast.makeText(this, "No app found to open this file.", Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Sends a sign-in error to the page. The message is escaped for a single-quoted JS string,
     * backslashes first so the ones added for quotes and line breaks are not doubled again:
     * O'Brien becomes O\'Brien. Whichever of the two window handlers exist is called, and a
     * googleSignInError event with detail.error is always dispatched on document. Posting through
     * runOnUiThread lets any thread call this.
     */
    fun notifyGoogleSignInError(errorMsg: String) {
        // Escape the value for a single-quoted JS string
        val safeMsg = errorMsg.replace("\\", "\\\\").replace("'", "\\'")
            .replace("\n", "\\n").replace("\r", "\\r")
        val js = """
            (function() {
                if (typeof window.onGoogleSignInError === 'function') {
                    window.onGoogleSignInError('$safeMsg');
                }
                if (typeof window.googleSignInErrorCallback === 'function') {
                    window.googleSignInErrorCallback('$safeMsg');
                }
                var event = new CustomEvent('googleSignInError', { detail: { error: '$safeMsg' } });
                document.dispatchEvent(event);
            })();
        """.trimIndent()
        runOnUiThread { webView.evaluateJavascript(js, null) }
    }

    /**
     * Same escaping and UI-thread posting as notifyGoogleSignInError. The token goes to
     * handleCredentialResponse as the credential field, to two plain callbacks, and in a
     * googleSignIn event as detail.idToken; each handler is called only if the page defines it.
     */
    fun notifyGoogleSignInSuccess(idToken: String) {
        // Escape the value for a single-quoted JS string
        val safeToken = idToken.replace("\\", "\\\\").replace("'", "\\'")
            .replace("\n", "\\n").replace("\r", "\\r")
        val js = """
            (function() {
                if (typeof window.handleCredentialResponse === 'function') {
                    window.handleCredentialResponse({ credential: '$safeToken' });
                }
                if (typeof window.onGoogleSignInSuccess === 'function') {
                    window.onGoogleSignInSuccess('$safeToken');
                }
                if (typeof window.googleSignInCallback === 'function') {
                    window.googleSignInCallback('$safeToken');
                }
                
                var event = new CustomEvent('googleSignIn', { detail: { idToken: '$safeToken' } });
                document.dispatchEvent(event);
            })();
        """.trimIndent()
        runOnUiThread { webView.evaluateJavascript(js, null) }
    }

    /**
     * Offline state: hides the WebView and progress bar and shows the retry layout, which btnRetry
     * reverses once a network is available.
     */
    fun showNoInternet() {
        webView.visibility = View.GONE
        noInternetLayout.visibility = View.VISIBLE
        progressBar.visibility = View.GONE
    }

    /**
     * Tries the store app's market: link first; only when no activity handles it does it open the
     * store's web page for the same package.
     */
    fun openPlayStore() {
        val appPackage = packageName
        try {
            startActivity(Intent(Intent.ACTION_VIEW, "market://details?id=$appPackage".toUri()))
        } catch (e: ActivityNotFoundException) {
            startActivity(
                Intent(
                    Intent.ACTION_VIEW,
                    "https://play.google.com/store/apps/details?id=$appPackage".toUri()
                )
            )
        }
    }
}
