/* The application context for code that has none at hand: saved at SDK init, else the running Application. */
package com.draviza.sdk.util

import android.annotation.SuppressLint
import android.content.Context

object ContextUtil {
    @SuppressLint("StaticFieldLeak")
    private var saved: Context? = null

    fun setContext(context: Context) {
        saved = context.applicationContext ?: context
    }

    /** The saved context, unless another Application runs now (a test host starts one per test). */
    @SuppressLint("PrivateApi")
    fun getContext(): Context {
        val running = Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null) as Context?
        val context = saved
        return if (context == null || (running != null && running !== context)) running!! else context
    }
}
