// Stand-in for outside code: the result callback type that ActivityResultHandler implements.
package activityresult

interface ResultCallback {
    fun onResult(o: Any?)
}
