/*
 * Handles a guest login reply. It parses the response data into a CurrentLoginUser, publishes
 * events with the user id and, for new accounts, a registration event tagged with openType. It
 * saves the user under the key that loginDetail and the activities read, and publishes the access
 * token.
 */
package com.draviza.sdk.user

import android.os.Bundle
import com.draviza.sdk.event.EventPublisher
import com.draviza.sdk.model.CurrentLoginUser
import com.draviza.sdk.model.ResponseData
import com.draviza.sdk.ui.LoadingDialog
import com.draviza.sdk.util.SharePrefUtil
import com.google.gson.Gson

internal class GuestUuidLoginResponse(private val login: GuestUuidLogin) :
    (ResponseData) -> Unit {
    override fun invoke(response: ResponseData) {
        val userLogin = Gson().fromJson(response.data, CurrentLoginUser::class.java)
        EventPublisher.instance().publish(1002, userLogin.id.toString())
        // A registration event is published only when isCreate() returns exactly 1.
        if (userLogin.isCreate() == 1) {
            EventPublisher.instance().publish(
                1001,
                login.activity,
                "event_complete_registration",
                Bundle().apply { putString("from", userLogin.openType) }
            )
        }
        SharePrefUtil.saveObject(
            login.activity,
            "sp_current_login_user",
            userLogin
        )
        EventPublisher.instance().publish(4, userLogin.accessToken)
        // Otherwise the loading dialog and activity are left open here.
        if (login.isFinishActivity) {
            LoadingDialog.dismiss()
            login.activity.finish()
        }
    }
}
