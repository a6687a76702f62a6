/* Device identifiers that TraceUtil.deviceInfo reports; DeviceUtil fills them as it learns them. */
package com.draviza.sdk.model

object Device {
    @JvmField var googleAdId: String? = null
    @JvmField var imei: String? = null
    @JvmField var androidId: String? = null
    @JvmField var serial: String? = null
    @JvmField var uuid: String? = null
}
