// Unity's OpenAccountCenter (bind / unbind) and Inheritance (migration) on InheritAndBindActivity.
package com.draviza.accounts

import android.widget.*
import com.draviza.DraviZaActivity
import com.draviza.sdk.area.en.R
import com.draviza.sdk.model.*
import com.draviza.sdk.user.*
import com.draviza.sdk.util.*
import com.draviza.stub.SdkServer
import com.facebook.*
import com.unity3d.player.UnityPlayer
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.*

@RunWith(RobolectricTestRunner::class)
class AccountCenterTest {
    private val game = startGame()
    // Collects every InheritAndBindActivity controller that screen() opens, so tearDown can
    // destroy them along with the game.
    private val screens = ArrayList<ActivityController<*>>()

    // Logs in as a guest and waits until the access token is stored. The server() bind call in
    // accountCenterBindsAndUnbinds sends this token.
    @Before
    fun logIn() {
        GuestV3Login(game.get()).doLogin {}
        await { token() != null }
    }

    // Turns LogUtil back off, because accountCenterBindsAndUnbinds turns it on.
    @After
    fun tearDown() {
        LogUtil.setOpen(false)
        (screens + game).forEach { it.destroy() }
        SdkServer.stop()
    }

    // Null until the guest login in logIn has stored a token.
    private fun token() = SharePrefUtil.readObject(game.get(), "sp_current_access_token") as String?

    private fun screen(open: DraviZaActivity.() -> Unit) =
        game.get().run { open(); started(this, InheritAndBindActivity::class.java) }.also { screens += it }.get()

    // Reads the text view inside the latest toast's custom view. It throws if that toast has no
    // custom view.
    private fun toast() = ShadowToast.getLatestToast().view!!.findViewById<TextView>(R.id.tx_inheritance_toast).text

    // Null unless the latest alert dialog is still showing, so await { dialog() != null } waits
    // for a dialog that is actually on screen.
    private fun dialog() = ShadowAlertDialog.getLatestAlertDialog()?.takeIf { it.isShowing }?.let { shadowOf(it) }

    @Test
    fun accountCenterBindsAndUnbinds() {
        // Binds Google account g-5 to the logged-in user on the server before the screen opens, so
        // the center starts with Google already shown as signed in.
        server("bind/GOOGLE", """{"account":"g-5","openType":"GOOGLE","nickName":"Gina"}""", token())
        val s = screen { OpenAccountCenter() }
        await { s.googleBtn!!.text == "Signed in (Gina)" }
        assertEquals("Sign in with Facebook", s.facebookBtn!!.text)

        tap(s.facebookBtn!!)
        facebookAnswers(s, "fb-1", "Fay")
        await { s.facebookBtn!!.text == "Signed in (Fay)" }
        assertEquals("FACEBOOK account linked successfully" to "Fay", toast() to SdkServer.binds["FACEBOOK:fb-1"]!!["nickName"].asString)
        // The Unity log must carry a code 21 message that names the new Facebook user.
        await { ShadowLog.getLogsForTag(UnityPlayer.TAG).any { it.msg.contains("\"code\":21") && it.msg.contains("Fay") } }

        LogUtil.setOpen(true) // only then does a bound button unbind
        tap(s.facebookBtn!!)
        facebookAnswers(s, "fb-1", "Fay")
        await { s.facebookBtn!!.text == "Sign in with Facebook" }
        // After the unbind, the server keeps no bind entry for FACEBOOK:fb-1.
        assertEquals(null to "FACEBOOK account unbound successfully", SdkServer.binds["FACEBOOK:fb-1"] to toast())
    }

    @Test
    fun cancelledOrRefusedBind() {
        // A login from another device makes fb-9 belong to a different user, which is why the
        // second bind attempt below is refused.
        server("login", """{"account":"fb-9","openType":"FACEBOOK"}""")
        val s = screen { OpenAccountCenter() }
        tap(s.facebookBtn!!)
        facebookAnswers(s, null)
        assertEquals("Facebook login cancelled", ShadowToast.getTextOfLatestToast())

        tap(s.facebookBtn!!)
        facebookAnswers(s, "fb-9", "Finn")
        await { dialog() != null }
        assertEquals("Sign-in failed: FACEBOOK account fb-9 is bound to another user", "${dialog()!!.title}: ${dialog()!!.message}")
        // A refused bind leaves no current Facebook access token behind.
        assertNull(AccessToken.getCurrentAccessToken())
    }

    @Test
    fun inheritanceOfKnownAndUnknownGoogleAccount() {
        // other is the data object of the other device's login response. Its userUid and id are
        // compared after the migration.
        val other = server("login", """{"account":"g-1","openType":"GOOGLE","nickName":"Gina"}""")
        val s = screen { Inheritance() }
        tap(s.googleBtn!!)
        googleAnswers(s, "g-1", "Gina")
        await { s.isFinishing }
        val stored = SharePrefUtil.readObject(s, "sp_current_login_user") as CurrentLoginUser
        assertEquals("g-1" to other.get("userUid").asString, stored.account to stored.userUid)
        // The server's device list for the migrated user now includes this device's unique id.
        assertTrue(SdkServer.devices[other.get("id").asString]!!.contains(HttpHeader.getDevUniqueId()))
        assertEquals("  account linked successfully", toast())

        // g-2 has never logged in, so inheriting it ends in the no-progress dialog.
        val again = screen { Inheritance() }
        tap(again.googleBtn!!)
        googleAnswers(again, "g-2", "Gil")
        await { dialog() != null }
        assertEquals("No game progress was found for this account. (200101)", dialog()!!.message)
    }
}
