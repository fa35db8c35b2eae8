/*
 * Listens for download-complete broadcasts. When the broadcast's ID matches the download it was
 * built for, it opens the saved file from the public Downloads folder through the activity, then
 * unregisters itself.
 */
package com.company.myapp

import android.app.DownloadManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Environment
import java.io.File

class DownloadCompleteReceiver(
    private val activity: MainActivity,
    private val fileName: String,
    private val mimeType: String?,
    private val downloadId: Long
) : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // Broadcasts for other downloads return here and leave the receiver registered. A missing
        // extra reads as -1.
        if (intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1) != downloadId) return
        try {
            val downloadedFile = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), fileName)
            // A null MIME type falls back to the wildcard.
            activity.openFile(downloadedFile, mimeType ?: "*/*")
        } catch (e: Exception) { }

        activity.unregisterReceiver(this)
    }
}
