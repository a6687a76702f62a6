// Logs the stored user in again with its account, open type and token; does nothing without one.
package com.draviza.sdk.common

import android.app.Activity
import android.content.Intent
import com.draviza.sdk.api.CommonApiResult
import com.draviza.sdk.model.CurrentLoginUser
import com.draviza.sdk.model.LoginOperation
import com.draviza.sdk.util.SharePrefUtil

class CurrentUserLogin(val activity: Activity) : LoginOperation() {
    override fun loginDetail() {
        val user = SharePrefUtil.readObject(activity, "sp_current_login_user") as? CurrentLoginUser ?: return
        returnBack(CommonApiResult(account = user.account, openType = user.openType, token = user.accessToken, nickName = user.nickName))
    }

    override fun activityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    }
}
