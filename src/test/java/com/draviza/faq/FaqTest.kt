// Customer service (list, ask, reply, chat, delete) and the traceroute dialog, from the game's activity.
package com.draviza.faq

import android.app.Dialog
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.draviza.DraviZaActivity
import com.draviza.sdk.area.en.R
import com.draviza.sdk.faq.FaqActivity
import com.draviza.sdk.faq.FaqChatActivity
import com.draviza.sdk.ui.TraceRouteDialog
import com.draviza.stub.SdkServer
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.net.HttpURLConnection
import java.net.URL

/**
 * Each test starts SdkServer before the game activity is built and stops it after the activity is
 * destroyed. Robolectric only records the intents that screens start, so every SDK screen used
 * here is built by hand from the intent that the game or the FAQ screen asked for.
 */
@RunWith(RobolectricTestRunner::class)
class FaqTest {
    /**
     * The controller is kept rather than just the activity so that teardown can run the activity's
     * destroy step.
     */
    private lateinit var gameController: ActivityController<DraviZaActivity>
    /**
     * This re-reads the controller on every access, so it always returns the activity the
     * controller currently holds.
     */
    private val game get() = gameController.get()

    /**
     * The server starts and the permissions are granted before setup() takes the game activity
     * through create, start and resume, so both are in place while that lifecycle runs.
     */
    @Before fun start() {
        SdkServer.start()
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.INTERNET", "android.permission.ACCESS_NETWORK_STATE")
        gameController = Robolectric.buildActivity(DraviZaActivity::class.java).setup()
    }

    /**
     * The activity is destroyed first, and the server is stopped last.
     */
    @After fun stop() {
        gameController.destroy()
        SdkServer.stop()
    }

