/*
 * Base of the region-specific operations that DraviZaKotlin loads: SDK init (context, Facebook,
 * Firebase, AppsFlyer, Adjust, the 1001/1002 receiver), logout, role upload, promotion and
 * questionnaire status (events 81 and 82) and pages, and process exit.
 */
package com.draviza.sdk.area

import android.app.Activity
import android.app.Application
import android.content.Context
import android.net.Uri
import android.os.Bundle
import android.os.Process
import com.adjust.sdk.Adjust
import com.adjust.sdk.AdjustConfig
import com.appsflyer.AppsFlyerLib
import com.draviza.sdk.DraviZaKotlin
import com.draviza.sdk.api.CommonApiManager
import com.draviza.sdk.area.en.R
import com.draviza.sdk.event.EventPublisher
import com.draviza.sdk.event.SDKEventReceiver
import com.draviza.sdk.event.Subscribe
import com.draviza.sdk.model.HttpHeader
import com.draviza.sdk.model.SDKParams
import com.draviza.sdk.ui.WebDialog
import com.draviza.sdk.util.ContextUtil
import com.draviza.sdk.util.LogUtil
import com.draviza.sdk.util.SharePrefUtil
import com.facebook.FacebookSdk
import com.google.firebase.FirebaseApp
import com.google.gson.Gson

/**
 * Subclasses must supply login, other and setUserId. init, logout, pay and eventLog have defaults
 * that subclasses may extend.
 */
abstract class AreaOperation {
    open fun init(activity: Activity, sdkParams: SDKParams?) {
        val app = activity.applicationContext
        // Stored first, because the API client, the preference reads and the platform sign-out
        // fetch the context through ContextUtil.getContext().
        ContextUtil.setContext(app)
        // The app id is set before sdkInitialize so the SDK starts with it. When the string
        // resource is absent, this step is skipped.
        setting(app, "facebook_app_id")?.let { FacebookSdk.setApplicationId(it) }
        FacebookSdk.sdkInitialize(app)
        FirebaseApp.initializeApp(app)
        // AppsFlyer starts only when its key resource exists, and init must come before start.
        setting(app, "appsflyer_dev_key")?.let {
            AppsFlyerLib.getInstance().init(it, null, app)
            AppsFlyerLib.getInstance().start(app)
        }
        // Adjust counts sessions from the activities' resume/pause, which it must be told of.
        setting(app, "adjust_app_token")?.takeIf { !adjustStarted }?.let {
            // adjustStarted lives in the companion object, so a second init on any instance
            // neither recreates Adjust nor registers the lifecycle callbacks twice.
            adjustStarted = true
            Adjust.onCreate(AdjustConfig(app, it, AdjustConfig.ENVIRONMENT_SANDBOX))
            activity.application.registerActivityLifecycleCallbacks(AdjustLifecycle)
            // The calling activity may already be resumed when the callbacks are registered, and
            // then it would never reach onActivityResumed. This call counts it directly.
            Adjust.onResume()
        }
        // One receiver per process: a later init replaces the previous one.
        receiver?.detach()
        // Other SDK parts reach the current operation through events: 1001 routes to eventLog with
        // isContainsAd true, and 1002 routes to setUserId.
        receiver = object : SDKEventReceiver() {
            @Subscribe(event = 1001)
            fun onEventLog(activity: Activity, eventName: String, bundle: Bundle) =
                eventLog(activity, eventName, bundle, true)

            @Subscribe(event = 1002)
            fun onUserId(userId: String) = setUserId(userId)
        }
        // Event 1 is published only after every service and the receiver are set up.
        EventPublisher.instance().publish(1)
    }

    abstract fun login(activity: Activity, sdkParams: SDKParams?)

    /** Forgets the stored login user and tokens, then publishes 13. */
    open fun logout(activity: Activity, sdkParams: SDKParams?) {
        // Clears the stored user and both tokens for this context.
        for (key in arrayOf("sp_current_login_user", "sp_current_access_token", "sp_current_refresh_token")) {
            SharePrefUtil.clearObject(activity, key)
        }
        // The in-memory token must be cleared as well. The request interceptor prefers
        // HttpHeader's token and falls back to the stored one, so the old token would otherwise
        // still be sent.
        HttpHeader.setAccessToken(null)
        EventPublisher.instance().publish(13)
    }

