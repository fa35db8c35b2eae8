// Stand-in for Google sign-in (a sign-in service is not rebuilt): the Intent of the
// sign-in screen for a web client ID. The screen answers with the extras googleSignInAccount and googleSignInStatus.
package com.google.android.gms.auth.api.signin

import android.content.Context
import android.content.Intent

object GoogleSignIn {
    const val ACTION_SIGN_IN = "com.google.android.gms.auth.GOOGLE_SIGN_IN"

    fun getSignInIntent(context: Context, webClientId: String): Intent =
        Intent(ACTION_SIGN_IN).setPackage("com.google.android.gms").putExtra("serverClientId", webClientId)
}