    /**
     * This polls on the wall clock. Each round sleeps 20 ms so background threads such as network
     * calls can progress, then idles the main looper so their posted callbacks run. The condition
     * is checked once more after the loop, so a timeout fails with "timed out" instead of
     * returning quietly. With the default 10_000 ms, there are at most about 500 rounds, fewer
     * when idling takes time.
     */
    private fun await(timeoutMs: Long = 10_000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!condition() && System.currentTimeMillis() < end) {
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idle()
        }
        assertTrue("timed out", condition())
    }

    /** A request straight at the server, as support staff or another player would make it. */
    private fun post(path: String, body: String?, method: String = "POST"): JsonObject {
        // The base URL comes from the same string resource the SDK screens use, so these direct
        // requests reach the server those screens talk to.
        val http = URL(game.getString(R.string.bbg_faq_url) + path).openConnection() as HttpURLConnection
        http.requestMethod = method
        http.setRequestProperty("Content-Type", "application/json")
        // The body is written only when it is non-null. The DELETE call passes null, so doOutput
        // stays false and no body is sent.
        body?.let { http.doOutput = true; http.outputStream.use { it.write(body.toByteArray()) } }
        // HttpURLConnection throws when it reads the input stream of a response with status 400 or
        // above, so a refused request fails the test here. On success, only the "data" object of
        // the reply is returned.
        return JsonParser.parseString(http.inputStream.bufferedReader().readText()).asJsonObject.getAsJsonObject("data")
    }

    /**
     * The role JSON is what the screen sends along with a question. Its roleId "r1" decides which
     * questions are listed, and its zoneName is later checked on the stored question.
     */
    private fun openFaq(): ActivityController<FaqActivity> {
        game.CustomerService("""{"roleId":"r1","roleName":"Hero","zoneId":"z1","zoneName":"Zone 1"}""")
        val intent = shadowOf(game).nextStartedActivity
        return Robolectric.buildActivity(FaqActivity::class.java, intent).setup()
    }

    /**
     * Robolectric gives a RecyclerView no real layout pass. Measuring it and laying it out in a
     * 1000 by 2000 box creates the view holders, so that position i can be looked up. The `!!`
     * throws when row i has no holder, for example when it lies outside that box.
     */
    private fun row(faq: FaqActivity, i: Int): View {
        val list = faq.findViewById<RecyclerView>(R.id.faq_list)
        list.measure(0, 0); list.layout(0, 0, 1000, 2000)
        return list.findViewHolderForAdapterPosition(i)!!.itemView
    }

    /**
     * The input and the button are given as view ids, so the same helper drives both the question
     * screen and the chat screen.
     */
    private fun send(activity: android.app.Activity, input: Int, button: Int, text: String) {
        activity.findViewById<EditText>(input).setText(text)
        activity.findViewById<View>(button).performClick()
    }

    /**
     * Two questions are posted for different roles. The screen is opened for "r1", so only "Lost
     * my sword" is listed, and the count of 1 is what the test waits for.
     */
    @Test fun customerServiceListsAsksRepliesAndChats() {
        post("questions", """{"roleId":"r1","content":"Lost my sword"}""")
        post("questions", """{"roleId":"r2","content":"Not mine"}""")
        val controller = openFaq()
        val faq = controller.get()
        val list = faq.findViewById<RecyclerView>(R.id.faq_list)
        await { list.adapter!!.itemCount == 1 }
        assertEquals("Lost my sword", row(faq, 0).findViewById<TextView>(R.id.content_tv).text)

        // Asking from the screen adds a second row with status "Awaiting reply". The newest server
        // entry is then expected to carry the typed text and the zone name from the role JSON.
        send(faq, R.id.faq_input, R.id.faq_send, "Cannot log in")
        await { list.adapter!!.itemCount == 2 }
        assertEquals("Awaiting reply", row(faq, 1).findViewById<TextView>(R.id.status_tv).text)
        val asked = SdkServer.questions.values.last()
        assertEquals("Cannot log in", asked.get("content").asString)
        assertEquals("Zone 1", asked.get("zoneName").asString)

        // The reply is posted straight to the server. A pause and resume is then what makes the
        // list show "Replied" for that row.
        post("questions/" + asked.get("_id").asString + "/reply", """{"content":"Try again now"}""")
        controller.pause().resume()
        await { row(faq, 1).findViewById<TextView>(R.id.status_tv).text == "Replied" }

        // Tapping the replied row starts FaqChatActivity. The chat is expected to show the
        // question text, and its first message row, under key "t1", holds the reply.
        row(faq, 1).performClick()
        val intent = shadowOf(faq).nextStartedActivity
        assertEquals(FaqChatActivity::class.java.name, intent.component!!.className)
        val chat = Robolectric.buildActivity(FaqChatActivity::class.java, intent).setup().get()
        assertEquals("Cannot log in", chat.findViewById<TextView>(R.id.faq_chat_content).text)
        val messages = chat.findViewById<ListView>(R.id.faq_chat_list).adapter
        assertEquals("Try again now", (messages.getItem(0) as Map<*, *>)["t1"])
        // The player's chat message becomes index 1 in the server's messages array, after the
        // reply at index 0, and it is marked as coming from "player".
        send(chat, R.id.faq_chat_input, R.id.faq_chat_send, "It works, thanks")
        await { messages.count == 2 }
        val sent = SdkServer.questions[asked.get("_id").asString]!!.getAsJsonArray("messages")[1].asJsonObject
        assertEquals("It works, thanks", sent.get("content").asString)
        assertEquals("player", sent.get("from").asString)
    }

    /**
     * Row 0 is expected to be "Delete me", the question posted first. The question must stay on
     * the server until the positive button of the confirmation is pressed.
     */
    @Test fun deleteAsksRemovesOnServerAndFromTheList() {
        val id = post("questions", """{"roleId":"r1","content":"Delete me"}""").get("_id").asString
        post("questions", """{"roleId":"r1","content":"Keep me"}""")
        val faq = openFaq().get()
        await { faq.findViewById<RecyclerView>(R.id.faq_list).adapter!!.itemCount == 2 }
        row(faq, 0).findViewById<View>(R.id.delete_iv).performClick()
        val confirm = ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog
        assertEquals("Delete this question?", confirm.findViewById<TextView>(android.R.id.message)!!.text)
        assertTrue(SdkServer.questions.containsKey(id))
        confirm.getButton(Dialog.BUTTON_POSITIVE).performClick()
        // This waits for the server entry to be gone and for no shown dialog to be still showing,
        // which covers both the confirmation and the loading dialog.
        await { !SdkServer.questions.containsKey(id) && ShadowDialog.getShownDialogs().none { it.isShowing } }
        // The loading dialog was shown after the confirmation, and is closed now.
        assertTrue(ShadowDialog.getShownDialogs().any { it !== confirm })
        // The list then drops to one row, and that row is the question that was kept.
        await { faq.findViewById<RecyclerView>(R.id.faq_list).adapter!!.itemCount == 1 }
        assertEquals("Keep me", row(faq, 0).findViewById<TextView>(R.id.content_tv).text)
    }

    /**
     * The question is deleted on the server before the chat opens. The chat is built straight from
     * an intent whose "question" extra holds the question JSON. The test expects sending to give a
     * toast beginning "no question" and the typed text to stay in the input.
     */
    @Test fun chatOnRemovedQuestionShowsServerRefusal() {
        val question = post("questions", """{"roleId":"r1","content":"Gone soon"}""")
        post("questions/" + question.get("_id").asString, null, "DELETE")
        val chat = Robolectric.buildActivity(FaqChatActivity::class.java,
            android.content.Intent(game, FaqChatActivity::class.java).putExtra("question", question.toString())).setup().get()
        send(chat, R.id.faq_chat_input, R.id.faq_chat_send, "Hello?")
        await { ShadowToast.getLatestToast() != null }
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("no question"))
        assertEquals("Hello?", chat.findViewById<EditText>(R.id.faq_chat_input).text.toString())
    }

    /**
     * This opens the trace dialog from the game, enters the host and starts the trace. The wait is
     * 40 s because the trace really runs, and it ends once the last row reads "Finish".
     */
    private fun trace(host: String): List<String> {
        TraceRouteDialog.showDialog(game)
        val dialog = ShadowDialog.getLatestDialog()
        dialog.findViewById<EditText>(R.id.url_edit_text).setText(host)
        dialog.findViewById<View>(R.id.start).performClick()
        val rows = dialog.findViewById<ListView>(R.id.trace_list).adapter
        // The lambda re-reads the adapter's count and items on every call, so rows added while the
        // trace runs are seen.
        val texts = { (0 until rows.count).map { (rows.getItem(it) as Map<*, *>)["t1"] as String } }
        await(40_000) { texts().lastOrNull() == "Finish" }
        return texts()
    }

    @Test fun traceRouteToLoopbackShowsHopThenFinish() {
        val rows = trace("127.0.0.1")
        assertEquals(2, rows.size)
        assertTrue(rows[0], rows[0].startsWith("1  127.0.0.1  ") && rows[0].endsWith("(reached)"))
        // Started again, the list is laid out anew (here moved, as a parent's layout can) before a new row comes.
        val dialog = ShadowDialog.getLatestDialog()
        val list = dialog.findViewById<ListView>(R.id.trace_list)
        // After the second start, the list must again end with exactly 2 rows. The rows of the
        // first run are therefore replaced rather than appended to.
        dialog.findViewById<View>(R.id.start).performClick()
        list.layout(list.left, list.top + 1, list.right, list.bottom + 1)
        await(40_000) { list.adapter.count == 2 && (list.adapter.getItem(1) as Map<*, *>)["t1"] == "Finish" }
    }

    /**
     * The ".invalid" top-level domain is reserved and never resolves, so the trace only reports
     * "Finish".
     */
    @Test fun traceRouteToUnknownHostOnlyFinishes() {
        assertEquals(listOf("Finish"), trace("no-such-host.invalid"))
    }
}
