// Issue 7: the legacy en-area screens (EnLoginActivity, EnMigrateActivity) reached through EnAreaOperation.login.
package com.draviza.accounts

import android.content.DialogInterface
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.draviza.DraviZaActivity
import com.draviza.sdk.area.EnAreaOperation
import com.draviza.sdk.area.en.R
import com.draviza.sdk.event.SDKEventReceiver
import com.draviza.sdk.event.Subscribe
import com.draviza.sdk.facebook.FacebookButton
import com.draviza.sdk.google.GoogleButton
import com.draviza.sdk.model.CurrentLoginUser
import com.draviza.sdk.model.HttpHeader
import com.draviza.sdk.user.EnLoginActivity
import com.draviza.sdk.user.EnMigrateActivity
import com.draviza.sdk.user.GuestV3Login
import com.draviza.sdk.util.SharePrefUtil
import com.draviza.stub.SdkServer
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
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class EnScreensTest {
    private lateinit var game: ActivityController<DraviZaActivity>
    private val tokens = ArrayList<String?>()
    private val receiver = object : SDKEventReceiver() {
        @Subscribe(event = 4)
        fun loggedIn(token: String?) {
            tokens += token
        }
    }

    @Before
    fun setUp() {
        game = startGame()
    }

    @After
    fun tearDown() {
        receiver.detach()
        game.destroy()
        SdkServer.stop()
    }

    private fun openLogin() = EnAreaOperation().login(game.get(), null).let { started(game.get(), EnLoginActivity::class.java).get() }

    private fun stored() = SharePrefUtil.readObject(game.get(), "sp_current_login_user") as CurrentLoginUser?

    @Test
    fun guestLoginThenCountdownAndTapLogTheStoredUserIn() {
        val login = openLogin()
        val modes = login.findViewById<LinearLayout>(R.id.login_mode_layout)
        assertTrue(modes.getChildAt(0) is GoogleButton && modes.getChildAt(1) is FacebookButton)
        tap(login.findViewById<TextView>(R.id.guest_login_btn))
        (latestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        await { tokens.size == 1 }
        assertEquals("DEVICE" to tokens[0], stored()!!.openType to stored()!!.accessToken)
        assertTrue(login.isFinishing)

        val again = openLogin()
        assertTrue(again.isFinishing)
        val migrate = started(again, EnMigrateActivity::class.java).get()
        assertEquals("Guest account on this device", migrate.findViewById<TextView>(R.id.account_type_text_view).text)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5)) // 3, 2, 1, 0, log in
        await { tokens.size == 2 }
        assertTrue(tokens[1] != tokens[0] && migrate.isFinishing)
        assertEquals(1, SdkServer.users.size)

        val tapped = started(openLogin(), EnMigrateActivity::class.java).get()
        tapped.findViewById<View>(R.id.auto_login_text).performClick()
        await { tokens.size == 3 }
    }

    @Test
    fun deviceAccountBindsGoogleInBindModeThenGoesBackAndSwitches() {
        GuestV3Login(game.get()).doLogin {}
        await { stored() != null }
        val migrate = started(openLogin(), EnMigrateActivity::class.java)
        tap(migrate.get().findViewById<Button>(R.id.bind_account_btn))
        await { migrate.get().findViewById<View>(R.id.btn_back) != null }
        val modes = migrate.get().findViewById<LinearLayout>(R.id.login_mode_layout)
        assertTrue(modes.getChildAt(0) is FacebookButton && modes.getChildAt(1) is GoogleButton)

        tap(modes.getChildAt(1))
        googleAnswers(migrate.get(), "g-7", "Gus")
        await { latestDialog() is AlertDialog }
        assertEquals("Account bound. Tap OK to sign in with it.",
            latestDialog()!!.findViewById<TextView>(androidx.appcompat.R.id.alertTitle).text.toString())
        assertEquals(stored()!!.id, SdkServer.binds["GOOGLE:g-7"]!!.get("userId").asString)
        latestDialog()!!.dismiss()

        tap(migrate.get().findViewById<View>(R.id.btn_back))
        await { migrate.get().findViewById<View>(R.id.auto_login_text) != null }
        assertNull(HttpHeader.getAccessToken())
        tap(migrate.get().findViewById<Button>(R.id.switch_btn))
        assertNull(stored())
        started(migrate.get(), EnLoginActivity::class.java)
    }
}
