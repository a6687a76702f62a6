/*
 * Sends the user to the right login screen. If a CurrentLoginUser is stored under
 * "sp_current_login_user", it opens EnMigrateActivity and closes itself. Otherwise it shows the
 * login layout and builds the options in code. Each Google or Facebook click passes a new login
 * operation to goToLogin with false. A guest login waits for confirmation in a dialog.
 */
package com.draviza.sdk.user

import android.content.Intent
import android.os.Bundle
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.draviza.sdk.area.en.R
import com.draviza.sdk.facebook.FacebookButton
import com.draviza.sdk.facebook.FacebookLogin
import com.draviza.sdk.google.GoogleButton
import com.draviza.sdk.google.GoogleLogin
import com.draviza.sdk.model.CurrentLoginUser
import com.draviza.sdk.ui.LoadingDialog
import com.draviza.sdk.util.SharePrefUtil

class EnLoginActivity : BaseLoginActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        init()
    }

    private fun init() {
        // The check uses is, so a null or a stored object of another type falls through to the
        // normal login screen.
        if (SharePrefUtil.readObject(this, "sp_current_login_user") is CurrentLoginUser) {
            startActivity(Intent(this, EnMigrateActivity::class.java))
            // finish takes this screen off the back stack, so pressing back on the migrate screen
            // does not return here.
            finish()
        } else {
            setContentView(R.layout.bbg_activity_en_login)
            setLayout(false)
        }
    }

    private fun setLayout(isFenShe: Boolean) {
        val facebookButton = FacebookButton(this)
        facebookButton.setOnClickListener {
            goToLogin(FacebookLogin(this), false)
        }

        val googleButton = GoogleButton(this)
        googleButton.setOnClickListener {
            goToLogin(GoogleLogin(this), false)
        }

        // Views are appended in call order, so Google comes before Facebook in this layout.
        findViewById<LinearLayout>(R.id.login_mode_layout).apply {
            addView(googleButton)
            addView(facebookButton)
        }

        findViewById<TextView>(R.id.guest_login_btn).setOnClickListener {
            // The dialog cannot be dismissed from outside, so the user must choose; cancel does
            // nothing and leaves the screen as it is.
            AlertDialog.Builder(this).setMessage(getString(R.string.bbg_text_guest_login_tips))
                .setPositiveButton(android.R.string.ok) { _, _ ->
                    LoadingDialog.show(this)
                    goToLogin(GuestLogin(this), false)
                }.setNegativeButton(android.R.string.cancel) { _, _ ->
                }.setCancelable(false).show()
        }
    }
}
