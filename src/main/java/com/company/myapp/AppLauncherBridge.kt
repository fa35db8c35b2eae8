/*
 * Lets page JavaScript list the installed apps whose activities handle a given URL and open that
 * URL in a chosen one. Both methods resolve an ACTION_VIEW Intent for the URL through
 * PackageManager; openApp then targets the matching activity explicitly.
 */
package com.company.myapp

import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.net.Uri

import org.json.JSONArray
import org.json.JSONObject

class AppLauncherBridge(private val activity: MainActivity) {


    @android.webkit.JavascriptInterface
    fun getAppList(url: String?): String {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
        val pm = activity.packageManager
        // There is one entry per matching activity, so a package can appear more than once.
        val installedUPIappsList = pm.queryIntentActivities(intent, 0)
        val upipackageJsonArray = JSONArray()
        try {
            for (i in installedUPIappsList.indices) {
                val upAppPackageJson = JSONObject()
                val ri = installedUPIappsList[i]
                val label = activity.packageManager.getApplicationLabel(ri.activityInfo.applicationInfo).toString()
                upAppPackageJson.put("appName", label)
                upAppPackageJson.put("appPackage", ri.activityInfo.packageName)
                upipackageJsonArray.put(upAppPackageJson)
            }
        } catch (e: Exception) {
            // An exception stops the loop and the entries built so far are still returned; no
            // matches give an empty JSON array.
            e.printStackTrace()
        }

        return upipackageJsonArray.toString()
    }

    @android.webkit.JavascriptInterface
    fun openApp(packageName: String?, url: String?): Boolean {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
        val pm: PackageManager = activity.packageManager
        val installedUPIapps = pm.queryIntentActivities(intent, 0)
        var found: ResolveInfo? = null
        for (item in installedUPIapps) {
            // The first handler from the requested package wins; if none matches, false is
            // returned.
            if (item.activityInfo.packageName == packageName) {
                found = item
                break
            }
        }
        if (found != null) {
            try {
                // The Intent is made explicit so it starts that exact activity; a failed start is
                // logged and reported as false.
                intent.setClassName(found.activityInfo.packageName, found.activityInfo.name)
                activity.startActivity(intent)
                return true
            } catch (je: Exception) {
                android.util.Log.d("Exception UPI app", je.message.toString())
            }
        }
        return false
    }

}
