/*
 * Checks how MainActivity's WebChromeClient answers the page's requests for files, camera capture,
 * geolocation, and camera or microphone. File choosers go out as activity-for-result Intents, and
 * receiveResult feeds the answer back, so pageCallback records the resulting Uri list in files.
 * Permission paths run through answer, which plays the system permission dialog and delivers
 * onRequestPermissionsResult before the test reads what the page was told.
 */
package com.company.myapp

import android.Manifest
import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.content.pm.ProviderInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore
import android.webkit.GeolocationPermissions
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebChromeClient.FileChooserParams
import androidx.core.content.FileProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

/** File upload with capture, geolocation, camera and microphone for the page. */
@RunWith(RobolectricTestRunner::class)
class PermissionsTest {
    /**
     * This starts as an empty list rather than null, so assertNull after a cancel proves that the
     * callback ran with null.
     */
    private var files: List<Uri>? = listOf()
    /**
     * The safe call keeps a null answer as null instead of turning it into an empty list.
     */
    private val pageCallback = ValueCallback<Array<Uri>> { files = it?.toList() }

    /**
     * This builds FileChooserParams the way a page's file input would describe them: one accept
     * type plus flags for multiple selection and capture; createIntent gives a plain GET_CONTENT
     * Intent.
     */
    private fun chooser(accept: String, multiple: Boolean = false, capture: Boolean = false) = object : FileChooserParams() {
        override fun getMode() = if (multiple) MODE_OPEN_MULTIPLE else MODE_OPEN
        override fun getAcceptTypes() = arrayOf(accept)
        override fun isCaptureEnabled() = capture
        override fun getTitle() = null
        override fun getFilenameHint() = null
        override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT)
    }

    /** The user answers the permission dialog: [allowed] granted, the rest denied. */
    private fun MainActivity.answer(vararg allowed: String) {
        // lastRequestedPermission holds the request code and permissions of the most recent
        // requestPermissions call.
        val asked = shadowOf(this).lastRequestedPermission
        shadowOf(app).grantPermissions(*allowed)
        // The results line up index by index with the asked permissions; called with no arguments,
        // every permission is denied.
        val results = asked.requestedPermissions.map { if (it in allowed) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED }
        ReflectionHelpers.setField(this, "mHasCurrentPermissionsRequest", false) // as the system's dispatch does
        onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, results.toIntArray())
        idle()
    }

    @Test
    fun `a file input gets the picked files, or none when cancelled`() {
        val a = launch()
        a.webView.shadow.webChromeClient.onShowFileChooser(a.webView, pageCallback, chooser("image/*", multiple = true))
        val picker = shadowOf(a).nextStartedActivityForResult
        assertEquals(Intent.ACTION_CHOOSER, picker.intent.action)
        val picked = listOf(Uri.parse("content://media/1"), Uri.parse("content://media/2"))
        // Multiple picks come back as ClipData items rather than as the result's data Uri, and the
        // callback receives them in order.
        val clip = ClipData.newRawUri("", picked[0]).apply { addItem(ClipData.Item(picked[1])) }
        shadowOf(a).receiveResult(picker.intent, Activity.RESULT_OK, Intent().apply { clipData = clip })
        assertEquals(picked, files)

        a.webView.shadow.webChromeClient.onShowFileChooser(a.webView, pageCallback, chooser("*/*"))
        // A cancelled result with no data gives the page null.
        shadowOf(a).receiveResult(shadowOf(a).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        assertNull(files)
    }

    @Test
    fun `a capture input opens the camera and gets the photo it wrote`() {
        // The static roots are cleared and the provider is rebuilt for this authority, so the Uri
        // it hands out points into this test's own files directory.
        clearFileProviderRoots()
        Robolectric.buildContentProvider(FileProvider::class.java)
            .create(ProviderInfo().apply { authority = "com.company.myapp.fileprovider"; grantUriPermissions = true })
        val a = launch()
        val camera = ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "com.camera"; name = "Camera" } }
        // Registering an activity for ACTION_IMAGE_CAPTURE lets the capture input start the camera
        // instead of a picker.
        shadowOf(a.packageManager).addResolveInfoForIntent(Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera)
        a.webView.shadow.webChromeClient.onShowFileChooser(a.webView, pageCallback, chooser("image/*", capture = true))
        val capture = shadowOf(a).nextStartedActivityForResult.intent
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.action)
        // single() asserts that the activity created exactly one file in the Pictures folder; the
        // test writes the photo bytes into it, and the camera result carries no data, so the page
        // gets cameraImageUri.
        a.getExternalFilesDir(Environment.DIRECTORY_PICTURES)!!.listFiles()!!.single().writeBytes(ByteArray(10))
        shadowOf(a).receiveResult(capture, Activity.RESULT_OK, null)
        assertEquals(listOf(a.cameraImageUri), files)
    }

    @Test
    fun `geolocation asks for the permission when missing and answers the page with the choice`() {
        val a = launch()
        val answers = mutableListOf<Boolean>()
        // Only answers for the asked origin are recorded.
        val callback = GeolocationPermissions.Callback { origin, allow, _ -> if (origin == "https://app.example") answers += allow }
        val chrome = a.webView.shadow.webChromeClient
        chrome.onGeolocationPermissionsShowPrompt("https://app.example", callback)
        // The first prompt is denied, so the page is told false; granting coarse location alone
        // gives true, and the third prompt answers true with no further dialog because the
        // permission is already held.
        a.answer()
        chrome.onGeolocationPermissionsShowPrompt("https://app.example", callback)
        a.answer(Manifest.permission.ACCESS_COARSE_LOCATION)
        chrome.onGeolocationPermissionsShowPrompt("https://app.example", callback)
        assertEquals(listOf(false, true, true), answers)
    }

    @Test
    fun `camera and microphone requests grant what the user allowed and deny when nothing is`() {
        val a = launch()
        val answers = mutableListOf<List<String>>()
        // Each call sends a fresh request for video and audio capture; grant records the granted
        // resources and deny records an empty list.
        fun pageAsks() = a.webView.shadow.webChromeClient.onPermissionRequest(object : PermissionRequest() {
            override fun getOrigin() = Uri.parse("https://app.example")
            override fun getResources() = arrayOf(RESOURCE_VIDEO_CAPTURE, RESOURCE_AUDIO_CAPTURE)
            override fun grant(resources: Array<String>) { answers += resources.toList() }
            override fun deny() { answers += listOf<String>() }
        })
        pageAsks()
        a.answer()
        pageAsks()
        // With only CAMERA granted, just RESOURCE_VIDEO_CAPTURE reaches the page; with nothing
        // granted, the whole request was denied.
        a.answer(Manifest.permission.CAMERA)
        assertEquals(listOf(listOf(), listOf(PermissionRequest.RESOURCE_VIDEO_CAPTURE)), answers)
    }
}
