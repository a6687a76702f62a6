/* Tap debounce: isOneClick() is false for a second tap within a short interval of the last accepted one. */
package com.draviza.sdk.ui

import android.os.SystemClock

object UIUtils {
    private const val INTERVAL = 500L
    private var lastClick = 0L

    fun isOneClick(): Boolean {
        val now = SystemClock.elapsedRealtime()
        if (lastClick != 0L && now >= lastClick && now - lastClick < INTERVAL) return false
        lastClick = now
        return true
    }
}
