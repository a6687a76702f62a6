// Unity's analytics calls (DraviZaDataAnalytics) deliver JSON traces to the server stand-in.
package com.draviza.analytics

import android.content.Context
import android.os.Looper
import com.draviza.DraviZaActivity
import com.draviza.sdk.analytics.BBGAnalytics
import com.draviza.sdk.analytics.util.TraceUtil
import com.draviza.sdk.util.SharePrefUtil
import com.draviza.stub.SdkServer
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.jh.DraviZaDataAnalytics
import com.jh.Handler
import org.json.JSONArray
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import kotlin.concurrent.thread
import kotlin.math.abs

@RunWith(RobolectricTestRunner::class)
class AnalyticsTest {
    private lateinit var analytics: DraviZaDataAnalytics
    private lateinit var game: ActivityController<DraviZaActivity>

    @Before
    fun setUp() {
        // Each test starts as a new game process would: nothing initialized, no app-open sent yet.
        listOf("isInit", "isOpen").forEach {
            // These are static fields, which is why setBoolean takes a null receiver.
            BBGAnalytics::class.java.getDeclaredField(it).apply { isAccessible = true }.setBoolean(null, false)
        }
        // Clearing the singleton makes instance() below build a new object in this test instead of
        // returning the previous test's one.
        DraviZaDataAnalytics::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
            "android.permission.INTERNET", "android.permission.ACCESS_NETWORK_STATE")
        // The server is started before the activity is set up.
        SdkServer.start()
        game = Robolectric.buildActivity(DraviZaActivity::class.java).setup()
        analytics = DraviZaDataAnalytics.instance()
    }

    @After
    fun tearDown() = SdkServer.stop()

    /**
     * Copies the traces into a new list while holding a lock on SdkServer's class object, so later
     * server writes cannot change the copy.
     */
    private fun traces() = synchronized(SdkServer::class.java) { SdkServer.traces.map { it.asJsonObject } }

    /**
     * Unlike await elsewhere, this does not fail on timeout. It polls the main looper every 50 ms
     * for up to limitMs and leaves the verdict to the caller's assertions.
     */
    private fun until(limitMs: Long = 15_000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + limitMs
        while (!done() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(50)
        }
    }

    /**
     * Event traces carry their name under eventName, so callers pass that as key.
     */
    private fun List<JsonObject>.find(category: String, trace: String, key: String = "trace") =
        filter { it.str("category") == category && it.str(key) == trace }

    /**
     * Gives null for both a missing and a JSON-null value, so comparisons treat them the same.
     */
    private fun JsonObject.str(key: String) = get(key)?.takeUnless { it.isJsonNull }?.asString

    @Test
    fun modelCallsDeliverTracesWithEnvironmentAndCachedRole() {
        // Initializing twice must still produce exactly one appOpen trace. Seven traces are
        // expected in all: appOpen plus six model calls.
        analytics.InitializedAnalyticsSDK("1.0.3", "20", "googleplay")
        analytics.InitializedAnalyticsSDK("1.0.3", "20", "googleplay")
        analytics.RoleModel("levelUp", """{"vector":"level","scalar":"2","source":"quest","playerId":"p1",
            "serverId":"s1","roleId":"r1","roleName":"Ann"}""", """{"gold":5}""")
        analytics.PurchaseModel("buy", """{"orderNum":"o1","productId":"gem100","price":"0.99","currency":"USD"}""", "{}")
        analytics.TaskModel("quest", """{"taskId":"t1","progress":"3"}""", null)
        analytics.TaskModel("quest", """{"taskId":"t1","progress":"5","done":true}""", null)
        analytics.EventModel("tutorialEnd", "{}", """{"step":9}""")
        analytics.MiscModel("guild", "join", """{"value":"g7"}""", "{}")
        until { traces().size >= 7 }
        // Waits a little longer so that any extra trace would arrive and fail the count of seven.
        Thread.sleep(500)
        val all = traces()
        assertEquals(7, all.size)
        assertEquals(1, all.find("action", "appOpen").size)

        val role = all.find("role", "levelUp").single()
        assertEquals(listOf("level", "2", "quest", "p1", "s1", "r1", "Ann"),
            listOf("vector", "scalar", "source", "playerId", "serverId", "roleId", "roleName").map { role.str(it) })
        assertEquals(5, role.getAsJsonObject("extProps").getAsJsonObject("cpExtProps").get("gold").asInt)
        assertTrue(role.getAsJsonObject("extProps").get("sdkExtProps").isJsonObject)
        // These environment values come from init's arguments and the app's configuration, not
        // from the role JSON.
        assertEquals(listOf("37", "37001", "googleplay", "1.0.3", "20", "4.6.0", "com.draviza.marietravel.gp"),
            listOf("gameId", "packageId", "channel", "clientVersion", "serverVersion", "sdkVersion", "packageName")
                .map { role.str(it) })
        assertTrue(role.str("uuid")!!.isNotEmpty())
        // The timestamp must be within 300 000 ms (five minutes) of now, in milliseconds.
        assertTrue(abs(role.get("timestamp").asLong - System.currentTimeMillis()) < 300_000) // milliseconds, now-ish

        // The purchase JSON has no role fields, so r1, Ann and p1 here come from the earlier
        // RoleModel call.
        val purchase = all.find("purchase", "buy").single()
        assertEquals(listOf("o1", "gem100", "0.99", "USD", "r1", "Ann", "p1"),
            listOf("orderNum", "productId", "price", "currency", "roleId", "roleName", "playerId").map { purchase.str(it) })
        // Sorting by progress puts "3" before "5". The first task trace has no done key, yet it
        // reports false.
        assertEquals(listOf(false, true), all.find("task", "quest").sortedBy { it.str("progress") }.map { it.get("done").asBoolean })
        val event = all.find("event", "tutorialEnd", "eventName").single()
        assertEquals(9, event.getAsJsonObject("extProps").getAsJsonObject("cpExtProps").get("step").asInt)
        assertEquals("r1", event.str("roleId"))
        val misc = all.find("misc", "join").single()
        // subCategory comes from MiscModel's second argument, and value comes from its JSON.
        assertEquals(listOf("guild", "g7"), listOf(misc.str("subCategory"), misc.str("value")))
    }

    @Test
    fun getEnvironmentReturnsTheEnvironmentWithSdkExtProps() {
        // Sent before init, so the SDK must hold it until init and then deliver it.
        analytics.EventModel("early", "{}", "{}") // a trace before init, on a first launch
        analytics.InitializedAnalyticsSDK("2.0", "7", "store")
        val env = JsonParser.parseString(analytics.GetEnvironment()).asJsonObject
        assertEquals(listOf("37", "2.0", "7", "store", "googleplay"),
            listOf("gameId", "clientVersion", "serverVersion", "distributor", "channel").map { env.str(it) })
        assertTrue(env.getAsJsonObject("extProps").get("sdkExtProps").isJsonObject)
        assertEquals("2.0", SharePrefUtil.getVersion(RuntimeEnvironment.getApplication())["clientVersion"])
        // Waits for both traces so they reach this test's server and are not counted by the next
        // test.
        until { traces().size >= 2 } // the early and app-open traces, which must not reach the next test
    }

    @Test
    fun initHandsTheSdkTheActivityInFrontNow() {
        assertSame(game.get(), Handler.getActivity())
        val next = Robolectric.buildActivity(DraviZaActivity::class.java).setup()
        // Once the first activity is destroyed, getActivity returns the newer one.
        game.pause().stop().destroy()
        assertSame(next.get(), Handler.getActivity())
    }

    @Test
    fun appOpenIsStampedWithTheNtpHostsTime() {
        val day = 86_400_000L
        // Binds UDP port 123, the standard NTP port, on loopback. The assertion only holds if the
        // SDK queries this host.
        DatagramSocket(123, InetAddress.getByName("127.0.0.1")).use { ntp ->
            ntp.soTimeout = 15_000
            thread { // answers one SNTP request with a clock that is a day ahead
                // Receives one 48-byte request and reuses its buffer for the reply.
                val p = DatagramPacket(ByteArray(48), 48).also { ntp.receive(it) }
                val t = System.currentTimeMillis() + day
                // NTP counts seconds from 1900, and 2208988800 is that epoch's offset from the
                // Unix epoch.
                val secs = t / 1000 + 2208988800L
                // Scales the milliseconds to units of 1/2^32 second. For example, 500 ms becomes
                // 0x80000000.
                val frac = (t % 1000) * 0x100000000L / 1000
                // Writes big-endian seconds and fraction at offsets 32 and 40, the NTP receive and
                // transmit timestamp fields. Byte i is shifted right by 24 − 8i, so i = 0 holds
                // the most significant byte.
                for (at in intArrayOf(32, 40)) for (i in 0..3) {
                    p.data[at + i] = (secs shr (24 - 8 * i)).toByte()
                    p.data[at + 4 + i] = (frac shr (24 - 8 * i)).toByte()
                }
                ntp.send(DatagramPacket(p.data, 48, p.socketAddress))
            }
            analytics.InitializedAnalyticsSDK("1.0.3", "20", "googleplay")
            until { traces().isNotEmpty() }
        }
        val stamp = traces().single().get("timestamp").asLong
        TraceUtil.ntpLong = System.currentTimeMillis() // back to this machine's clock for the other tests
        // The appOpen stamp must be within one minute of now plus a day.
        assertTrue(abs(stamp - System.currentTimeMillis() - day) < 60_000)
    }

    @Test
    fun tracesKeptWhileServerIsDownAreSentByMultiTransmit() {
        // With the server down before init, both appOpen and the event fail to send and should be
        // kept in preferences.
        SdkServer.stop()
        analytics.InitializedAnalyticsSDK("1.0.3", "20", "googleplay")
        analytics.EventModel("offline", """{"roleId":"r9"}""", "{}")
        val prefs = RuntimeEnvironment.getApplication().getSharedPreferences("bbg_analytics", Context.MODE_PRIVATE)
        // Counts the entries of the kept_traces JSON array, using "[]" when the key is missing.
        val kept = { JSONArray(prefs.getString("kept_traces", "[]")).length() }
        until { kept() >= 2 }
        assertEquals(2, kept())

        SdkServer.start()
        TraceUtil.multiTrance()
        until { traces().size >= 2 }
        // A second resend after delivery, followed by a pause, checks that kept traces are sent
        // only once and then removed.
        TraceUtil.multiTrance()
        Thread.sleep(500)
        val all = traces()
        assertEquals(2, all.size)
        assertEquals(1, all.find("action", "appOpen").size)
        assertEquals("r9", all.find("event", "offline", "eventName").single().str("roleId"))
        assertEquals(0, kept())
    }
}
