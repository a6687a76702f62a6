/*
 * Handles this area's SDK entry points. init stores the advertising id through HttpHeader before
 * the base setup. login opens EnLoginActivity. pay runs the base pay and then opens
 * GooglePayActivity with the params. other does nothing. logout reads the saved CurrentLoginUser
 * to end a Facebook session before the base logout. eventLog sends each event to the base class,
 * to Facebook app events, and to Firebase when Play services are available. When isContainsAd is
 * set it also goes to AppsFlyer, with no Adjust step.
 */
package com.draviza.sdk.area

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle

import com.appsflyer.AppsFlyerLib
import com.draviza.sdk.google.AdsIdentifier
import com.draviza.sdk.model.CurrentLoginUser
import com.draviza.sdk.model.EventName
import com.draviza.sdk.model.HttpHeader
import com.draviza.sdk.model.OpenType
import com.draviza.sdk.model.SDKParams
import com.draviza.sdk.pay.GooglePayActivity
import com.draviza.sdk.user.EnLoginActivity
import com.draviza.sdk.util.SharePrefUtil
import com.facebook.appevents.AppEventsLogger
import com.facebook.login.LoginManager
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.safedk.android.utils.Logger

import java.math.BigDecimal
import java.util.Currency
import java.util.HashMap

class EnAreaOperation : AreaOperation() {
    @Throws(PackageManager.NameNotFoundException::class)
    override fun init(activity: Activity, sdkParams: SDKParams?) {
        AdsIdentifier.getAdid(activity) { id -> HttpHeader.setDevUniqueId(id) }
        super.init(activity, sdkParams)
    }

    override fun login(activity: Activity, sdkParams: SDKParams?) {
        // No sdk_params extra is attached here, unlike pay, so the login screen receives no
        // SDKParams from this call.
        safedkStartActivity(activity, Intent(activity, EnLoginActivity::class.java))
    }


    override fun logout(activity: Activity, sdkParams: SDKParams?) {
        // The stored object may be missing or of another type; the is check sends both cases
        // straight to the base logout without a Facebook logout.
        val obj = SharePrefUtil.readObject(
            activity,
            "sp_current_login_user"
        )
        if (obj is CurrentLoginUser) {
            // The comparison is case-sensitive, so only the exact OpenType.FACEBOOK value triggers
            // LoginManager logout, and that happens before the base logout.
            if (obj.openType.equals(OpenType.FACEBOOK, ignoreCase = false))
                LoginManager.getInstance().logOut()
        }
        super.logout(activity, sdkParams)
    }

    override fun pay(activity: Activity, sdkParams: SDKParams) {
        super.pay(activity, sdkParams)

        safedkStartActivity(activity, Intent().apply {
            setClass(activity, GooglePayActivity::class.java)
            putExtra("sdk_params", sdkParams)
        })
    }

    override fun setUserId(userId: String) {
        FirebaseCrashlytics.getInstance().setUserId(userId)
    }

    /**
     * Does nothing in this area, so calling other opens no screen.
     */
    override fun other(activity: Activity, sdkParams: SDKParams?) {

    }

    override fun eventLog(activity: Activity, eventName: String, bundle: Bundle, isContainsAd: Boolean) {
        super.eventLog(activity, eventName, bundle, isContainsAd)

        val event = EventName().setName(eventName)
        // Purchases go to Facebook with the amount from af_revenue and the currency from
        // af_virtual_currency_name, and skip Firebase. Currency.getInstance throws if the code is
        // not recognised.
        if (eventName == "purchase_event") {
            val logger = AppEventsLogger.newLogger(activity)
            logger.logPurchase(
                BigDecimal.valueOf(bundle.getDouble("af_revenue")),
                Currency.getInstance(bundle.getString("af_virtual_currency_name"))
            )
        } else {
            val logger = AppEventsLogger.newLogger(activity)
            logger.logEvent(event.appEventName, bundle)

            val currentStatus =
                GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(activity)
            // Firebase is used only when Play services return SUCCESS; other events still reach
            // Facebook.
            if (currentStatus == ConnectionResult.SUCCESS) {
                val firebaseAnalytics = FirebaseAnalytics.getInstance(activity)
                firebaseAnalytics.logEvent(event.firebaseName, bundle)
            }
        }

        if (isContainsAd) {
            // The Bundle is copied key by key into a map because AppsFlyer takes event values as a
            // map.
            val eventValues: MutableMap<String?, Any?> = HashMap()
            for (key in bundle.keySet()) {
                eventValues[key] = bundle[key]
            }
            // Purchases are sent as af_purchase; other events use EventName's AppsFlyer name.
            if (eventName == "purchase_event") {
                AppsFlyerLib.getInstance().logEvent(activity, "af_purchase", eventValues)
            } else {
                AppsFlyerLib.getInstance().logEvent(activity, event.appsflyerName, eventValues)
            }
        }
    }

    companion object {
        // Logs the call and skips null intents before starting the activity
        @JvmStatic
        fun safedkStartActivity(activity: Activity, intent: Intent?) {
            Logger.d("SafeDK-Special|SafeDK: Call> Landroid/app/Activity;->startActivity(Landroid/content/Intent;)V")
            if (intent == null) {
                return
            }
            activity.startActivity(intent)
        }
    }
}
