// Login through DraviZaActivity and the login screens, against the SDK server stand-in.
package com.draviza.login

import android.content.DialogInterface
import android.os.Bundle
import android.os.Looper
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.draviza.DraviZaActivity
import com.draviza.sdk.area.en.R
import com.draviza.sdk.model.CurrentLoginUser
import com.draviza.sdk.model.HttpHeader
import com.draviza.sdk.ui.ProtocolActivity
import com.draviza.sdk.user.En2FindAccountActivity
import com.draviza.sdk.user.En2LoginActivity
import com.draviza.sdk.user.GuestV3Login
import com.draviza.sdk.user.InheritAndBindActivity
import com.draviza.sdk.util.SharePrefUtil
import com.draviza.stub.SdkServer
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.unity3d.player.UnityPlayer
import org.junit.After
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLog
import java.time.Duration

/**
 * Device id, access token and the guest-login flag are set through their classes, so they outlive
 * a single test. They are reset before each test, and a new nanoTime-based device id makes every
 * test log in from a device the server has not seen.
 */
@RunWith(org.robolectric.RobolectricTestRunner::class)
class LoginTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var game: ActivityController<DraviZaActivity>

    @Before
    fun setUp() {
        shadowOf(app).grantPermissions("android.permission.INTERNET", "android.permission.ACCESS_NETWORK_STATE")
        SdkServer.start()
        HttpHeader.setDevUniqueId("dev-" + System.nanoTime())
        HttpHeader.setAccessToken(null)
        GuestV3Login.isGuestLogining = false
        // The game activity is built after the reset, so its setup sees the cleared token and
        // flag.
        game = Robolectric.buildActivity(DraviZaActivity::class.java).setup()
    }

    @After
    fun tearDown() {
        game.destroy()
        SdkServer.stop()
    }

    /**
     * This idles the main looper first and checks the condition after that, so it returns as soon
     * as posted work has made the condition true. Otherwise it sleeps 20 ms and retries for up to
     * 15 s, then fails.
     */
    private fun settle(cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 15000
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            if (cond()) return
            Thread.sleep(20)
        }
        fail("timed out")
    }

    /** What Unity got so far: {"code","content"} objects (receivers that other test classes left attached repeat them). */
    private fun unity(code: Int): List<JsonObject> = ShadowLog.getLogsForTag(UnityPlayer.TAG)
        .map { JsonParser.parseString(it.msg.substringAfter("OnSDKCallback ")).asJsonObject }
        .filter { it["code"].asInt == code }

    /**
     * A code 3 message holds its login as a JSON string inside "content", so that string is parsed
     * again. The result is a set, so the same login delivered twice counts once.
     */
    private fun logins(): Set<JsonObject> = unity(3).map { JsonParser.parseString(it["content"].asString).asJsonObject }.toSet()

    /**
     * This builds the same {"userId","token"} shape that logins() parses, so the two can be
     * compared directly.
     */
    private fun login(user: JsonObject) = JsonObject().apply {
        addProperty("userId", user["userUid"].asString)
        addProperty("token", user["accessToken"].asString)
    }

    /** Unity's Login with no stored user: the find-account screen opens; returns it. */
    private fun loginToFindAccount(): En2FindAccountActivity {
        game.get().Login()
        val intent = shadowOf(game.get()).nextStartedActivity
        assertEquals(En2FindAccountActivity::class.java.name, intent.component!!.className)
        return Robolectric.buildActivity(En2FindAccountActivity::class.java, intent).setup().get()
    }

    /**
     * Only the stored login user and the device preferences are cleared. The accounts on the
     * server stay, as they would after a reinstall.
     */
    private fun newInstall() {
        SharePrefUtil.clearObject(app, "sp_current_login_user")
        app.getSharedPreferences("bbg_sdk_device", 0).edit().clear().commit()
    }

    /**
     * A first Login with nothing stored goes through the find-account screen. Once code 21 is
     * reported, that screen is finishing and the server holds exactly one user.
     */
    @Test
    fun freshLoginCreatesUserThenSecondLoginReusesIt() {
        val find = loginToFindAccount()
        settle { unity(21).isNotEmpty() }
        assertTrue(find.isFinishing)
        val user = SdkServer.users.values.single()
        val first = login(user)
        assertEquals(setOf(first), logins())

        // The second Login starts no screen and creates no user. It still adds a second entry to
        // logins(). Since `user` is read again after that login, login(user) must differ from
        // `first`, which is only possible if the server's token for that user changed.
        game.get().Login()
        assertNull(shadowOf(game.get()).nextStartedActivity)
        settle { logins().size == 2 }
        assertEquals(1, SdkServer.users.size)
        assertEquals(setOf(first, login(user)), logins())
    }

    @Test
    fun findAccountDialogListsServerAccountsAndPickingOneLogsItIn() {
        // The first round creates one server account. newInstall then forgets it locally, so the
        // second round lists it.
        loginToFindAccount()
        settle { logins().isNotEmpty() }
        val known = SdkServer.users.values.single()
        newInstall()

        val find = loginToFindAccount()
        settle { find.alertDialog?.isShowing == true }
        // The dialog lists the known account first and a "new game" entry last, so 2 entries here.
        assertEquals(2, find.dataList.size)
        assertEquals(known["userUid"].asString, find.dataList[0].userUid)
        assertEquals(find.getString(R.string.bbg_text_dialog_find_account_new_game), find.dataList[1].roleName)
        val dialog = find.alertDialog!!
        val confirm = dialog.findViewById<View>(R.id.bbg_layout_dialog_btn_confirm)!!
        // Confirming with nothing picked must not finish the screen.
        confirm.performClick()
        // Idling lets any work posted by the click run before isFinishing is checked.
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(find.isFinishing)

        val list = dialog.findViewById<RecyclerView>(R.id.bbg_layout_dialog_list)!!
        // The dialog's RecyclerView has children only after it is measured and laid out.
        list.measure(0, 0)
        list.layout(0, 0, 600, 600)
        list.getChildAt(0).findViewById<View>(R.id.bbg_layout_dialog_find_account_item).performClick()
        confirm.performClick()
        // Picking row 0, the known account, and then confirming finishes the screen. It logs in as
        // that same account without creating a second server user.
        assertTrue(find.isFinishing)
        settle { logins().size == 2 }
        assertEquals(1, SdkServer.users.size)
        assertEquals(known["userUid"].asString, logins().last()["userId"].asString)
    }

    @Test
    fun termsDialogLinksOpenWebDialogAndAgreementIsKept() {
        // ShowProtocol starts ProtocolActivity, which shows the terms dialog. LinkMovementMethod
        // is what lets taps reach the spans, and the spans are expected in the order Privacy
        // Policy, then Terms of Service.
        game.get().ShowProtocol()
        val intent = shadowOf(game.get()).nextStartedActivity
        val terms = Robolectric.buildActivity(ProtocolActivity::class.java, intent).setup().get()
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        val message = dialog.findViewById<TextView>(android.R.id.message)
        assertTrue(message.movementMethod is LinkMovementMethod)
        val text = message.text as Spanned
        val spans = text.getSpans(0, text.length, ClickableSpan::class.java)
        assertEquals(listOf("Privacy Policy", "Terms of Service"),
            spans.map { text.substring(text.getSpanStart(it), text.getSpanEnd(it)) })

        // Clicking the first span opens a second alert dialog, whose WebView is expected to load a
        // privacy URL with a lang query.
        spans[0].onClick(message)
        shadowOf(Looper.getMainLooper()).idle()
        val web = ShadowAlertDialog.getLatestAlertDialog()
        assertNotSame(dialog, web)
        val webView = findWebView(web.window!!.decorView)!!
        assertTrue(shadowOf(webView).lastLoadedUrl.contains("/privacy?lang="))

        // Accepting finishes the terms screen and stores the agreement as true. That stored value
        // is why the next ShowProtocol starts nothing.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(terms.isFinishing)
        assertEquals(true, SharePrefUtil.readObject(app, "sp_agreement_key"))
        game.get().ShowProtocol()
        assertNull(shadowOf(game.get()).nextStartedActivity)
    }

    /**
     * This searches depth first in child order and returns the first WebView found, or null when
     * the tree holds none.
     */
    private fun findWebView(v: View): WebView? = v as? WebView
        ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { findWebView(g.getChildAt(it)) } }

    @Test
    fun startScreenButtonsAndQuickSecondTap() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)) // past any earlier test's tap
        // With no stored agreement, the start screen starts ProtocolActivity by itself during
        // setup.
        val screen = Robolectric.buildActivity(En2LoginActivity::class.java).setup().get()
        val started = shadowOf(screen)
        assertEquals(ProtocolActivity::class.java.name, started.nextStartedActivity.component!!.className)
        screen.findViewById<View>(R.id.bbg_layout_dialog_btn_start_game).performClick()
        assertEquals(En2FindAccountActivity::class.java.name, started.nextStartedActivity.component!!.className)
        // "Start game" opens find-account and finishes the screen.
        assertTrue(screen.isFinishing)
        // Taps on either button that come right after it are dropped, so neither of these two
        // starts anything.
        screen.findViewById<View>(R.id.bbg_layout_dialog_btn_start_game).performClick()
        screen.findViewById<View>(R.id.bbg_layout_dialog_btn_migration_account).performClick()
        assertNull(started.nextStartedActivity)

        // Once the main looper's clock has moved 1 s, the migration button works again. It opens
        // InheritAndBindActivity with Source "Migrate".
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        screen.findViewById<View>(R.id.bbg_layout_dialog_btn_migration_account).performClick()
        val migrate = started.nextStartedActivity
        assertEquals(InheritAndBindActivity::class.java.name, migrate.component!!.className)
        assertEquals("Migrate", migrate.getStringExtra("Source"))
    }

    @Test
    fun serverRefusalGivesCode4() {
        // The stored uid is unknown to the server. Login must then report code 4 mentioning that
        // uid, report no code 3, and clear the guest-login flag.
        SharePrefUtil.saveObject(app, "sp_current_login_user",
            CurrentLoginUser().apply { account = "acc-1"; userUid = "U-NOBODY" })
        game.get().Login()
        settle { unity(4).isNotEmpty() }
        assertTrue(unity(4).all { it["content"].asString.contains("U-NOBODY") })
        assertTrue(unity(3).isEmpty())
        assertFalse(GuestV3Login.isGuestLogining)
    }

    @Test
    fun goToLoginKeepsBindFlagAndReportsRefusalThenLogsIn() {
        // The agreement is stored first. Without it, the screen starts ProtocolActivity during
        // setup, as the start-screen test shows.
        SharePrefUtil.saveObject(app, "sp_agreement_key", true)
        val controller = Robolectric.buildActivity(En2LoginActivity::class.java).setup()
        controller.get().setBindAccount(true)
        // The bind flag set before recreate is expected in the saved state under the key that
        // isBindKey() returns.
        controller.recreate()
        val screen = controller.get()
        val state = Bundle().also { controller.saveInstanceState(it) }
        assertTrue(state.getBoolean(screen.isBindKey()))

        // binding needs a signed-in user: none yet, so the server refuses
        screen.goToLogin(GuestV3Login(screen, true), true)
        settle { unity(4).isNotEmpty() }
        assertEquals(setOf("not logged in"), unity(4).map { it["content"].asString }.toSet())

        // With false, a normal device login runs. It stores the user with openType "DEVICE" and
        // the server's token, and finishes the screen.
        screen.goToLogin(GuestV3Login(screen, true), false)
        settle { screen.isFinishing }
        val saved = SharePrefUtil.readObject(app, "sp_current_login_user") as CurrentLoginUser
        val user = SdkServer.users.values.single()
        assertEquals(user["userUid"].asString, saved.userUid)
        assertEquals("DEVICE", saved.openType)
        assertEquals(user["accessToken"].asString, SharePrefUtil.readObject(app, "sp_current_access_token"))
    }
}
