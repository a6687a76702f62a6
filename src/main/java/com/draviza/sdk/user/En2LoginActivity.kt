/*
 * Shows a full-screen start screen with two buttons: one starts a game through
 * ConnectAccount.login and the other migrates an account through ConnectAccount.inheritance.
 * UIUtils.isOneClick guards each tap so that repeated taps are dropped. The protocol is shown as
 * soon as the screen is created.
 */
package com.draviza.sdk.user

import android.os.Bundle
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.ImageView
import android.widget.TextView
import com.draviza.sdk.api.ConnectAccount
import com.draviza.sdk.area.en.R
import com.draviza.sdk.ui.UIUtils

class En2LoginActivity: BaseLoginActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Android requires requestWindowFeature to be called before setContentView, which is why
        // it comes before the layout is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN ,WindowManager.LayoutParams.FLAG_FULLSCREEN )
        setContentView(R.layout.bbg_layout_dialog_start_game)
        findViewById<ImageView>(R.id.bbg_layout_title_img_close).visibility = View.GONE
        findViewById<TextView>(R.id.bbg_layout_title_text).text = getString(R.string.bbg_text_dialog_confirm_btn_enter)

        findViewById<View>(R.id.bbg_layout_dialog_btn_start_game).setOnClickListener {
            if (UIUtils.isOneClick()) {
                ConnectAccount.login(this)
            }
        }

        findViewById<View>(R.id.bbg_layout_dialog_btn_migration_account).setOnClickListener {
            if (UIUtils.isOneClick()) {
                ConnectAccount.inheritance(this)
            }
        }

        ConnectAccount.showProtocol(this)
    }

}
