/*
 * Runs the account flows: the agreement prompt, login routing, moving progress over from a device,
 * Facebook or Google account, and binding or unbinding those accounts. Each flow starts a login
 * operation. Its result is serialized with Gson and sent through CommonApiManager to a
 * V3ApiManager endpoint, and outcomes are announced as numbered events through EventPublisher. The
 * latest login operation is kept in one shared field so onActivityResult can pass it the sign-in
 * result. The host activity must forward its results there.
 */
package com.draviza.sdk.api

import android.app.Activity
import android.content.Intent
import com.draviza.sdk.area.en.R
import com.draviza.sdk.event.EventPublisher
import com.draviza.sdk.facebook.FacebookLogin2
import com.draviza.sdk.google.GoogleLogin2
import com.draviza.sdk.model.CurrentLoginUser
import com.draviza.sdk.model.LoginOperation
import com.draviza.sdk.model.OpenType
import com.draviza.sdk.ui.ProtocolActivity
import com.draviza.sdk.user.En2FindAccountActivity
import com.draviza.sdk.user.En2LoginActivity
import com.draviza.sdk.user.GuestV3Login
import com.draviza.sdk.user.InheritAndBindActivity
import com.draviza.sdk.util.SharePrefUtil
import com.google.gson.Gson
import com.safedk.android.utils.Logger

object ConnectAccount {

    /**
     * Holds only the most recently started login. Starting another flow replaces it, so an earlier
     * operation no longer receives activity results.
     */
    private var loginOperation: LoginOperation? = null

    fun showProtocol(activity: Activity) {
        // Shows the agreement screen when the flag is absent or stored as false. Any other stored
        // value suppresses it.
        val isRead = SharePrefUtil.readObject(activity, "sp_agreement_key")
        if (isRead == null || isRead == false) {
            safedkStartActivity(activity, Intent(activity, ProtocolActivity::class.java))
        }
    }

    fun login(activity: Activity){
        // With a stored current user, a guest login runs directly with a no-op callback. Without
        // one, the user is sent to the find-account screen.
        var type = SharePrefUtil.readObject(activity,"sp_current_login_user")
        if(type == null){
            findAccount(activity)
        }else GuestV3Login(activity).doLogin {
            // to do nothing.
        }
    }

    fun inheritance(activity: Activity){
        val intent = Intent(activity, InheritAndBindActivity::class.java).putExtra("Source", "Migrate")
        safedkStartActivity(activity, intent)
    }

    fun obtainBindingStatus(activity: Activity) {
        CommonApiManager.retrofit(V3ApiManager) {
            setApi(bindingStatusRequest())
            onSuccess(BindingStatusCallback(this))
        }
    }

    fun findAccount(activity: Activity) {
        safedkStartActivity(activity, Intent(activity, En2FindAccountActivity::class.java))
        // Finishing the login screen after opening find-account keeps it from staying under the
        // new screen. Other callers stay open.
        if (activity is En2LoginActivity) {
            activity.finish()
        }
    }

    fun inheritancesAccount(activity: Activity, openType: String){
        // Unknown open types return silently from either mapping, so no event is published. Every
        // login built here gets the true flag, unlike those built in bindAccount.
        val login = when(openType){
            OpenType.DEVICE -> GuestV3Login(activity,true)
            OpenType.FACEBOOK -> FacebookLogin2(activity,true)
            OpenType.GOOGLE -> GoogleLogin2(activity, true)
            else -> return
        }
        val type = when(openType){
            OpenType.DEVICE -> "device"
            OpenType.FACEBOOK -> "facebook"
            OpenType.GOOGLE -> "google"
            else -> return
        }
        inheritancesAccount(activity, login, type)
    }

