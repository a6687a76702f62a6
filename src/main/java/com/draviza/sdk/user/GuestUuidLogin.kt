/*
 * Runs a guest login. It reuses the stored user's account and id when present, or falls back to
 * the device UUID through getAccountAndLogin, which subclasses may override. goToLogin shows the
 * loading dialog and sends a GuestUuidLoginRequest carrying this object. The response handler can
 * then reach activity and isFinishActivity.
 */
package com.draviza.sdk.user

import android.app.Activity
import android.content.Intent
import com.draviza.sdk.api.CommonApiManager
import com.draviza.sdk.model.CurrentLoginUser
import com.draviza.sdk.model.LoginOperation
import com.draviza.sdk.model.LoginType
import com.draviza.sdk.ui.LoadingDialog
import com.draviza.sdk.util.DeviceUtil
import com.draviza.sdk.util.SharePrefUtil

open class GuestUuidLogin(
    var activity: Activity,  //是否Login成功后，是否关闭Login界面
    var isFinishActivity: Boolean = false
) : LoginOperation() {

    override fun loginDetail() {
        //有缓存用缓存，没缓存先用UUID去验证是否存在
        val user = SharePrefUtil.readObject(activity, "sp_current_login_user")
        if (user is CurrentLoginUser) {
            val loginType = LoginTypeUuidGuest("${user.account}")
            // The cached id is attached only on this path; a fresh UUID login carries no user id.
            loginType.setUserUid(user.id)
            goToLogin(loginType)
        } else {
            getAccountAndLogin()
        }

    }

    open fun getAccountAndLogin(){
        goToLogin(LoginTypeUuidGuest(DeviceUtil.getUUID(activity)))
    }

    fun goToLogin(loginType: LoginType) {
        LoadingDialog.show(activity)
        CommonApiManager.retrofit(CommonApiManager, GuestUuidLoginRequest(loginType, this))
    }

    /**
     * Nothing to handle: this login never starts an activity for a result.
     */
    override fun activityResult(requestCode: Int, resultCode: Int, data: Intent?) {

    }
}
