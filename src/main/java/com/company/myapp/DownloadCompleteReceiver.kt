package com.company.myapp

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Environment
import java.io.File

class DownloadCompleteReceiver(
    private val activity: MainActivity,
    private val fileName: String,
    private val mimeType: String?
) : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        try {
            val downloadedFile = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), fileName)
            activity.openFile(downloadedFile, mimeType!!)
        } catch (e: Exception) { }

        activity.unregisterReceiver(this)
    }
}
