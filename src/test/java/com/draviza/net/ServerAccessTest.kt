// Server access through the SDK's own calls (guest logins, binding status, FAQ removal) against the SDK server stand-in.
package com.draviza.net

import android.content.DialogInterface
import android.os.Looper
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.draviza.sdk.api.CommonApiManager
import com.draviza.sdk.api.ConnectAccount
import com.draviza.sdk.api.V3ApiManager
import com.draviza.sdk.api.bindingStatusRequest
import com.draviza.sdk.event.SDKEventReceiver
import com.draviza.sdk.event.Subscribe
import com.draviza.sdk.faq.ui.FaqListRvAdapter
import com.draviza.sdk.model.BindingStatus
import com.draviza.sdk.model.CurrentLoginUser
import com.draviza.sdk.model.HttpHeader
import com.draviza.sdk.user.GuestUuidLogin
import com.draviza.sdk.user.GuestV3Login
import com.draviza.sdk.util.ContextUtil
import com.draviza.sdk.util.SharePrefUtil
import com.draviza.stub.SdkServer
import com.google.gson.JsonElement
import com.google.gson.JsonParser
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/**
 * Each test starts SdkServer with a fixed device id and no access token, and uses a plain
 * AppCompatActivity as the host for the SDK calls. Published SDK events are read back through
 * Events.
 */
@RunWith(RobolectricTestRunner::class)
class ServerAccessTest {
    /**
     * The two event-4 handlers differ only in their arguments, so their records differ in size. A
     * record of 3 is (4, uid, token) and a record of 2 is (4, token), which lets the tests tell
     * which form was published. All events are appended in the order they arrive.
     */
    class Events : SDKEventReceiver() {
        val got = ArrayList<List<Any?>>()
        @Subscribe(event = 4) fun login(uid: String?, token: String?) { got += listOf(4, uid, token) }
        @Subscribe(event = 4) fun login(token: String?) { got += listOf(4, token) }
        @Subscribe(event = 5) fun failed(msg: String?) { got += listOf(5, msg) }
        @Subscribe(event = 71) fun status() { got += listOf(71) }
    }

    /**
     * The receiver lives as long as the test instance and is detached in tearDown, so it stops
     * receiving before the next test.
     */
    private val events = Events()
    private lateinit var activity: AppCompatActivity

    @Before
    fun setUp() {
        SdkServer.start()
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions("android.permission.INTERNET")
        // The SDK's context is set to the application before any SDK call runs.
        ContextUtil.setContext(app)
        // This fixed id is what the guest-login test expects the server to record for the new
        // user.
        HttpHeader.setDevUniqueId("device-1")
        HttpHeader.setAccessToken(null)
        GuestV3Login.isGuestLogining = false
        activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
    }

    @After
    fun tearDown() {
        events.detach()
        SdkServer.stop()
    }

    /**
     * Same polling as in the other test classes: idle, then sleep 20 ms, then fail with "timed
     * out" after 10 s.
     */
    private fun await(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!condition() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        assertTrue("timed out", condition())
    }

    /**
     * This returns the first 3-element record, the uid-and-token form of the login event.
     */
    private fun guestLogin(): List<Any?> {
        GuestV3Login(activity).doLogin {}
        await { events.got.any { it.size == 3 } }
        return events.got.first { it.size == 3 }
    }

    @Test
    fun guestLoginCreatesServerUserAndPublishesItsUidAndToken() {
        // Destructuring a List uses component1 to component3, so the first element, the event
        // code, is skipped.
        val (_, uid, token) = guestLogin()
        val user = SdkServer.users.values.single()
        assertEquals(user.get("userUid").asString, uid)
        // The server maps each token to a user id, so the published token must map to the new
        // user.
        assertEquals(SdkServer.tokens[token], user.get("id").asString)
        assertEquals("DEVICE", user.get("openType").asString)
        assertEquals(setOf("device-1"), SdkServer.devices[user.get("id").asString])
    }

