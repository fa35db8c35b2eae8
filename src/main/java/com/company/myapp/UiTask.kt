/*
 * Runs one UI action on MainActivity, picked by actionId, so a single Runnable class can cover
 * many jobs and chain itself. Action 1 fades the first-load loader and chains action 3, which
 * hides it and sets up an edge-to-edge white window. Action 2 shows the cache bottom sheet, whose
 * confirm button clears the cache on a new thread. Action 4 deletes the cache directories and then
 * reloads on the UI thread, while 5 is that reload and toast alone.
 */
package com.company.myapp

import android.content.DialogInterface
import android.graphics.Color
import android.os.Build
import android.util.TypedValue
import android.view.View
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.TextView
import android.widget.Toast

import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.button.MaterialButton

class UiTask(private val activity: MainActivity, private val actionId: Int) : Runnable {
    override fun run() {
        when (actionId) {
            // Actions 0 and 7 do the same thing.
            0 -> activity.dismissFirstLoadLoader()

            1 -> {
                // The fade lasts 400 ms, and action 3 runs only after it ends.
                activity.firstLoadLoader.animate().alpha(0f).setDuration(400)
                    .withEndAction(UiTask(activity, 3)).start()
            }

            2 -> {
                try {
                    val dialog = BottomSheetDialog(activity)
                    val view = activity.layoutInflater.inflate(R.layout.layout_bottom_sheet_cache, null)
                    dialog.setContentView(view)

                    // The sheet is forced to its expanded state once shown, so the whole sheet is
                    // visible at once.
                    dialog.setOnShowListener(object: DialogInterface.OnShowListener {
                        override fun onShow(dl: DialogInterface) {
                            try {
                                val bottomSheet = (dl as BottomSheetDialog).findViewById<FrameLayout>(R.id.design_bottom_sheet)
                                bottomSheet?.let {
                                    val behavior = com.google.android.material.bottomsheet.BottomSheetBehavior.from(it)
                                    behavior.state = com.google.android.material.bottomsheet.BottomSheetBehavior.STATE_EXPANDED
                                }
                            } catch (e: Exception) {
                                e.printStackTrace()
                            }
                        }
                    })

                    val tvCacheSize = view.findViewById<TextView>(R.id.tvCacheSize)

                    if (tvCacheSize != null) {
                        var totalSize = 0L
                        // shown when the size cannot be measured
                        var cacheSizeText = "0 MB"
                        try {
                            val cacheDir = activity.cacheDir
                            // The size is the sum of the internal, external and code cache
                            // directories; external cache is null when shared storage is
                            // unavailable and is then skipped.
                            totalSize += MainActivity.directorySize(cacheDir)
                            val externalCacheDir = activity.externalCacheDir
                            externalCacheDir?.let { totalSize += MainActivity.directorySize(externalCacheDir) }
                            val codeCacheDir = activity.codeCacheDir
                            if (codeCacheDir != null) {
                                totalSize += MainActivity.directorySize(codeCacheDir)
                            }
                            cacheSizeText = MainActivity.formatBytes(totalSize)
                        } catch (e: Exception) {}
                        // If any measuring step throws, the text keeps 0 MB rather than a partial
                        // sum.
                        tvCacheSize.text = "Current Cache: " + cacheSizeText
                    }

                    val btnCancel = view.findViewById<MaterialButton>(R.id.btnCancel)
                    val btnConfirm = view.findViewById<MaterialButton>(R.id.btnConfirm)

                    btnCancel?.setOnClickListener { dialog.dismiss() }
                    btnConfirm?.setOnClickListener {
                        try {
                            // Clearing runs on its own thread and the dialog closes at once
                            // without waiting; the catch covers only starting the thread.
                            Thread { activity.clearWebViewCache() }.start()
                            dialog.dismiss()
                        } catch (e: Exception) {
                            e.printStackTrace()
                            Toast.makeText(activity, "Error clearing cache", Toast.LENGTH_SHORT).show()
                        }
                    }
                    dialog.show()
                } catch (e: Exception) {
                    e.printStackTrace()
                    Toast.makeText(activity, "Error clearing cache", Toast.LENGTH_SHORT).show()
                }
            }

            3 -> {
                activity.firstLoadLoader.visibility = View.GONE

                try {
                    val typedValue = TypedValue()
                    activity.theme.resolveAttribute(android.R.attr.windowBackground, typedValue, true)
                    // A resourceId of 0 means windowBackground is not a resource reference, so
                    // white is used, as it is after any failure.
                    if (typedValue.resourceId != 0) {
                        activity.window.setBackgroundDrawableResource(typedValue.resourceId)
                    } else {
                        activity.window.setBackgroundDrawableResource(android.R.color.white)
                    }
                } catch (e: Exception) {
                    activity.window.setBackgroundDrawableResource(android.R.color.white)
                }
                // From API 30 the window stops fitting system windows; older versions get the same
                // layout through the stable, hide-navigation and fullscreen layout flags.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    activity.window.setDecorFitsSystemWindows(false)
                } else {
                    @Suppress("DEPRECATION")
                    activity.window.decorView.systemUiVisibility = activity.window.decorView.systemUiVisibility or
                            View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                            View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                            View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                }
                // Bar colors are set to white only below API 35.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.VANILLA_ICE_CREAM) {
                    try {
                        activity.window.statusBarColor = Color.parseColor("#FFFFFF")
                    } catch (e: Exception) { }
                    try {
                        activity.window.navigationBarColor = Color.parseColor("#FFFFFF")
                    } catch (e: Exception) { }
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    try {
                        // Turning off contrast enforcement keeps the system from adding its own
                        // scrim behind the bars.
                        activity.window.isStatusBarContrastEnforced = false
                        activity.window.isNavigationBarContrastEnforced = false
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
                run {
                    val sdk = Build.VERSION.SDK_INT
                    val flags = activity.window.decorView.systemUiVisibility
                    var newFlags = flags
                    // Light bars get dark icons: the light status bar flag is set when the default
                    // color is light and cleared otherwise, and the same is done for the
                    // navigation bar from API 26, where its flag exists.
                    if (MainActivity.isDefaultColorLight()) {
                        newFlags = newFlags or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
                    } else {
                        newFlags = newFlags and View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR.inv()
                    }
                    if (sdk >= Build.VERSION_CODES.O) {
                        if (MainActivity.isDefaultColorLight()) {
                            newFlags = newFlags or View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR
                        } else {
                            newFlags = newFlags and View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR.inv()
                        }
                    }
                    // All flag changes are collected first and written back in a single
                    // assignment.
                    activity.window.decorView.systemUiVisibility = newFlags
                }
            }

            4 -> {
                try {
                    // deleteRecursively removes each directory itself along with its contents, and
                    // a partial failure is ignored.
                    activity.cacheDir.deleteRecursively()
                    activity.externalCacheDir?.deleteRecursively()
                    activity.codeCacheDir?.deleteRecursively()
                } catch (e: Exception) {
                    e.printStackTrace()
                }

                // Reload and toast are posted to the UI thread, so the deletion can run off it.
                activity.runOnUiThread {
                    activity.webView.reload()
                    Toast.makeText(activity, "App cache cleared successfully!", Toast.LENGTH_SHORT).show()
                }
            }
            5 -> {
                // Same reload and toast as action 4, without deleting anything and without posting
                // to the UI thread.
                activity.webView.reload()
                Toast.makeText(activity, "App cache cleared successfully!", Toast.LENGTH_SHORT).show()
            }
            6 -> {
                // Clearing FLAG_SECURE allows screenshots and display on non-secure screens again.
                activity.window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
            }
            7 -> {
                activity.dismissFirstLoadLoader()
            }
            8 -> {
                Toast.makeText(activity, "Google Sign-In is not configured for this app.", Toast.LENGTH_LONG).show()
                // Besides the toast, the sign-in flow is told of the missing configuration through
                // the usual error path.
                activity.notifyGoogleSignInError("Google Sign-In Web Client ID not configured")
            }
            // Action 9 does nothing; any unmatched id reloads home through forwardReloadHome.
            9 -> {
            }
            else -> activity.forwardReloadHome()
        }
    }
}
