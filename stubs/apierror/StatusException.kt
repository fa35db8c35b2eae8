// Stand-in for outside code: the exceptions that carry a failed sign-in Status.
package apierror

import com.google.android.gms.common.api.Status

open class StatusException(val status: Status) : Exception("status code ${status.s}")

class ResolvableStatusException(status: Status) : StatusException(status)
