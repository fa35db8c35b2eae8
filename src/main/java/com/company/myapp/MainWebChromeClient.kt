/*
 * Connects the main WebView's page events to the activity. Progress drives the progress bar and
 * ends pull-to-refresh, new windows become popup views, and a closed window reloads the main view.
 * File inputs become a system chooser, or a direct capture launch, with the page callback and
 * camera output URIs stored on the activity. Geolocation and camera or microphone requests are
 * granted at once when the OS permissions are already held. Otherwise the request is parked on the
 * activity and a permission launcher is started.
 */
package com.company.myapp

import android.Manifest
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Environment
import android.os.Message
import android.provider.MediaStore
import android.view.View
import android.webkit.GeolocationPermissions
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import java.io.File

class MainWebChromeClient(private val activity: MainActivity) : WebChromeClient() {
    override fun onProgressChanged(view: WebView, newProgress: Int) {
        super.onProgressChanged(view, newProgress)
        activity.progressBar.progress = newProgress
        // At 100 the bar hides and the refresh spinner stops. Any lower value shows the bar again.
        activity.progressBar.visibility = if (newProgress == 100) View.GONE else View.VISIBLE
        if (newProgress == 100) activity.swipeRefreshLayout.isRefreshing = false
    }

    override fun onCreateWindow(view: WebView, isDialog: Boolean, isUserGesture: Boolean, resultMsg: Message): Boolean {
        // Returning true tells WebView a new window will be supplied. resultMsg goes to the
        // activity's popup factory on the UI thread.
        activity.runOnUiThread { MainActivity.createPopupWebView(activity, resultMsg) }
        return true
    }

    override fun onCloseWindow(window: WebView) {
        super.onCloseWindow(window)
        // A closed window sends the main view back to the start page
        activity.runOnUiThread { activity.webView.loadUrl("https://app.example/app") }
    }

