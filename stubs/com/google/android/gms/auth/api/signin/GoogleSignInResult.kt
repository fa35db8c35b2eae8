// Stand-in for Google sign-in's result (a sign-in service is not rebuilt): the account on success and the status.
package com.google.android.gms.auth.api.signin

import com.google.android.gms.common.api.Status

class GoogleSignInResult(val signInAccount: GoogleSignInAccount?, val status: Status)
