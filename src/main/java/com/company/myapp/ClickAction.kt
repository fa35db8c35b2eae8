/*
 * One click listener that picks its behavior from kind and casts target to match: dismiss a bottom
 * sheet, retry loading the WebView, clear a text field, forward to a ClickHandler or toggle
 * password masking.
 */
package com.company.myapp

import android.text.method.PasswordTransformationMethod
import android.view.View

import com.google.android.material.bottomsheet.BottomSheetDialog
import textinput.ClearTextDelegate
import textinput.ClickHandler
import textinput.PasswordToggleDelegate

class ClickAction(private val kind: Int, private val target: Any) : View.OnClickListener {
    override fun onClick(v: View) {
        when (kind) {
            0 -> {
                (target as BottomSheetDialog).dismiss()
            }
            1 -> {
                val mainActivity = target as MainActivity
                // Retry only acts when the network is back; otherwise the offline layout stays.
                if (mainActivity.isNetworkAvailable()) {
                    mainActivity.noInternetLayout.visibility = View.GONE
                    mainActivity.webView.visibility = View.VISIBLE
                    mainActivity.webView.reload()
                }
            }
            2 -> {
                val holder = target as ClearTextDelegate
                val edit = holder.editText
                edit?.let {
                    val text = it.text
                    // Focus moves to the field only if the clicked view had it, before the text is
                    // cleared and the holder refreshes its state.
                    val wasFocused = v.hasFocus()
                    if (wasFocused) it.requestFocus()
                    text?.clear()
                    holder.refreshState()
                }
            }
            3 -> {
                val holder = target as ClickHandler
                holder.handleClick()
            }
            else -> {
                val holder = target as PasswordToggleDelegate
                holder.editText?.let {
                    val sel = it.selectionEnd
                    // A masked field becomes plain text and any other field becomes masked.
                    if (it.transformationMethod is PasswordTransformationMethod) {
                        it.transformationMethod = null
                    } else {
                        it.transformationMethod = PasswordTransformationMethod.getInstance()
                    }
                    // The saved cursor end is restored after the transformation changes; -1 means
                    // no selection, so it is skipped.
                    if (sel >= 0) it.setSelection(sel)
                    holder.refreshState()
                }
            }
        }
    }
}