    open fun pay(activity: Activity, sdkParams: SDKParams) {
        // The base pay only logs the product. A region that takes payments must override it.
        LogUtil.i("pay ${sdkParams["product_id"]}")
    }

    abstract fun other(activity: Activity, sdkParams: SDKParams?)

    abstract fun setUserId(userId: String)

    open fun eventLog(activity: Activity, eventName: String, bundle: Bundle, isContainsAd: Boolean) {
        LogUtil.i("event $eventName $bundle")
    }

    /**
     * The whole SDKParams is serialized with Gson as the request body. The outcome is only logged
     * and nothing is published.
     */
    fun uploadRole(activity: Activity, sdkParams: SDKParams) {
        CommonApiManager.retrofit(CommonApiManager) {
            setApi(CommonApiManager.service.uploadRole(Gson().toJsonTree(sdkParams)))
            onSuccess { LogUtil.i("role uploaded") }
            onFailed { code: Int, msg: String -> LogUtil.e("role upload failed: $msg ($code)") }
        }
    }

    fun exit() {
        // Kills this process at once, so no lifecycle callbacks or pending work run afterwards.
        Process.killProcess(Process.myPid())
    }

    fun obtainPromotionStatus(activity: Activity, sdkParams: SDKParams) = obtainStatus(sdkParams, 81)

    fun popupPromotion(activity: Activity, sdkParams: SDKParams) =
        popup(activity, sdkParams, R.string.bbg_text_promotion)

    fun obtainQuestionnaireStatus(activity: Activity, sdkParams: SDKParams) = obtainStatus(sdkParams, 82)

    fun popupQuestionnaire(activity: Activity, sdkParams: SDKParams) =
        popup(activity, sdkParams, R.string.bbg_text_questionnaire)

    /** Asks the server for the status of the params' promotion_type and publishes it as [event]. */
    private fun obtainStatus(sdkParams: SDKParams, event: Int) {
        CommonApiManager.retrofit(CommonApiManager) {
            // A missing promotion_type is sent as an empty string, while a null role_id drops out
            // of the query.
            setApi(CommonApiManager.service.promotionStatus(sdkParams["promotion_type"].orEmpty(), sdkParams["role_id"]))
            // If the answer has no status field, the event carries 0.
            onSuccess { EventPublisher.instance().publish(event, it.data.get("status")?.asInt ?: 0) }
            onFailed { code: Int, msg: String -> LogUtil.e("status request failed: $msg ($code)") }
        }
    }

    private fun popup(activity: Activity, sdkParams: SDKParams, title: Int) {
        // With promotion_type "a" and no role_id, the URL is the common base plus
        // "promotion/page?type=a&roleId=": roleId is always appended, empty when missing. Values
        // are URL-encoded.
        val url = Uri.parse(activity.getString(R.string.bbg_common_url) + "promotion/page").buildUpon()
            .appendQueryParameter("type", sdkParams["promotion_type"].orEmpty())
            .appendQueryParameter("roleId", sdkParams["role_id"].orEmpty())
            .build().toString()
        WebDialog.showWebDialog(activity, activity.getString(title), url)
    }

    private fun setting(context: Context, name: String): String? {
        // When no string resource has that name, the id is 0. Returning null then makes init skip
        // that service.
        val id = DraviZaKotlin.getStringId(context, name)
        return if (id == 0) null else context.getString(id)
    }

    private companion object {
        /**
         * Shared by every AreaOperation instance in the process, which is what lets a later init
         * detach the receiver an earlier one made.
         */
        var receiver: SDKEventReceiver? = null
        var adjustStarted = false
    }

    /**
     * Only resume and pause matter to Adjust, so the other callbacks are left empty.
     */
    private object AdjustLifecycle : Application.ActivityLifecycleCallbacks {
        override fun onActivityResumed(activity: Activity) = Adjust.onResume()
        override fun onActivityPaused(activity: Activity) = Adjust.onPause()
        override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
        override fun onActivityStarted(activity: Activity) {}
        override fun onActivityStopped(activity: Activity) {}
        override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
        override fun onActivityDestroyed(activity: Activity) {}
    }
}
