// The legacy en-area screens (EnLoginActivity, EnMigrateActivity) reached through EnAreaOperation.login.
package com.draviza.accounts

import android.app.Activity
import android.content.DialogInterface
import android.os.Looper
import android.view.View
import android.widget.*
import androidx.appcompat.app.AlertDialog
import com.draviza.sdk.area.EnAreaOperation
import com.draviza.sdk.area.en.R
import com.draviza.sdk.event.*
import com.draviza.sdk.facebook.FacebookButton
import com.draviza.sdk.google.GoogleButton
import com.draviza.sdk.model.*
import com.draviza.sdk.user.*
import com.draviza.sdk.util.*
import com.draviza.stub.SdkServer
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.*
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class EnScreensTest {
    private val game = startGame()
    /**
     * Holds the tokens the receiver gets, in order of arrival, so its size counts how many logins
     * have finished.
     */
    private val tokens = ArrayList<String?>()
    /**
     * Subscribes to SDK event 4. It is detached in tearDown so it stops collecting after the test.
     */
    private val receiver = object : SDKEventReceiver() {
        @Subscribe(event = 4)
        fun loggedIn(token: String?) = tokens.add(token)
    }

    @After
    fun tearDown() {
        receiver.detach()
        game.destroy()
        SdkServer.stop()
    }

    /**
     * login starts EnLoginActivity from the game activity. started() asserts that the next started
     * activity is of that class and sets it up.
     */
    private fun openLogin() = EnAreaOperation().login(game.get(), null).let { started(game.get(), EnLoginActivity::class.java).get() }

    /**
     * Null while no user is stored, as happens after the switch button is tapped.
     */
    private fun stored() = SharePrefUtil.readObject(game.get(), "sp_current_login_user") as CurrentLoginUser?

    private fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog?

    private fun modes(a: Activity) = a.findViewById<LinearLayout>(R.id.login_mode_layout).run { getChildAt(0) to getChildAt(1) }

    @Test
    fun guestLoginThenCountdownAndTapLogIn() {
        val login = openLogin()
        assertTrue(modes(login).run { first is GoogleButton && second is FacebookButton })
        tap(login.findViewById<TextView>(R.id.guest_login_btn))
        dialog()!!.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        await { tokens.size == 1 }
        // The stored user is a DEVICE account, and its access token is the same token the event
        // delivered.
        assertEquals("DEVICE" to tokens[0], stored()!!.openType to stored()!!.accessToken)
        assertTrue(login.isFinishing)

        // With a user already stored, the login screen opens EnMigrateActivity and finishes
        // itself.
        val again = openLogin()
        val migrate = started(again, EnMigrateActivity::class.java).get()
        assertEquals("Guest account on this device" to true, migrate.findViewById<TextView>(R.id.account_type_text_view).text to again.isFinishing)
        // Robolectric never tells the window it is visible (a Chronometer runs only then); the system does.
        migrate.window.decorView.dispatchWindowVisibilityChanged(View.VISIBLE)
        // Advances five seconds of main-looper time so the countdown reaches zero and signs in on
        // its own.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5)) // 3, 2, 1, 0, log in
        await { tokens.size == 2 }
        // The automatic sign-in yields a new token but adds no user on the server.
        assertTrue(tokens[1] != tokens[0] && migrate.isFinishing && SdkServer.users.size == 1)

        // Tapping auto_login_text signs in at once, without waiting for the countdown.
        started(openLogin(), EnMigrateActivity::class.java).get().findViewById<View>(R.id.auto_login_text).performClick()
        await { tokens.size == 3 }
    }

    @Test
    fun deviceAccountBindsGoogleThenBackAndSwitch() {
        // A guest user must be stored first so that opening the login goes on to the migrate
        // screen.
        GuestV3Login(game.get()).doLogin {}
        await { stored() != null }
        val migrate = started(openLogin(), EnMigrateActivity::class.java)
        tap(migrate.get().findViewById(R.id.bind_account_btn))
        // Only the bind-mode layout has btn_back, so its appearance shows that the recreation has
        // finished.
        await { migrate.get().findViewById<View>(R.id.btn_back) != null } // recreated in bind mode
        // In bind mode Facebook comes first and Google second, the reverse of the login screen's
        // order.
        val (facebook, google) = modes(migrate.get())
        assertTrue(facebook is FacebookButton && google is GoogleButton)

        tap(google)
        googleAnswers(migrate.get(), "g-7", "Gus")
        await { dialog()?.isShowing == true }
        assertEquals("Account bound. Tap OK to sign in with it.",
            dialog()!!.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text.toString())
        // The server bound g-7 to the currently stored user's id.
        assertEquals(stored()!!.id, SdkServer.binds["GOOGLE:g-7"]!!["userId"].asString)
        dialog()!!.dismiss()

        // Back restores the normal migrate layout and clears the access token header.
        tap(migrate.get().findViewById(R.id.btn_back))
        await { migrate.get().findViewById<View>(R.id.auto_login_text) != null }
        assertNull(HttpHeader.getAccessToken())
        // Switching removes the stored user, and started() below asserts that the login screen
        // opens again.
        tap(migrate.get().findViewById(R.id.switch_btn))
        assertNull(stored())
        started(migrate.get(), EnLoginActivity::class.java)
    }
}
