/*
 * Routes activity and permission results, chosen by the kind fixed at construction, to three
 * handlers that report back to MainActivity. A sign-in result becomes a GoogleSignInResult, then
 * an already completed Task that is read back, so success and failure share one try/catch. The
 * permission handlers answer pending state the activity stored before asking (a geolocation
 * callback with its URL, or a WebView PermissionRequest) and then clear it.
 */
package com.company.myapp

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.webkit.PermissionRequest

import androidx.activity.result.ActivityResult
import androidx.core.content.ContextCompat

import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInResult
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.ResolvableApiException
import com.google.android.gms.common.api.Status
import com.google.android.gms.tasks.TaskCompletionSource

import activityresult.ResultCallback
import callbacks.ResultListener
import callbacks.ValueListener

class ActivityResultHandler(private val activity: MainActivity, private val kind: Int) : ResultCallback, ResultListener, ValueListener {
    /**
     * Kind 0 expects an ActivityResult, kind 1 the location permission map and every other kind
     * the media permission map.
     */
    override fun onResult(o: Any?) {
        when (kind) {
            0 -> {
                onSignInResult(o as ActivityResult)
            }
            1 -> {
                onLocationPermissionResult(o as Map<String, Boolean>)
            }
            else -> {
                onMediaPermissionResult(o as Map<String, Boolean>)
            }
        }
    }

    fun onSignInResult(result: ActivityResult) {
        // Any code other than RESULT_OK, such as a cancel, reports the numeric code and returns
        // before a Task is built.
        val signInResult = if (result.resultCode == Activity.RESULT_OK) {
            val signInIntent: Intent? = result.data
            if (signInIntent == null) {
                GoogleSignInResult(null, Status.RESULT_INTERNAL_ERROR)
            } else {
                // The status extra only matters when no account extra is present; if it is missing
                // too, RESULT_INTERNAL_ERROR is used.
                val status = signInIntent.getParcelableExtra<Status>("googleSignInStatus")
                val account = signInIntent.getParcelableExtra<GoogleSignInAccount>("googleSignInAccount")
                if (account != null) {
                    GoogleSignInResult(account, Status.RESULT_SUCCESS)
                } else {
                    GoogleSignInResult(null, status ?: Status.RESULT_INTERNAL_ERROR)
                }
            }
        } else {
            activity.notifyGoogleSignInError("Sign-in cancelled or failed (result code: ${result.resultCode})")
            return
        }

        val status = signInResult.status
        val googleSignInAccount: GoogleSignInAccount? = signInResult.signInAccount
        // Codes of zero or below count as success, so RESULT_SUCCESS (code 0) plus an account
        // yields a successful Task.
        val taskSource = if (status.statusCode <= 0 && googleSignInAccount != null) {
            TaskCompletionSource<GoogleSignInAccount>().apply { setResult(googleSignInAccount) }
        } else {
            // ResolvableApiException extends ApiException, so both failure Tasks land in the first
            // catch below.
            if (status.resolution != null) {
                TaskCompletionSource<GoogleSignInAccount>().apply { setException(ResolvableApiException(status)) }
            } else {
                TaskCompletionSource<GoogleSignInAccount>().apply { setException(ApiException(status)) }
            }
        }
        try {
            // The Task is already complete, so getResult returns at once with the account or
            // rethrows the stored ApiException.
            val account = taskSource.task.getResult(ApiException::class.java)
            val idToken = account?.idToken
            if (idToken != null) {
                activity.notifyGoogleSignInSuccess(idToken)
            } else {
                activity.notifyGoogleSignInError("ID Token is null")
            }
        } catch (apiEx: ApiException) {
            val statusCode = apiEx.status.statusCode
            val statusMessage = apiEx.message
            activity.notifyGoogleSignInError("Google sign-in failed: $statusCode ($statusMessage)")
        } catch (e: Exception) {
            activity.notifyGoogleSignInError("Google sign-in error: ${e.message}")
        }
    }

    fun onLocationPermissionResult(permissions: Map<String, Boolean>) {
        // A permission missing from the map counts as denied.
        val fineLocationGranted = permissions[Manifest.permission.ACCESS_FINE_LOCATION] ?: false
        val coarseLocationGranted = permissions[Manifest.permission.ACCESS_COARSE_LOCATION] ?: false
        val callback = activity.geoCallback
        // With no pending callback the result is ignored.
        if (callback != null) {
            // Fine or coarse access alone is enough to allow geolocation.
            if (fineLocationGranted || coarseLocationGranted) {
                callback.invoke(activity.pendingUrl, true, false)
            } else {
                callback.invoke(activity.pendingUrl, false, false)
            }
            // Clearing both fields keeps a later result from answering the same callback again.
            activity.pendingUrl = null
            activity.geoCallback = null
        }
    }

    fun onMediaPermissionResult(perms: Map<String, Boolean>) {
        val request = activity.pendingPermissionRequest ?: return
        val grantedResources = mutableListOf<String>()
        // A resource is granted if this result allowed its Android permission or the app already
        // holds it; a page asking for audio and video after only the camera was allowed gets just
        // RESOURCE_VIDEO_CAPTURE.
        for (resource in request.resources) {
            when (resource) {
                PermissionRequest.RESOURCE_AUDIO_CAPTURE -> {
                    if (perms[Manifest.permission.RECORD_AUDIO] == true ||
                        ContextCompat.checkSelfPermission(
                            activity,
                            Manifest.permission.RECORD_AUDIO
                        ) == PackageManager.PERMISSION_GRANTED
                    ) {
                        grantedResources.add(resource)
                    }
                }

                PermissionRequest.RESOURCE_VIDEO_CAPTURE -> {
                    if (perms[Manifest.permission.CAMERA] == true ||
                        ContextCompat.checkSelfPermission(
                            activity,
                            Manifest.permission.CAMERA
                        ) == PackageManager.PERMISSION_GRANTED
                    ) {
                        grantedResources.add(resource)
                    }
                }

                else -> {
                }
            }
        }
        // Other resource types are never granted; with nothing granted the request is denied, and
        // the pending request is cleared either way.
        if (grantedResources.isNotEmpty()) {
            request.grant(grantedResources.toTypedArray())
        } else {
            request.deny()
        }
        activity.pendingPermissionRequest = null
    }
}