    override fun onShowFileChooser(
        webView: WebView,
        filePathCallback: ValueCallback<Array<Uri>>?,
        fileChooserParams: FileChooserParams?
    ): Boolean {
        // A chooser still pending is answered with null before its callback is replaced, so that
        // earlier input is not left waiting.
        activity.filePathCallback?.onReceiveValue(null)
        activity.filePathCallback = filePathCallback

        // Without params, every type is accepted and capture and multiple selection are off.
        val acceptTypes = fileChooserParams?.acceptTypes ?: arrayOf("*/*")
        val captureEnabled = fileChooserParams?.isCaptureEnabled ?: false
        val allowMultiple = fileChooserParams?.mode == FileChooserParams.MODE_OPEN_MULTIPLE

        var acceptAll = acceptTypes.isEmpty()
        var acceptImage = false
        var acceptVideo = false
        var acceptAudio = false

        for (type in acceptTypes) {
            if (type.isEmpty() || type == "*/*") acceptAll = true
            else if (type.startsWith("image/")) acceptImage = true
            else if (type.startsWith("video/")) acceptVideo = true
            else if (type.startsWith("audio/")) acceptAudio = true
        }

        // Every capture intent becomes an extra chooser entry. primaryCaptureIntent is the one
        // launched directly when the page requests capture.
        val captureIntents = mutableListOf<Intent>()
        var primaryCaptureIntent: Intent? = null

        if (acceptAll || acceptImage) {
            val photoCaptureIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
            if (photoCaptureIntent.resolveActivity(activity.packageManager) != null) {
                try {
                    // The photo target is a temp file in app-specific pictures storage, exposed
                    // through the package's FileProvider authority. Its URI is stored on the
                    // activity as well as in EXTRA_OUTPUT.
                    val photoFile = File.createTempFile("IMG_", ".jpg", activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES))
                    val photoUri = FileProvider.getUriForFile(activity, "${activity.packageName}.fileprovider", photoFile)
                    activity.cameraImageUri = photoUri
                    photoCaptureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri)
                    captureIntents.add(photoCaptureIntent)
                    // Photo is the primary capture whenever images or all types are accepted.
                    if (acceptImage || acceptAll) primaryCaptureIntent = photoCaptureIntent
                } catch (e: Exception) { e.printStackTrace() }
            }
        }

        if (acceptAll || acceptVideo) {
            val videoCaptureIntent = Intent(MediaStore.ACTION_VIDEO_CAPTURE)
            if (videoCaptureIntent.resolveActivity(activity.packageManager) != null) {
                try {
                    val videoFile = File.createTempFile("VID_", ".mp4", activity.getExternalFilesDir(Environment.DIRECTORY_MOVIES))
                    val videoUri = FileProvider.getUriForFile(activity, "${activity.packageName}.fileprovider", videoFile)
                    activity.cameraVideoUri = videoUri
                    videoCaptureIntent.putExtra(MediaStore.EXTRA_OUTPUT, videoUri)
                    captureIntents.add(videoCaptureIntent)
                    // Video becomes primary only if no photo intent was chosen and video was named
                    // explicitly. With acceptAll alone it stays a chooser entry.
                    if (primaryCaptureIntent == null && acceptVideo) primaryCaptureIntent = videoCaptureIntent
                } catch (e: Exception) { e.printStackTrace() }
            }
        }

        if (acceptAll || acceptAudio) {
            // Unlike photo and video, no temp file or output URI is prepared for audio.
            val audioCaptureIntent = Intent(android.provider.MediaStore.Audio.Media.RECORD_SOUND_ACTION)
            if (audioCaptureIntent.resolveActivity(activity.packageManager) != null) {
                captureIntents.add(audioCaptureIntent)
                if (primaryCaptureIntent == null && acceptAudio) primaryCaptureIntent = audioCaptureIntent
            }
        }

        if (captureEnabled && primaryCaptureIntent != null) {
            try {
                activity.startActivityForResult(primaryCaptureIntent, activity.FILE_CHOOSER_REQUEST_CODE)
                return true
            } catch (e: ActivityNotFoundException) { }
        }

        val contentSelectionIntent = Intent(Intent.ACTION_GET_CONTENT).apply {
            addCategory(Intent.CATEGORY_OPENABLE)
            type = "*/*"
            if (acceptTypes.isNotEmpty() && !acceptAll) {
                if (acceptTypes.size == 1) type = acceptTypes[0]
                else putExtra(Intent.EXTRA_MIME_TYPES, acceptTypes)
            }
            if (allowMultiple) putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
        }

        val chooserIntent = Intent(Intent.ACTION_CHOOSER).apply {
            putExtra(Intent.EXTRA_INTENT, contentSelectionIntent)
            putExtra(Intent.EXTRA_TITLE, "Select Action")
            // Capture intents appear beside the content picker.
            if (captureIntents.isNotEmpty()) putExtra(Intent.EXTRA_INITIAL_INTENTS, captureIntents.toTypedArray())
        }

        return try {
            activity.startActivityForResult(chooserIntent, activity.FILE_CHOOSER_REQUEST_CODE)
            true
        } catch (e: ActivityNotFoundException) {
            // With nothing to show the chooser, the stored callback is cleared and false reports
            // that it will not be invoked.
            activity.filePathCallback = null
            false
        }
    }

    override fun onGeolocationPermissionsShowPrompt(origin: String?, callback: GeolocationPermissions.Callback?) {
        // Either fine or coarse permission is enough to allow the origin. The final false means
        // the grant is not retained.
        val fine = ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
        val coarse = ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
        if (!fine && !coarse) {
            // The origin and callback wait on the activity for its permission result.
            activity.pendingUrl = origin
            activity.geoCallback = callback
            activity.locationLauncher.launch(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION))
        } else callback?.invoke(origin, true, false)
    }

    override fun onPermissionRequest(request: PermissionRequest?) {
        if (request == null) return
        val requestedResources = request.resources
        val needPermissions = mutableListOf<String>()
        // Only audio and video capture map to OS permissions here. For example, a
        // camera-plus-microphone request with only CAMERA held asks for RECORD_AUDIO alone.
        for (r in requestedResources) {
            if (r == PermissionRequest.RESOURCE_AUDIO_CAPTURE) {
                if (ContextCompat.checkSelfPermission(activity, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) needPermissions.add(Manifest.permission.RECORD_AUDIO)
            } else if (r == PermissionRequest.RESOURCE_VIDEO_CAPTURE) {
                if (ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) needPermissions.add(Manifest.permission.CAMERA)
            }
        }

        // Nothing missing: all requested resources are granted as asked.
        if (needPermissions.isEmpty()) request.grant(requestedResources)
        else {
            // The request is kept so the launcher's result can grant or deny it later.
            activity.pendingPermissionRequest = request
            activity.permissionLauncher.launch(needPermissions.toTypedArray())
        }
    }
}