    @Test
    fun bindingStatusReportsTheAccountBoundOnTheServer() {
        // Binding is done after a guest login, since without one the server refuses with "not
        // logged in", as the next test shows.
        guestLogin()
        var bound: String? = null
        CommonApiManager.retrofit(V3ApiManager) {
            setApi(V3ApiManager.service.v3BindAccount("FACEBOOK",
                JsonParser.parseString("""{"account":"fb-7","token":"t","nickName":"Ann","openType":"FACEBOOK"}""")))
            onSuccess { bound = it.data.get("account").asString }
        }
        await { bound != null }
        ConnectAccount.obtainBindingStatus(activity)
        // obtainBindingStatus is expected to fill BindingStatus.FACEBOOK with the bound nickName
        // "Ann" and to publish event 71. GOOGLE stays null.
        await { BindingStatus.FACEBOOK == "Ann" && events.got.contains(listOf(71)) }
        assertNull(BindingStatus.GOOGLE)
    }

    @Test
    fun refusedRequestReachesBothOnFailedForms() {
        var failed: Pair<Int, String>? = null
        var error: Throwable? = null
        var succeeded = false
        CommonApiManager.retrofit(V3ApiManager) {
            setApi(bindingStatusRequest())
            onSuccess { succeeded = true }
            onFailed { code: Int, message: String -> failed = code to message }
            onFailed { t: Throwable -> error = t }
        }
        // Only the Throwable form is awaited. The code-and-message form is asserted right after,
        // so it must have run by the time the Throwable arrives.
        await { error != null }
        assertEquals(100401 to "not logged in", failed)
        assertEquals("not logged in", error!!.message)
        assertFalse(succeeded)
    }

    @Test
    fun unreachableServerReachesOnFailedWithMinusOne() {
        // With the server stopped, the request cannot connect, and the failure handler gets code
        // -1.
        SdkServer.stop()
        var code: Int? = null
        CommonApiManager.retrofit(V3ApiManager) {
            setApi(V3ApiManager.service.v3findAccount())
            onFailed { c: Int, _: String -> code = c }
        }
        await { code != null }
        assertEquals(-1, code)
    }

    @Test
    fun uuidGuestLoginCreatesUserAndClosesTheScreen() {
        // Passing true leads to the activity being finished. The test expects exactly one event,
        // the 2-element (4, token) form, and a CurrentLoginUser stored in preferences.
        GuestUuidLogin(activity, true).doLogin {}
        await { activity.isFinishing }
        val user = SdkServer.users.values.single()
        assertEquals(listOf(4, user.get("accessToken").asString), events.got.single())
        assertTrue(SharePrefUtil.readObject(activity, "sp_current_login_user") is CurrentLoginUser)
    }

    @Test
    fun uuidGuestLoginOfAnUnknownUserPublishesLoginFailed() {
        // The stored user id "999" is unknown to the server. The failure reaches event 5 with the
        // server's message, the toast adds the code in parentheses, and no user is created.
        SharePrefUtil.saveObject(activity, "sp_current_login_user", CurrentLoginUser().apply { account = "gone"; id = "999" })
        GuestUuidLogin(activity).doLogin {}
        await { events.got.isNotEmpty() }
        assertEquals(listOf(5, "user 999 not found for account gone"), events.got.single())
        assertEquals("user 999 not found for account gone (100102)", ShadowToast.getTextOfLatestToast())
        assertTrue(SdkServer.users.isEmpty())
    }

    @Test
    fun removingAnUnknownQuestionShowsTheServerRefusal() {
        // The item's "_id" does not exist on the server, so deleting it is refused.
        val item: JsonElement = JsonParser.parseString("""{"_id":"nope","content":"c","createdTime":"t","status":"NEW"}""")
        val list = RecyclerView(activity).apply { layoutManager = LinearLayoutManager(activity) }
        val adapter = FaqListRvAdapter(activity, listOf(item))
        // The view holder is created and bound by hand, because a RecyclerView without a layout
        // pass would create none.
        val holder = adapter.createViewHolder(list, 0)
        adapter.bindViewHolder(holder, 0)
        holder.deleteBtn.performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        await { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("apiFailed : no question nope", ShadowToast.getTextOfLatestToast())
    }
}
