package com.company.myapp

import android.view.MotionEvent
import android.view.View

/** Leaves every touch to the WebView. */
class WebTouchListener : View.OnTouchListener {
    override fun onTouch(v: View?, event: MotionEvent?): Boolean = false
}
