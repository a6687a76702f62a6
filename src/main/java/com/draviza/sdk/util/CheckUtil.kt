/* Tells whether the device looks rooted: a test-keys build or an su binary in a usual place. */
package com.draviza.sdk.util

import android.os.Build
import java.io.File

object CheckUtil {
    private val suPaths = listOf("/system/bin/su", "/system/xbin/su", "/sbin/su", "/system/app/Superuser.apk")

    fun isRooted(): Boolean =
        Build.TAGS?.contains("test-keys") == true || suPaths.any { File(it).exists() }
}
