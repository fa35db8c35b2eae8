/*
 * Tests Google sign-in for the page through the WebToApkInterface bridge: googleSignIn starts the
 * sign-in screen for a result, and the answer comes back as a script run in the main WebView.
 * signIn drives that round trip and returns the last evaluated script, so each test reads what the
 * page receives on success, on an error status, on missing data or on a cancel.
 */
package com.company.myapp

import android.app.Activity
import android.content.Intent
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.common.api.Status
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Google sign-in for the page, on the sign-in stand-in. */
@RunWith(RobolectricTestRunner::class)
class SignInTest {
    /** The page asks for sign-in, the sign-in screen answers; gives the script that reached the page. */
    private fun MainActivity.signIn(resultCode: Int, data: Intent?): String {
        (webView.shadow.getJavascriptInterface("WebToApkInterface") as WebToApkInterface).googleSignIn()
        idle()
        // The sign-in Intent carries the web client ID from default_web_client_id as its
        // serverClientId extra.
        val screen = shadowOf(this).nextStartedActivityForResult.intent
        assertEquals(GoogleSignIn.ACTION_SIGN_IN, screen.action)
        assertEquals(getString(R.string.default_web_client_id), screen.getStringExtra("serverClientId"))
        // receiveResult hands the result code and data to the activity, whose reply to the page is
        // the last JavaScript evaluated.
        shadowOf(this).receiveResult(screen, resultCode, data)
        return webView.shadow.lastEvaluatedJavascript
    }

    @Test
    fun `the page gets the ID token of the signed-in account`() {
        val page = launch().signIn(Activity.RESULT_OK, Intent().putExtra("googleSignInAccount", GoogleSignInAccount("id-token-1")))
        // On success the token reaches the page twice: as the credential passed to
        // handleCredentialResponse and as the idToken of a googleSignIn CustomEvent.
        assertTrue(page, page.contains("window.handleCredentialResponse({ credential: 'id-token-1' })"))
        assertTrue(page.contains("new CustomEvent('googleSignIn', { detail: { idToken: 'id-token-1' } })"))
    }

    @Test
    fun `an error status, a result without data and a cancel each give the page the error`() {
        val a = launch()
        // An error status puts its code into the message; a RESULT_OK with no data and a cancel
        // each reach onGoogleSignInError too, and the cancel message quotes result code 0.
        val failed = a.signIn(Activity.RESULT_OK, Intent().putExtra("googleSignInStatus", Status(12501)))
        assertTrue(failed, failed.contains("window.onGoogleSignInError('Google sign-in failed: 12501"))
        assertTrue(a.signIn(Activity.RESULT_OK, null).contains("onGoogleSignInError('Google sign-in failed: 8"))
        assertTrue(a.signIn(Activity.RESULT_CANCELED, null).contains("onGoogleSignInError('Sign-in cancelled or failed (result code: 0)')"))
    }

    @Test
    fun `without a web client ID the user is told and the page gets the error`() {
        // The shipped ID is a placeholder that a test cannot blank: this runs the step googleSignIn takes for a blank one
        val a = launch()
        // run is called directly on the test thread, so the toast and the error script are in
        // place without idle.
        UiTask(a, 8).run()
        assertEquals("Google Sign-In is not configured for this app.", ShadowToast.getTextOfLatestToast())
        assertTrue(a.webView.shadow.lastEvaluatedJavascript.contains("onGoogleSignInError('Google Sign-In Web Client ID not configured')"))
    }
}
