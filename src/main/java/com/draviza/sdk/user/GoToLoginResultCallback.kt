/*
 * Finishes a login or account bind once the server answers, starting by parsing the response's
 * data into a CurrentLoginUser. In bind mode it only shows a dialog that cannot be cancelled,
 * whose OK button calls activity.goToLogin(operation, false). Otherwise it publishes login events,
 * fills in DRAVIZA account details from the previously stored user, may open name certification,
 * stores the user and both tokens in shared preferences, publishes the token events and finishes
 * the activity.
 */
package com.draviza.sdk.user

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.ViewModelProvider
import com.draviza.sdk.base.R
import com.draviza.sdk.event.EventPublisher
import com.draviza.sdk.model.BaseViewModel
import com.draviza.sdk.model.CurrentLoginUser
import com.draviza.sdk.model.LoginOperation
import com.draviza.sdk.model.OpenType
import com.draviza.sdk.model.ResponseData
import com.draviza.sdk.util.SharePrefUtil
import com.google.gson.Gson

internal class GoToLoginResultCallback(private val isBindAccount: Boolean, private val activity: BaseLoginActivity, private val operation: LoginOperation) : Function1 <ResponseData,Unit>{
    override fun invoke(response: ResponseData) {
        // The response's data is parsed with Gson; the parsed user is used only in the non-bind
        // branch.
        val user = Gson().fromJson(response.data, CurrentLoginUser::class.java)

        if (isBindAccount) {
            AlertDialog.Builder(activity)
                .setTitle(activity.getString(R.string.bbg_text_bind_account_success))
                .setPositiveButton(
                    activity.getString(android.R.string.ok)
                ) { _, _ ->
                    activity.goToLogin(operation, false)
                }
                .setCancelable(false)
                .create()
                .show()
        } else {
            // Event 1002 fires on every non-bind login with the user id as text, while event 1001
            // fires only when isCreate equals 1.
            EventPublisher.instance().publish(1002,user.id.toString())
            if (user.isCreate==1) {
                EventPublisher.instance().publish(1001, activity, "event_complete_registration", Bundle().apply {
                    putString("from", user.openType)
                })
            }
            if (user.openType == OpenType.DRAVIZA) {
                user.nickName = user.account
                val bbgLoginModel = ViewModelProvider(activity)
                    .get(BaseViewModel::class.java)
                bbgLoginModel.saveString.postValue(user.account)
                // This read must come before the save below, which replaces the stored user; the
                // password is carried over only when the stored user was also a DRAVIZA account.
                val currentLoginUser = SharePrefUtil.
                readObject(activity,"sp_current_login_user")
                if (currentLoginUser is CurrentLoginUser
                    && currentLoginUser.openType == OpenType.DRAVIZA
                ) {
                    user.password = currentLoginUser.password
                }
            }
            // All three conditions must hold; even then the flow does not stop, so the user is
            // still saved and the activity still finishes after the certification screen is
            // started.
            if (activity.isCnArea && !user.auth && user.openType == OpenType.DEVICE) {
                activity.startActivity(Intent().setClassName(activity, "com.draviza.sdk.user.NameCertificationActivity"))
                activity.showToast(activity.getString(R.string.bbg_text_not_auth_real_name))
            }
            SharePrefUtil.saveObject(activity, "sp_current_login_user", user)
            // The tokens are stored under their own keys as well as inside the saved user object.
            SharePrefUtil.saveObject(activity, "sp_current_access_token", user.accessToken!!)
            SharePrefUtil.saveObject(activity, "sp_current_refresh_token", user.refreshToken!!)
            EventPublisher.instance().publish(4, user.accessToken)
            EventPublisher.instance().publish(3, user.accessToken, user.uid)
            // Finishing comes last, after every save and event has run.
            activity.finish()
        }
    }
}
