/*
 * Decodes a base64 blob download sent from the page and writes it under the page's file name into
 * the public Downloads folder. It then shows a toast and asks the activity to open it. Any
 * exception, such as bad base64, ends in a failure toast instead.
 */
package com.company.myapp

import android.os.Environment
import android.util.Base64
import android.webkit.JavascriptInterface
import android.widget.Toast

import java.io.File

/** The BlobDownloader bridge: saves a blob: download that the page read as base64 into Downloads and opens it. */
class BlobDownloaderInterface(private val activity: MainActivity) {
    @JavascriptInterface
    fun onDataReceived(base64data: String, mimeType: String, fileName: String) {
        try {
            val bytes = Base64.decode(base64data, Base64.DEFAULT)
            val dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
            dir.mkdirs()
            val file = File(dir, fileName)
            file.writeBytes(bytes)
            // JavaScript bridge calls arrive off the main thread, so the toasts and the openFile
            // call are posted to the UI thread.
            activity.runOnUiThread {
                Toast.makeText(activity, "$fileName saved to Downloads", Toast.LENGTH_SHORT).show()
                activity.openFile(file, mimeType)
            }
        } catch (e: Exception) {
            activity.runOnUiThread {
                Toast.makeText(activity, "Download failed: ${e.message}", Toast.LENGTH_LONG).show()
            }
        }
    }
}
