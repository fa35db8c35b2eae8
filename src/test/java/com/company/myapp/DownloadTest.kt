/*
 * Robolectric tests of the WebView's download handling. The https test drives the download
 * listener, inspects the DownloadManager request it produced and fires that request's completion
 * broadcast. The blob test checks the script that reads the blob, then calls the BlobDownloader
 * bridge directly with base64, as the page would. Both confirm the saved file is opened through
 * the FileProvider by reading the chooser intent that was started.
 */
package com.company.myapp

import android.app.DownloadManager
import android.content.Intent
import android.os.Environment
import android.util.Base64
import android.util.Pair
import android.webkit.CookieManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowToast
import java.io.File

/** http(s) and blob: downloads. */
@RunWith(RobolectricTestRunner::class)
class DownloadTest {
    @Before
    fun publicFoldersOnExternalStorage() {
        // As on a device: Robolectric keeps its public folders apart from external storage, which the FileProvider covers
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath())
        clearFileProviderRoots()
    }

    private val downloads get() = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)

    /** The file that the app asked to open, through the FileProvider. */
    private fun opened(): String = nextStarted()!!.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.dataString!!

    @Test
    fun `an https download goes to DownloadManager with cookie and user agent, and opens when complete`() {
        val a = launch()
        val url = "https://app.example/files/report.pdf"
        // The cookie stored for the URL must come back as a Cookie header on the request.
        CookieManager.getInstance().setCookie(url, "sid=42")
        a.webView.shadow.downloadListener.onDownloadStart(url, "TestAgent/1", "attachment; filename=report.pdf", "application/pdf", 10)
        val request = shadowOf(a.getSystemService(DownloadManager::class.java)).getRequest(0)
        val shadowRequest = shadowOf(request)
        assertEquals(url, shadowRequest.uri.toString())
        // requestHeaders holds android.util.Pair entries, so the expected headers are built with
        // that type.
        assertTrue(shadowRequest.requestHeaders.containsAll(listOf(Pair("Cookie", "sid=42"), Pair("User-Agent", "TestAgent/1"))))
        assertEquals(File(downloads, "report.pdf").toURI().toString().removePrefix("file:"), shadowRequest.destination.toString().removePrefix("file://"))
        // Download ID 0 matches the first request read back above with getRequest(0).
        a.sendBroadcast(Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0L))
        idle()
        assertEquals("content://com.company.myapp.fileprovider/downloads/report.pdf", opened())
    }

    @Test
    fun `a blob download is read by the page and saved into Downloads, bad data says it failed`() {
        val a = launch()
        a.webView.shadow.downloadListener.onDownloadStart("blob:https://app.example/5f1c", "TestAgent/1", "attachment; filename=notes.txt", "text/plain", 5)
        val script = a.webView.shadow.lastEvaluatedJavascript
        // The script must fetch the blob URL with XHR, then pass the base64 data, the MIME type
        // and the name taken from Content-Disposition to the bridge.
        assertTrue(script.contains("xhr.open('GET', 'blob:https://app.example/5f1c'") && script.contains("BlobDownloader.onDataReceived(base64data, 'text/plain', 'notes.txt')"))
        a.webView.shadow.downloadListener.onDownloadStart("blob:https://app.example/6a2d", "TestAgent/1", "attachment; filename=\"it's.txt\"", "text/plain", 5)
        // A quote in the file name must arrive escaped with a backslash, or it would end the
        // single-quoted JS string early.
        assertTrue(a.webView.shadow.lastEvaluatedJavascript.contains("""'text/plain', 'it\'s.txt');"""))

        val bridge = a.webView.shadow.getJavascriptInterface("BlobDownloader") as BlobDownloaderInterface
        bridge.onDataReceived(Base64.encodeToString("hello".toByteArray(), Base64.DEFAULT), "text/plain", "notes.txt")
        idle()
        assertEquals("hello", File(downloads, "notes.txt").readText())
        assertEquals("content://com.company.myapp.fileprovider/downloads/notes.txt", opened())

        // Percent signs are not valid base64, so decoding throws and the bridge shows the failure
        // toast.
        bridge.onDataReceived("%%not base64%%", "text/plain", "bad.txt")
        idle()
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Download failed"))
    }
}
