/*
 * Routes this area's SDK entry points to screens and analytics. init stores the advertising id
 * through HttpHeader before the base setup runs. login, pay and other open their activities with
 * the SDKParams attached as the "sdk_params" extra. logout only publishes an event. eventLog sends
 * one named event with its Bundle to the base class, Facebook app events and Firebase; for
 * ad-related events it also goes to AppsFlyer, and to Adjust through adjustEvent when the
 * bbg_game_id resource matches.
 */
package com.draviza.sdk.area

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle

import com.adjust.sdk.Adjust
import com.adjust.sdk.AdjustEvent
import com.appsflyer.AppsFlyerLib
import com.draviza.sdk.event.EventPublisher
import com.draviza.sdk.google.AdsIdentifier
import com.draviza.sdk.model.EventName
import com.draviza.sdk.model.HttpHeader
import com.draviza.sdk.model.SDKParams
import com.draviza.sdk.pay.GooglePayActivity
import com.draviza.sdk.user.En2LoginActivity
import com.draviza.sdk.user.InheritAndBindActivity
import com.facebook.appevents.AppEventsLogger
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.safedk.android.utils.Logger

import java.math.BigDecimal
import java.util.Currency
import java.util.HashMap

open class En2AreaOperation : AreaOperation() {
    @Throws(PackageManager.NameNotFoundException::class)
    override fun init(activity: Activity, sdkParams: SDKParams?) {
        // The id is handed to a callback rather than returned, and is then saved with
        // HttpHeader.setDevUniqueId for use by later requests.
        AdsIdentifier.getAdid(activity) { id -> HttpHeader.setDevUniqueId(id) }
        super.init(activity, sdkParams)
    }

    override fun login(activity: Activity, sdkParams: SDKParams?) {
        safedkStartActivity(activity, Intent(activity, En2LoginActivity::class.java).putExtra("sdk_params", sdkParams))
    }

    override fun logout(activity: Activity, sdkParams: SDKParams?) {
        // Logout here does not call the base logout or clear any local state; it only publishes
        // event 13 so that EventPublisher subscribers can react.
        EventPublisher.instance().publish(13)
    }

    override fun pay(activity: Activity, sdkParams: SDKParams) {
        // The base pay runs first, then the Google Play purchase screen opens with the same
        // params.
        super.pay(activity, sdkParams)

        safedkStartActivity(activity, Intent().apply {
            setClass(activity, GooglePayActivity::class.java)
            putExtra("sdk_params", sdkParams)
        })
    }

    override fun other(activity: Activity, sdkParams: SDKParams?) {
        safedkStartActivity(activity, Intent(activity, InheritAndBindActivity::class.java).putExtra("sdk_params", sdkParams))
    }

    override fun setUserId(userId: String) {
        FirebaseCrashlytics.getInstance().setUserId(userId)
    }

    /**
     * The base class always gets the event first; isContainsAd decides whether it also goes to
     * AppsFlyer and possibly Adjust.
     */
    override fun eventLog(activity: Activity, eventName: String, bundle: Bundle, isContainsAd: Boolean) {
        super.eventLog(activity, eventName, bundle, isContainsAd)

        val event = EventName().setName(eventName)
        // Purchases go to Facebook as a purchase built from af_revenue and
        // af_virtual_currency_name, and skip Firebase. Currency.getInstance throws for a code it
        // does not recognise; for example, "USD" is accepted.
        if (eventName == "purchase_event") {
            val logger = AppEventsLogger.newLogger(activity)
            logger.logPurchase(
                BigDecimal.valueOf(bundle.getDouble("af_revenue")), Currency.getInstance(
                    bundle.getString("af_virtual_currency_name")
                )
            )
        } else {
            val logger = AppEventsLogger.newLogger(activity)
            logger.logEvent(event.appEventName, bundle)

            val currentStatus =
                GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(activity)
            // Firebase logging needs Google Play services to report SUCCESS, so devices without
            // them still log to Facebook.
            if (currentStatus == ConnectionResult.SUCCESS) {
                val firebaseAnalytics = FirebaseAnalytics.getInstance(activity)
                firebaseAnalytics.logEvent(event.firebaseName, bundle)
            }
        }

        if (isContainsAd) {
            // AppsFlyer takes a map, so every Bundle key and its value are copied into one
            // unchanged.
            val eventValues: MutableMap<String?, Any?> = HashMap()
            for (key in bundle.keySet()) {
                eventValues[key] = bundle[key]
            }
            // Purchases use the fixed AppsFlyer name af_purchase; other events use the name that
            // EventName maps.
            if (eventName == "purchase_event") {
                AppsFlyerLib.getInstance().logEvent(activity, "af_purchase", eventValues)
            } else {
                AppsFlyerLib.getInstance().logEvent(activity, event.appsflyerName, eventValues)
            }

            // Adjust tracking is only sent for the games with id 37 or 40
            val id =
                activity.resources.getIdentifier("bbg_game_id", "string", activity.packageName)
            // getIdentifier returns 0 when the bbg_game_id string resource does not exist, and in
            // that case Adjust is skipped instead of getString failing.
            if (id != 0 &&
                ((activity.getString(id) == "37") || (activity.getString(id) == "40"))
            ) {
                adjustEvent(eventName, bundle)
            }
        }
    }

    /**
     * Four purchase outcomes map to fixed Adjust event tokens; any other name is used directly as
     * the token. Only purchase_event carries an order id from orderNum and revenue with its
     * currency.
     */
    fun adjustEvent(eventName: String, bundle: Bundle) {
        val adjustEv = when (eventName) {
            "purchase_notverified" -> AdjustEvent("ylxz9p")
            "purchase_unknown" -> AdjustEvent("5ce5jh")
            "purchase_cancel" -> AdjustEvent("728877")
            "purchase_event" -> AdjustEvent("flwsgv").apply {
                setOrderId(bundle.getString("orderNum"))
                setRevenue(bundle.getDouble("af_revenue"), bundle.getString("af_virtual_currency_name"))
            }
            else -> AdjustEvent(eventName)
        }

        // Each Bundle key becomes a callback parameter read with getString, which returns null for
        // a key that holds a non-String value.
        for (key in bundle.keySet()) {
            adjustEv.addCallbackParameter(key, bundle.getString(key))
        }

        Adjust.trackEvent(adjustEv)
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
