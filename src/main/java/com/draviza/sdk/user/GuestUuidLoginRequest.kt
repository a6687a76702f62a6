/*
 * The request of a UUID guest login: posts the login type to the guest endpoint, hands the answer
 * to GuestUuidLoginResponse, and on a failure closes the loading dialog, shows it and publishes 5.
 */
package com.draviza.sdk.user

import com.draviza.sdk.api.CommonApiManager
import com.draviza.sdk.event.EventPublisher
import com.draviza.sdk.model.LoginType
import com.draviza.sdk.model.ResponseData
import com.draviza.sdk.net.RetrofitCoroutineDsl
import com.draviza.sdk.ui.LoadingDialog
import com.google.gson.Gson

class GuestUuidLoginRequest(private val loginType: LoginType, private val login: GuestUuidLogin) :
    (RetrofitCoroutineDsl<ResponseData>) -> Unit {
    override fun invoke(dsl: RetrofitCoroutineDsl<ResponseData>) {
        dsl.setApi(CommonApiManager.service.guestLogin(Gson().toJsonTree(loginType)))
        dsl.onSuccess(GuestUuidLoginResponse(login))
        dsl.onFailed { code: Int, msg: String ->
            LoadingDialog.dismiss()
            login.showToast(login.activity, "$msg ($code)")
            EventPublisher.instance().publish(5, msg)
        }
    }
}
