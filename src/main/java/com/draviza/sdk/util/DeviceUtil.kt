// Device facts for login and analytics: the install's UUID, model, screen, OS, device id and advertising
// id; what it learns it also records in Device.
package com.draviza.sdk.util

import android.content.Context
import android.os.Build
import android.provider.Settings
import com.draviza.sdk.google.AdsIdentifier
import com.draviza.sdk.model.Device
import com.draviza.sdk.model.HttpHeader
import java.util.UUID

object DeviceUtil {
    /** One random UUID per install, created on first use and kept. */
    @Synchronized
    fun getUUID(context: Context): String {
        val sp = context.getSharedPreferences("bbg_sdk_device", Context.MODE_PRIVATE)
        val uuid = sp.getString("uuid", null) ?: UUID.randomUUID().toString().also {
            sp.edit().putString("uuid", it).apply()
        }
        Device.uuid = uuid
        return uuid
    }

    fun deviceModel(): String = Build.MODEL ?: ""

    fun resolution(context: Context): String =
        context.resources.displayMetrics.let { "${it.widthPixels}x${it.heightPixels}" }

    fun os(): String = "android"

    fun osVersion(context: Context): String = Build.VERSION.RELEASE ?: ""

    /** The advertising id, else the SDK's device id, else the Android id, else the install UUID. */
    fun deviceId(context: Context): String {
        Device.androidId = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
        return listOf(Device.googleAdId, HttpHeader.getDevUniqueId(), Device.androidId)
            .firstOrNull { !it.isNullOrEmpty() } ?: getUUID(context)
    }

    /** Looks up the advertising id and then calls back, found or not. */
    fun googleAdId(context: Context, callback: () -> Unit) {
        var called = false
        try {
            AdsIdentifier.getAdid(context) { id ->
                if (!id.isNullOrEmpty()) Device.googleAdId = id
                called = true
                callback()
            }
        } catch (e: Exception) {
            if (!called) callback()
        }
    }
}
