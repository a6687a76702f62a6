/* Reads the advertising id off the main thread and calls back on the main thread (device UUID when Play services have none). */
package com.draviza.sdk.google

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.draviza.sdk.util.DeviceUtil
import com.draviza.sdk.util.LogUtil
import com.google.android.gms.ads.identifier.AdvertisingIdClient

object AdsIdentifier {
    fun getAdid(context: Context, callback: (String?) -> Unit) {
        val app = context.applicationContext
        Thread {
            val id = try {
                AdvertisingIdClient.getAdvertisingIdInfo(app).id
            } catch (e: Exception) {
                LogUtil.e("advertising id unavailable: $e")
                null
            }
            Handler(Looper.getMainLooper()).post {
                callback(if (id.isNullOrEmpty()) DeviceUtil.getUUID(app) else id)
            }
        }.start()
    }
}
