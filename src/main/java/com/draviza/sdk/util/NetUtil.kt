/* The device's Wi-Fi MAC address and the kind of network it is on, for analytics. */
package com.draviza.sdk.util

import android.content.Context
import android.net.ConnectivityManager
import java.net.NetworkInterface

object NetUtil {
    // What Android reports to apps since 6.0 when the real address is hidden.
    private const val HIDDEN_MAC = "02:00:00:00:00:00"

    fun mac(context: Context): String = runCatching {
        NetworkInterface.getNetworkInterfaces()?.toList()
            ?.firstOrNull { it.name.equals("wlan0", true) }?.hardwareAddress
            ?.joinToString(":") { "%02X".format(it) }
    }.getOrNull() ?: HIDDEN_MAC

    fun netType(context: Context): String {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val info = cm.activeNetworkInfo
        return when {
            info == null || !info.isConnected -> "NONE"
            info.type == ConnectivityManager.TYPE_WIFI -> "WIFI"
            info.type == ConnectivityManager.TYPE_MOBILE -> "MOBILE"
            else -> info.typeName
        }
    }
}
