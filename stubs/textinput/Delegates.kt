// Stand-in for outside code: the text field helpers that ClickAction's clear, click and password toggle act on.
package textinput

import android.widget.EditText

interface ClearTextDelegate {
    val editText: EditText?
    fun refreshState()
}

interface PasswordToggleDelegate {
    val editText: EditText?
    fun refreshState()
}

interface ClickHandler {
    fun handleClick()
}
