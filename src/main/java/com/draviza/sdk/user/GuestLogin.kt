// Guest login of the legacy login screen: the device UUID as a DEVICE account.
package com.draviza.sdk.user

import android.app.Activity
import android.content.Intent
import com.draviza.sdk.api.CommonApiResult
import com.draviza.sdk.model.LoginOperation
import com.draviza.sdk.model.OpenType
import com.draviza.sdk.util.DeviceUtil

class GuestLogin(val activity: Activity) : LoginOperation() {
    override fun loginDetail() {
        returnBack(CommonApiResult(account = DeviceUtil.getUUID(activity), openType = OpenType.DEVICE))
    }

    override fun activityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    }
}
