/* The SDK's log: debug and info lines only while opened (setOpen), errors always. */
package com.draviza.sdk.util

import android.content.Context
import android.os.Environment
import android.util.Log

object LogUtil {
    private const val TAG = "BBG_SDK"
    private var opened = false

    fun isOpen(): Boolean = opened

    fun setOpen(open: Boolean) {
        opened = open
    }

    fun d(msg: String) {
        if (opened) Log.d(TAG, msg)
    }

    fun i(msg: String) {
        if (opened) Log.i(TAG, msg)
    }

    fun e(msg: String) {
        Log.e(TAG, msg)
    }

    /** Whether log files can go to the app's external files folder (storage mounted and present). */
    fun logToFile(context: Context): Boolean =
        Environment.getExternalStorageState() == Environment.MEDIA_MOUNTED &&
            context.getExternalFilesDir(null) != null
}
