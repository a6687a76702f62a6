/*
 * Routes game calls to one region-specific AreaOperation chosen at start-up, and opens a few
 * screens directly. initSdk reads the bbg_game_area string resource, loads the matching class by
 * reflection and keeps the instance in areaOperation. Every later call is forwarded to that object
 * and quietly does nothing if initSdk was never called or failed before assigning it. Login and
 * pay are also gated by UIUtils.isOneClick, and the promotion and questionnaire calls tag the
 * params map with promotion_type before forwarding.
 */
package com.draviza.sdk

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.draviza.sdk.area.AreaOperation
import com.draviza.sdk.event.EventPublisher
import com.draviza.sdk.model.CurrentLoginUser
import com.draviza.sdk.model.HttpHeader
import com.draviza.sdk.model.SDKParams
import com.draviza.sdk.ui.UIUtils
import com.draviza.sdk.util.SharePrefUtil
import com.safedk.android.utils.Logger

object DraviZaKotlin {
    /**
     * Null until initSdk assigns it, and the ?. calls below make every forwarding method a no-op
     * while it stays null.
     */
    private var areaOperation: AreaOperation? = null

    fun initSdk(activity: Activity, sdkParams: SDKParams?) {
        try {
            val className: String
            // Example: a value of "jp" selects JpAreaOperation, and any unlisted value falls
            // through to KrAreaOperation. getStringId returns 0 when the resource is missing, and
            // getString(0) then throws, which the catch below handles.
            when (activity.getString(getStringId(activity, "bbg_game_area"))) {
                "cn" -> className = "com.draviza.sdk.area.CnAreaOperation"
                "jp" -> className = "com.draviza.sdk.area.JpAreaOperation"
                "vn" -> className = "com.draviza.sdk.area.VnAreaOperation"
                "en" -> className = "com.draviza.sdk.area.En2AreaOperation"
                "ht" -> className = "com.draviza.sdk.area.Tw2AreaOperation"
                "htHuawei" -> className = "com.draviza.sdk.area.TwHuaweiAreaOperation"
                else -> className = "com.draviza.sdk.area.KrAreaOperation"
            }
            // Needs a public no-argument constructor. A missing class or a failed cast throws
            // before assignment, which leaves areaOperation unchanged. If init itself throws, the
            // instance is already stored and later calls still reach it.
            areaOperation = Class.forName(className).newInstance() as AreaOperation
            areaOperation!!.init(activity, sdkParams)
        } catch (e: Exception) {
            // Failures are published as event 2 with the exception message instead of propagating
            // to the caller.
            EventPublisher.instance().publish(2, e.message)
        }
    }

    fun login(activity: Activity, sdkParams: SDKParams?) {
        // Only forwards when UIUtils.isOneClick returns true; otherwise the login request is
        // dropped without any callback.
        if (UIUtils.isOneClick()) {
            areaOperation?.login(activity, sdkParams)
        }
    }


    fun setUserId(userId: String) {
        areaOperation?.setUserId(userId)
    }

    fun submitRoleData(activity: Activity, sdkParams: SDKParams) {
        areaOperation?.uploadRole(activity, sdkParams)
    }

    fun pay(activity: Activity, sdkParams: SDKParams) {
        if (UIUtils.isOneClick()) {
            areaOperation?.pay(activity, sdkParams)
        }
    }

    fun logout(activity: Activity, sdkParams: SDKParams?) {
        areaOperation?.logout(activity, sdkParams)
    }

    fun openCustomerService(activity: Activity, sdkParams: SDKParams?) {
        val intent = Intent()
        // Starts FaqActivity by class name without going through areaOperation, so it works even
        // before initSdk. The params travel as the sdk_params extra.
        intent.setClassName(activity, "com.draviza.sdk.faq.FaqActivity")
        intent.putExtra("sdk_params", sdkParams)
        safedkStartActivity(activity,intent)
    }

    fun openAccountCenter(activity: Activity, sdkParams: SDKParams?) {
        // openAccountCenter, popupWindows and inheritance all map to the same other call, so the
        // area operation can only tell them apart by what the params contain.
        areaOperation?.other(activity, sdkParams)
    }

    fun popupWindows(activity: Activity, sdkParams: SDKParams) {
        areaOperation?.other(activity, sdkParams)
    }

    // 玩家转移
    fun inheritance(activity: Activity, sdkParams: SDKParams) {
        areaOperation?.other(activity, sdkParams)
    }

    // 分享朋友圈
    fun share(activity: Activity, sdkParams: SDKParams) {
        val intent = Intent()
        intent.setClassName(activity, "com.draviza.sdk.BbgSocialActivity")
        intent.putExtra("sdk_params", sdkParams)
        safedkStartActivity(activity,intent)
    }

    fun addLogEvent(
        activity: Activity,
        eventName: String,
        bundle: Bundle,
        isContainsAd: Boolean
    ) {
        areaOperation?.eventLog(activity, eventName, bundle, isContainsAd)
    }

    fun exit() {
        areaOperation?.exit()
    }


    fun sendSdkEvent(eventID: Int, params: Array<Any?>) {
        // The spread operator passes each array element as a separate vararg to publish.
        EventPublisher.instance().publish(eventID, *params)
    }

    /**
     * 获取设备id
     */
    fun getUniqueId(activity: Activity): String {
        val deviceId = HttpHeader.getDevUniqueId()
        // Returns an empty string instead of null when HttpHeader has no id; the activity argument
        // is unused.
        return if (deviceId != null) {
            deviceId
        } else {
            ""
        }
    }

    /**
     * 获取当前登录用户类型
     */
    fun getCurrentUserType(activity: Activity): String {
        var result = ""
        // Reads the object saved under sp_current_login_user. The result stays empty when nothing
        // is stored or the stored object is not a CurrentLoginUser.
        val user = SharePrefUtil.readObject(activity, "sp_current_login_user")
        if (user is CurrentLoginUser) {
            result = user.getOpenType().toString()
        }
        return result
    }


    fun getStringId(context: Context, name: String): Int {
        // Looks the name up as a string resource in the app's own package; returns 0 when no such
        // resource exists.
        return context.resources.getIdentifier(name, "string", context.packageName)
    }


    //家訪獲取用戶狀態相關
    fun obtainPromotionStatus(activity: Activity, sdkParams: SDKParams) {
        // Writes into the caller's map, so the SDKParams passed in is changed after this call.
        // Promotion calls set "promotion" and questionnaire calls set "questionnaire".
        sdkParams["promotion_type"] = "promotion"
        areaOperation?.obtainPromotionStatus(activity,sdkParams)
    }

    fun popupPromotion(activity: Activity, sdkParams: SDKParams) {
        sdkParams["promotion_type"] = "promotion"
        areaOperation?.popupPromotion(activity,sdkParams)
    }

    //問卷詢問用戶狀態相關
    fun obtainQuestionnaireStatus(activity: Activity, sdkParams: SDKParams) {
        sdkParams["promotion_type"] = "questionnaire"
        areaOperation?.obtainQuestionnaireStatus(activity,sdkParams)

    }

    fun popupQuestionnaire(activity: Activity, sdkParams: SDKParams) {
        sdkParams["promotion_type"] = "questionnaire"
        areaOperation?.popupQuestionnaire(activity,sdkParams)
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
