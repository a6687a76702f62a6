/* An event's name in the form each tracking service expects (Facebook, Firebase, AppsFlyer). */
package com.draviza.sdk.model

import com.appsflyer.AFInAppEventType
import com.facebook.appevents.AppEventsConstants
import com.google.firebase.analytics.FirebaseAnalytics

/**
 * Each name stays "" until setName runs; the private setters leave setName as the only writer.
 */
class EventName {
    var appEventName: String = ""
        private set
    var firebaseName: String = ""
        private set
    var appsflyerName: String = ""
        private set

    fun setName(name: String): EventName {
        // Known names map to each service's standard constants; any other name is derived per
        // service below.
        val known = KNOWN[name]
        // Facebook gets the name unchanged, cut to 40 characters.
        appEventName = known?.get(0) ?: name.take(40)
        // Firebase takes letters, digits and underscores, starting with a letter, at most 40.
        firebaseName = known?.get(1) ?: name.replace(Regex("[^A-Za-z0-9_]"), "_")
            .let { if (it.firstOrNull()?.isLetter() == true) it else "e_$it" }.take(40)
        // AppsFlyer gets the name as given, with no length limit.
        appsflyerName = known?.get(2) ?: name
        return this
    }

    private companion object {
        /**
         * Index 0 is Facebook, 1 Firebase and 2 AppsFlyer, so every entry needs all three names in
         * that order.
         */
        val KNOWN = mapOf(
            "event_complete_registration" to arrayOf(
                AppEventsConstants.EVENT_NAME_COMPLETED_REGISTRATION,
                FirebaseAnalytics.Event.SIGN_UP, AFInAppEventType.COMPLETE_REGISTRATION
            ),
            "purchase_event" to arrayOf(
                AppEventsConstants.EVENT_NAME_PURCHASED,
                FirebaseAnalytics.Event.PURCHASE, AFInAppEventType.PURCHASE
            )
        )
    }
}
