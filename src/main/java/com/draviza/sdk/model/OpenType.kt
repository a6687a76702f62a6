// Account kinds as the server names them.
package com.draviza.sdk.model

object OpenType {
    const val DEVICE = "DEVICE"
    const val FACEBOOK = "FACEBOOK"
    const val GOOGLE = "GOOGLE"
    const val GUEST = "GUEST"
    const val DRAVIZA = "DRAVIZA"
}
