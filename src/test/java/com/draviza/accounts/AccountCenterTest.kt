// Issue 6: Unity's OpenAccountCenter (bind / unbind) and Inheritance (migration) on InheritAndBindActivity.
package com.draviza.accounts

import android.widget.TextView
import com.draviza.DraviZaActivity
import com.draviza.sdk.area.en.R
import com.draviza.sdk.model.CurrentLoginUser
import com.draviza.sdk.model.HttpHeader
import com.draviza.sdk.user.GuestV3Login
import com.draviza.sdk.user.InheritAndBindActivity
import com.draviza.sdk.util.LogUtil
import com.draviza.sdk.util.SharePrefUtil
import com.draviza.stub.SdkServer
import com.facebook.AccessToken
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class AccountCenterTest {
    private lateinit var game: ActivityController<DraviZaActivity>
    private val screens = ArrayList<ActivityController<InheritAndBindActivity>>()

    @Before
    fun setUp() {
        game = startGame()
        GuestV3Login(game.get()).doLogin {}
        await { SharePrefUtil.readObject(game.get(), "sp_current_access_token") != null }
    }

    @After
    fun tearDown() {
        LogUtil.setOpen(false)
        screens.forEach { it.destroy() }
        game.destroy()
        SdkServer.stop()
    }

    private fun screen(open: DraviZaActivity.() -> Unit) =
        game.get().open().let { started(game.get(), InheritAndBindActivity::class.java) }.also { screens += it }.get()

    private fun toastText() = ShadowToast.getLatestToast().view!!.findViewById<TextView>(R.id.tx_inheritance_toast).text.toString()

    private fun dialogMessage() = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message.toString()

    @Test
    fun accountCenterBindsAndUnbindsWithServerLabels() {
        val token = SharePrefUtil.readObject(game.get(), "sp_current_access_token") as String
        server("bind/GOOGLE", """{"account":"g-5","openType":"GOOGLE","nickName":"Gina"}""", token)
        val s = screen { OpenAccountCenter() }
        await { s.googleBtn!!.text == "Signed in (Gina)" }
        assertEquals("Sign in with Facebook", s.facebookBtn!!.text)
        assertEquals("Bind an account to keep your progress safe", s.findViewById<TextView>(R.id.bbg_layout_title_text).text)

        tap(s.facebookBtn!!)
        facebookAnswers(s, "fb-1", "Fay")
        await { s.facebookBtn!!.text == "Signed in (Fay)" }
        assertEquals("Fay", SdkServer.binds["FACEBOOK:fb-1"]!!.get("nickName").asString)
        assertEquals("FACEBOOK account linked successfully", toastText())
        await { unityMessages().any { it.contains("\"code\":21") && it.contains("Fay") } }

        LogUtil.setOpen(true) // a bound button unbinds only then
        tap(s.facebookBtn!!)
        facebookAnswers(s, "fb-1", "Fay")
        await { s.facebookBtn!!.text == "Sign in with Facebook" }
        assertNull(SdkServer.binds["FACEBOOK:fb-1"])
        assertEquals("FACEBOOK account unbound successfully", toastText())
    }

    @Test
    fun bindRefusedByServerShowsDialogAndSignsFacebookOut() {
        server("login", """{"account":"fb-9","openType":"FACEBOOK"}""")
        val s = screen { OpenAccountCenter() }
        tap(s.facebookBtn!!)
        facebookAnswers(s, null)
        assertEquals("Facebook login cancelled", ShadowToast.getTextOfLatestToast())

        tap(s.facebookBtn!!)
        facebookAnswers(s, "fb-9", "Finn")
        await { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true }
        assertEquals("FACEBOOK account fb-9 is bound to another user", dialogMessage())
        assertEquals("Sign-in failed", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).title)
        assertNull(AccessToken.getCurrentAccessToken())
    }

    @Test
    fun inheritanceMovesAKnownGoogleAccountHereAndRefusesAnUnknownOne() {
        val other = server("login", """{"account":"g-1","openType":"GOOGLE","nickName":"Gina"}""").getAsJsonObject("data")
        val s = screen { Inheritance() }
        assertEquals("Sign in with the account that holds your progress", s.findViewById<TextView>(R.id.bbg_layout_title_text).text)
        tap(s.googleBtn!!)
        googleAnswers(s, "g-1", "Gina")
        await { s.isFinishing }
        val stored = SharePrefUtil.readObject(s, "sp_current_login_user") as CurrentLoginUser
        assertEquals("g-1" to other.get("userUid").asString, stored.account to stored.userUid)
        assertTrue(SdkServer.devices[other.get("id").asString]!!.contains(HttpHeader.getDevUniqueId()))
        assertEquals("  account linked successfully", toastText())

        val again = screen { Inheritance() }
        tap(again.googleBtn!!)
        googleAnswers(again, "g-2", "Gil")
        await { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true }
        assertEquals("No game progress was found for this account. (200101)", dialogMessage())
        assertTrue(!again.isFinishing)
    }
}
