// Stand-in for outside code: the listener types that ActivityResultHandler implements.
package callbacks

interface ResultListener {
    fun onResult(o: Any?)
}

interface ValueListener {
    fun onResult(o: Any?)
}
