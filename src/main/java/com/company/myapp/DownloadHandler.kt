/*
 * Handles WebView download requests along two paths chosen by URL scheme. A blob: URL exists only
 * inside the page, so a script is injected that reads the blob there and hands it back as base64
 * to the BlobDownloader object. Any other URL is queued with DownloadManager, and a
 * DownloadCompleteReceiver is registered with the returned id.
 */
package com.company.myapp

import android.app.DownloadManager
import android.content.Context
import android.content.IntentFilter
import android.net.Uri
import android.os.Environment
import android.webkit.CookieManager
import android.webkit.DownloadListener
import android.webkit.URLUtil
import android.widget.Toast

class DownloadHandler(private val activity: MainActivity) : DownloadListener {
    override fun onDownloadStart(
        url: String?,
        userAgent: String?,
        contentDisposition: String?,
        mimetype: String?,
        contentLength: Long
    ) {
        if (url!!.startsWith("blob:")) {
            // guessFileName derives the name from Content-Disposition, the URL and the MIME type.
            val fileName = URLUtil.guessFileName(url, contentDisposition, mimetype)
            // Escape the name for a single-quoted JS string
            val jsFileName = fileName.replace("\\", "\\\\").replace("'", "\\'")
            // The script only calls back on HTTP status 200; splitting the data URL on its comma
            // drops the header and leaves the base64 payload.
            val js = "\n                    (function() {\n                        var xhr = new XMLHttpRequest();\n                        xhr.open('GET', '$url', true);\n                        xhr.responseType = 'blob';\n                        xhr.onload = function() {\n                            if (xhr.status === 200) {\n                                var reader = new FileReader();\n                                reader.onloadend = function() {\n                                    var base64data = reader.result.split(',')[1];\n                                    BlobDownloader.onDataReceived(base64data, '$mimetype', '$jsFileName');\n                                };\n                                reader.readAsDataURL(xhr.response);\n                            }\n                        };\n                        xhr.send();\n                    })();\n                ".trimIndent()

            activity.webView.evaluateJavascript(js, null)
            Toast.makeText(activity, "Preparing $fileName...", Toast.LENGTH_SHORT).show()
        } else {
            try {
                val request = DownloadManager.Request(Uri.parse(url))
                val fileName = URLUtil.guessFileName(url, contentDisposition, mimetype)
                request.setMimeType(mimetype)

                // Forwarding the WebView cookies and user agent lets the download use the page's
                // session.
                val cookies = CookieManager.getInstance().getCookie(url)
                request.addRequestHeader("Cookie", cookies)
                request.addRequestHeader("User-Agent", userAgent)
                request.setDescription("Downloading file...")
                request.setTitle(fileName)
                // The file goes to the public Downloads folder under the guessed name, with a
                // notification on completion.
                request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName)
                val dm = activity.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
                val downloadId = dm.enqueue(request)

                Toast.makeText(activity, "Downloading $fileName...", Toast.LENGTH_SHORT).show()
                val filter = IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                // A new receiver is registered for each download and given the file name, MIME
                // type and queue id.
                val receiver = DownloadCompleteReceiver(activity, fileName, mimetype, downloadId)
                activity.registerReceiver(receiver, filter)

            } catch (e: Exception) {
                // Any failure while building or queueing the request, such as an unparseable URL,
                // ends in a long toast with the message.
                Toast.makeText(activity, "Download failed: ${e.message}", Toast.LENGTH_LONG).show()
            }
        }
    }
}
