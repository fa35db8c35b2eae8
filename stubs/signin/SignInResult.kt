// Stand-in for outside code: a sign-in screen's outcome, the account on success and the status.
package signin

import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.common.api.Status

class SignInResult(val account: GoogleSignInAccount?, val status: Status)
