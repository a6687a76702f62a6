// Device-account result for a migration: the install's UUID as account, plus the device's unique id.
package com.draviza.sdk.model

import com.draviza.sdk.api.CommonApiResult

class GuestTypeInherit(uuid: String) : CommonApiResult(account = uuid, openType = OpenType.DEVICE) {
    var deviceId: String = ""
}
