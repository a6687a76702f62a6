/*
 * Performs a guest sign-in against the V3 login endpoint and persists the user it returns.
 * loginDetail chooses the payload. In inherit mode it hands back the device UUID together with the
 * device's unique id. Otherwise it reuses the account of a stored CurrentLoginUser, or falls back
 * to the device UUID through getAccountAndLogin. goToLogin turns the payload into JSON with Gson.
 * On success it saves the user and both tokens in shared preferences, publishes events and closes
 * an En2LoginActivity host. A companion flag shared by every instance stops overlapping requests
 * until one of the callbacks clears it.
 */
package com.draviza.sdk.user

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.draviza.sdk.api.CommonApiManager
import com.draviza.sdk.api.V3ApiManager
import com.draviza.sdk.event.EventPublisher
import com.draviza.sdk.model.CurrentLoginUser
import com.draviza.sdk.model.GuestTypeInherit
import com.draviza.sdk.model.HttpHeader
import com.draviza.sdk.model.LoginOperation
import com.draviza.sdk.model.LoginType
import com.draviza.sdk.util.DeviceUtil
import com.draviza.sdk.util.LogUtil
import com.draviza.sdk.util.SharePrefUtil
import com.google.gson.Gson

open class GuestV3Login(var activity: Activity, var isInherit: Boolean = false) :
    LoginOperation() {
    companion object {
        /**
         * Process-wide guard, set before each request and cleared in both onSuccess and onFailed.
         * While a request is pending, another goToLogin call only logs and returns.
         */
        @JvmField
        var isGuestLogining = false
    }

    override fun loginDetail() {
        if (isInherit) {
            // in inherits page, ret the uuid and bind devices unique id as deviceId
            returnBack(GuestTypeInherit(DeviceUtil.getUUID(activity)).apply {
                deviceId = HttpHeader.devUniqueId.toString()
            })
        } else {
            val user = SharePrefUtil.readObject(
                activity,
                "sp_current_login_user"
            )
            // A stored CurrentLoginUser makes the request reuse its account and userUid. Anything
            // else under that key, including nothing, falls through to a fresh login built from
            // the device UUID.
            if (user is CurrentLoginUser) {
                val type =
                    LoginTypeUuidGuest(user.account.toString())
                type.userUid = user.userUid
                goToLogin(type)
            } else {
                getAccountAndLogin()
            }
        }
    }

    /**
     * Open, so subclasses can supply a different first-login payload. The default sends only the
     * device UUID.
     */
    open fun getAccountAndLogin() {
        val type =
            LoginTypeUuidGuest(DeviceUtil.getUUID(activity))
        goToLogin(type)
    }

    fun goToLogin(loginType: LoginType) {

        if (isGuestLogining) {
            LogUtil.e("guest is logining, please wait!")
            return
        }

        isGuestLogining = true

        CommonApiManager.retrofit(V3ApiManager) {
            setApi(
                V3ApiManager.service.v3login(
                    Gson()
                        .toJsonTree(loginType)
                )
            )
            onSuccess {
                isGuestLogining = false
                val user =
                    Gson().fromJson(
                        it.data,
                        CurrentLoginUser::class.java
                    )
                // A response without id takes it from userId, so the id published next is filled
                // when either field is set.
                if (user.id == null) {
                    user.id = user.userId
                }

                EventPublisher.instance()
                    .publish(1002, user.id.toString())
                // The registration event fires only when isCreate is exactly 1. Its bundle carries
                // the response's openType under "from".
                if (user.isCreate == 1) {
                    EventPublisher.instance().publish(
                        1001,
                        activity,
                        "event_complete_registration",
                        Bundle().apply {
                            putString("from", user.openType)
                        })
                }

                SharePrefUtil.saveObject(
                    activity,
                    "sp_current_login_user",
                    user
                )
                // Both tokens must be present: the !! assertions throw on a null token, after the
                // user object has already been saved.
                SharePrefUtil.saveObject(activity, "sp_current_access_token", user.accessToken!!)
                SharePrefUtil.saveObject(activity, "sp_current_refresh_token", user.refreshToken!!)
                EventPublisher.instance().publish(
                    4,
                    user.accessToken
                )
                // Published twice under code 4, once with the token alone and once with userUid
                // added.
                EventPublisher.instance().publish(
                    4,
                    user.userUid,
                    user.accessToken
                )
                if (activity is En2LoginActivity){
                    activity.finish()
                }
            }
            onFailed { code, msg ->
                isGuestLogining = false
                // The toast shows the server message followed by the code in parentheses, e.g.
                // "msg (500)".
                showToast(activity, msg + " (" + code + ")")
                EventPublisher.instance().publish(5, msg)
            }
        }
    }

    override fun activityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // guest login dont need activityResult
    }


}