    private fun inheritancesAccount(activity: Activity, login: LoginOperation, openType: String){
        // The whole login result is serialized to a JSON tree. That tree is read for the account
        // and also sent as the request body.
        loginOperation = login.doLogin {
            val jsonTree = Gson().toJsonTree(it)
            jsonTree.asJsonObject?.let { jsonObject ->
                val account = jsonObject.get("account")?.asString

                CommonApiManager.retrofit(V3ApiManager) {
                    setApi(V3ApiManager.service.v3inheritancesAccount(openType, jsonTree))
                    onSuccess {
                        val userUid = it.data.get("userUid")?.asString

                        // Updates the stored user in place when one exists, otherwise creates a
                        // new one. Either way openType becomes GUEST rather than the platform
                        // used, and the user is saved before event 53 is published.
                        val currentLoginUser = when (val user =
                            SharePrefUtil.readObject(activity, "sp_current_login_user")) {
                            is CurrentLoginUser -> user.apply {
                                this.account = account
                                this.userUid = userUid
                                this.openType = OpenType.GUEST
                            }
                            else -> CurrentLoginUser().apply {
                                this.account = account
                                this.userUid = userUid
                                this.openType = OpenType.GUEST
                            }
                        }
                        SharePrefUtil.saveObject(activity, "sp_current_login_user", currentLoginUser)

                        EventPublisher.instance().publish(53)
                    }
                    onFailed { code: Int, error: String ->
                        val finalError = if (code.toString().startsWith("20010")) {
                            activity.getString(R.string.bbg_text_dialog_confirm_btn_retrieve_progress_error)
                        } else {
                            error
                        }
                        EventPublisher.instance().publish(54, "$finalError ($code)")
                    }
                }
            } ?: run {
                EventPublisher.instance().publish(54, "LoginOperation error")
            }
        }
    }

    fun bindAccount(activity: Activity, openType: String){
        val login = when(openType){
            OpenType.FACEBOOK -> FacebookLogin2(activity)
            OpenType.GOOGLE -> GoogleLogin2(activity)
            else -> return
        }

        bindAccount(activity, login, openType)
    }

    private fun bindAccount(activity: Activity, login: LoginOperation, openType: String){
        // Bind and unbind send the serialized login result to their endpoint. The failure callback
        // gets the login class chosen by open type. The public entry points pass only Facebook or
        // Google, so the empty branch is not reached from them.
        loginOperation = login.doLogin(object : (CommonApiResult) -> Unit{
            override fun invoke(result: CommonApiResult) {
                val jsonTree = Gson().toJsonTree(result)
                CommonApiManager.retrofit(V3ApiManager) {
                    setApi(V3ApiManager.service.v3BindAccount(openType, jsonTree))
                    onSuccess(BindingCallback())

                    when(openType){
                        OpenType.FACEBOOK -> onFailed(BindingFailedCallback(FacebookLogin2::class))
                        OpenType.GOOGLE -> onFailed(BindingFailedCallback(GoogleLogin2::class))
                        else -> {}
                    }
                }
            }
        })
    }

    fun unbindAccount(activity: Activity, openType: String) {
        val login = when(openType){
            OpenType.FACEBOOK -> FacebookLogin2(activity)
            OpenType.GOOGLE -> GoogleLogin2(activity)
            else -> return
        }

        unbindAccount(activity, login, openType)
    }

    private fun unbindAccount(activity: Activity, login: LoginOperation, openType: String) {
        loginOperation = login.doLogin(object : (CommonApiResult) -> Unit{
            override fun invoke(result: CommonApiResult) {
                val jsonTree = Gson().toJsonTree(result)

                CommonApiManager.retrofit(V3ApiManager) {
                    setApi(V3ApiManager.service.v3UnBindAccount(openType, jsonTree))
                    onSuccess(UnBindingCallback())

                    when(openType){
                        OpenType.FACEBOOK -> onFailed(UnBindingFailedCallback(FacebookLogin2::class))
                        OpenType.GOOGLE -> onFailed(UnBindingFailedCallback(GoogleLogin2::class))
                        else -> {}
                    }
                }
            }
        })
    }

    /**
     * Must be called from the host activity's onActivityResult while a login is pending. If no
     * operation has been stored, the call does nothing.
     */
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        loginOperation?.activityResult(requestCode, resultCode, data)
    }

    // Logs the call, then starts the activity unless the intent is null
    @JvmStatic
    fun safedkStartActivity(activity: Activity, intent: Intent?) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/app/Activity;->startActivity(Landroid/content/Intent;)V")
        if (intent == null) {
            return
        }
        activity.startActivity(intent)
    }

}
