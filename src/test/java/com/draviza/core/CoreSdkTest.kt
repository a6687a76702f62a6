// SDK core through the game's activity: init, event matching, guest login, role and promotion calls,
// logout, and the trackers, against the SDK server stand-in.
package com.draviza.core

import android.app.Activity
import android.content.res.Resources
import android.os.Bundle
import android.os.Looper
import android.webkit.WebView
import com.draviza.DraviZaActivity
import com.draviza.sdk.DraviZaKotlin
import com.draviza.sdk.area.EnAreaOperation
import com.draviza.sdk.event.SDKEventReceiver
import com.draviza.sdk.event.Subscribe
import com.draviza.sdk.model.EventName
import com.draviza.sdk.model.HttpHeader
import com.draviza.sdk.model.SDKParams
import com.draviza.sdk.user.GuestV3Login
import com.draviza.sdk.util.DeviceUtil
import com.draviza.stub.SdkServer
import com.unity3d.player.UnityPlayer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class CoreSdkTest {
    /**
     * Records each event number as it arrives, with the status for 81 and 82, so tests can check
     * both the count and the content.
     */
    class Events : SDKEventReceiver() {
        val got = ArrayList<String>()
        @Subscribe(event = 13) private fun logout() { got += "13" }
        @Subscribe(event = 81) private fun promotion(status: Int) { got += "81:$status" }
        @Subscribe(event = 82) private fun questionnaire(status: Int) { got += "82:$status" }
    }

    private lateinit var controller: ActivityController<DraviZaActivity>
    /**
     * A getter, so it always reads the controller's current activity.
     */
    private val activity get() = controller.get()
    private val events = Events()

    @Before
    fun setUp() {
        SdkServer.start()
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
            "android.permission.INTERNET", "android.permission.ACCESS_NETWORK_STATE")
        // Clears the static unique id, so a value left by an earlier test cannot satisfy
        // initReportsSuccessAndStoresTheUniqueId's wait.
        HttpHeader.setDevUniqueId(null)
        controller = Robolectric.buildActivity(DraviZaActivity::class.java).setup()
    }

    @After
    fun tearDown() {
        events.detach()
        // loginEventReachesTheTwoArgumentHandlerOnceUntilDestroy has already destroyed the
        // activity.
        if (!activity.isDestroyed) controller.destroy()
        SdkServer.stop()
    }

    /**
     * substringAfter returns the whole message when the prefix is missing, so messages without it
     * are kept unchanged.
     */
    private fun unity(): List<String> = ShadowLog.getLogsForTag(UnityPlayer.TAG).map { it.msg.substringAfter("OnSDKCallback ") }

    /**
     * Polls up to 3000 times with 10 ms sleeps, which is at least about 30 s, then fails with the
     * name of what was awaited.
     */
    private fun await(what: String, cond: () -> Boolean) {
        repeat(3000) {
            shadowOf(Looper.getMainLooper()).idle()
            if (cond()) return
            Thread.sleep(10)
        }
        throw AssertionError("timed out: $what")
    }

    @Test
    fun initReportsSuccessAndStoresTheUniqueId() {
        activity.InitializedSDK()
        // After init, the only Unity message is code 1 with empty content.
        assertEquals(listOf("""{"code":1,"content":""}"""), unity())
        await("unique id") { DraviZaKotlin.getUniqueId(activity).isNotEmpty() }
        assertEquals(DeviceUtil.getUUID(activity), DraviZaKotlin.getUniqueId(activity))
    }

    @Test
    fun initFailureReportsCode2WithTheMessage() {
        val app = RuntimeEnvironment.getApplication()
        // A bare Activity whose resources answer "kr" for every string id. initSdk then fails and
        // reports code 2 with the KrAreaOperation class name.
        val otherArea = object : Activity() {
            val res = object : Resources(app.assets, app.resources.displayMetrics, app.resources.configuration) {
                override fun getString(id: Int) = "kr"
            }
            override fun getResources() = res
            // Taken from the real application so package lookups still resolve.
            override fun getPackageName(): String = app.packageName
        }
        DraviZaKotlin.initSdk(otherArea, null)
        assertEquals(listOf("""{"code":2,"content":"com.draviza.sdk.area.KrAreaOperation"}"""), unity())
    }

    @Test
    fun loginEventReachesTheTwoArgumentHandlerOnceUntilDestroy() {
        activity.InitializedSDK()
        // The one-argument send adds no Unity message. Only the two-argument one yields code 3
        // with userId and token, and drop(1) skips init's code 1.
        DraviZaKotlin.sendSdkEvent(4, arrayOf("t1"))
        DraviZaKotlin.sendSdkEvent(4, arrayOf("u1", "t1"))
        assertEquals(listOf("""{"code":3,"content":"{\"userId\":\"u1\",\"token\":\"t1\"}"}"""), unity().drop(1))
        controller.pause().stop().destroy()
        DraviZaKotlin.sendSdkEvent(4, arrayOf("u2", "t2"))
        DraviZaKotlin.sendSdkEvent(1, arrayOf())
        // After destroy, neither later event adds a Unity message, so only init's and the login's
        // remain.
        assertEquals(2, unity().size)
    }

    @Test
    fun guestLoginRoleUploadPromotionAndLogout() {
        activity.InitializedSDK()
        GuestV3Login(activity).doLogin {}
        await("login") { unity().any { it.contains("\"code\":3") } }
        assertEquals("DEVICE", DraviZaKotlin.getCurrentUserType(activity))

        activity.SubmitRoleData("""{"roleId":"r1","roleName":"Hero","roleLevel":12,"zoneId":"z1","zoneName":"Zone"}""")
        // The role lands in the server's role map, with its name stored under role_name.
        await("role") { SdkServer.roles.values.any { it.get("role_name")?.asString == "Hero" } }
        val params = SDKParams().apply { put("role_id", "r1") }
        DraviZaKotlin.popupPromotion(activity, params)
        // The promotion popup is an alert dialog whose view is a WebView. The URL carries the
        // roleId from params.
        val web = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).view as WebView
        val url = shadowOf(web).lastLoadedUrl
        assertEquals("http://127.0.0.1:18765/common/promotion/page?type=promotion&roleId=r1", url)
        DraviZaKotlin.obtainPromotionStatus(activity, params)
        DraviZaKotlin.obtainQuestionnaireStatus(activity, params)
        await("status") { events.got.size == 2 }
        // The two status events may arrive in either order, hence the comparison as a set.
        assertEquals(setOf("81:0", "82:0"), events.got.toSet())

        // The area logout clears the user type to an empty string. The sorted comparison then
        // expects event 13 to have been received twice by the end.
        EnAreaOperation().logout(activity, null)
        assertEquals("", DraviZaKotlin.getCurrentUserType(activity))
        DraviZaKotlin.logout(activity, null)
        assertEquals(listOf("81:0", "82:0", "13", "13").sorted(), events.got.sorted())
    }

    @Test
    fun trackersCountryAndTokenWithoutPlayServices() {
        activity.InitializedSDK()
        val json = """{"eventName":"level_up","roleId":"r1","roleName":"Hero","zoneId":"z1","zoneName":"Zone","example":"x"}"""
        activity.TrackEventToFacebookAndFirebase(json)
        activity.TrackEventToAppsflyer(json)
        activity.TrackEventToAdjust(json)
        DraviZaKotlin.addLogEvent(activity, "purchase_event", Bundle().apply {
            putDouble("af_revenue", 0.99); putString("af_virtual_currency_name", "USD"); putString("orderNum", "o1")
        }, true)
        DraviZaKotlin.setUserId("10001")
        activity.SubscribeToTopic("news")
        // Runs any work the tracker calls posted to the main looper before the checks.
        shadowOf(Looper.getMainLooper()).idle()
        // The event name purchase_event maps to af_purchase.
        assertEquals("af_purchase", EventName().setName("purchase_event").appsflyerName)
        assertEquals("US", activity.GetCountry())
        assertEquals("", activity.GetFirebaseToken())
        // The tracker calls add no Unity message, so init's is still the only one.
        assertEquals(1, unity().size)
    }
}
