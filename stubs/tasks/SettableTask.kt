// Stand-in for outside code: a task completed by hand with a result or an exception.
package tasks

class SettableTask<T> {
    private var result: T? = null
    private var exception: Exception? = null

    fun setResult(value: T) {
        result = value
    }

    fun setException(e: Exception) {
        exception = e
    }

    /** The result set, or throws the exception set. */
    fun getResult(): T? {
        exception?.let { throw it }
        return result
    }
}
