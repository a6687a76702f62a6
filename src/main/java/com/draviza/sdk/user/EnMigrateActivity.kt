/*
 * Picks one of three paths when created. A saved state with true under isBindKey() shows the bind
 * screen, whose Facebook and Google buttons call goToLogin with true. Otherwise a stored
 * CurrentLoginUser gets a countdown screen that describes the account and logs in through
 * CurrentUserLogin. With no stored user, it forwards to EnLoginActivity. The bind and back buttons
 * call setBindAccount and then recreate(), which runs onCreate again to choose a branch.
 */
package com.draviza.sdk.user

import android.content.Intent
import android.os.Bundle
import android.os.SystemClock
import android.view.View
import android.widget.Button
import android.widget.Chronometer
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.draviza.sdk.area.en.R
import com.draviza.sdk.common.CurrentUserLogin
import com.draviza.sdk.facebook.FacebookButton
import com.draviza.sdk.facebook.FacebookLogin
import com.draviza.sdk.google.GoogleButton
import com.draviza.sdk.google.GoogleLogin
import com.draviza.sdk.model.CurrentLoginUser
import com.draviza.sdk.model.HttpHeader
import com.draviza.sdk.model.OpenType
import com.draviza.sdk.ui.LoadingDialog
import com.draviza.sdk.util.SharePrefUtil
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class EnMigrateActivity : BaseLoginActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (savedInstanceState != null && savedInstanceState.getBoolean(isBindKey(), false)) {
            setContentView(R.layout.bbg_activity_en_migrate)
            findViewById<ImageView>(R.id.btn_back).setOnClickListener {
                // Clears the token that the bind button placed in HttpHeader before returning to
                // the countdown screen.
                HttpHeader.setAccessToken(null)
                setBindAccount(false)
                // Posts the dismiss and recreate to the main dispatcher as a later task instead of
                // running them inside the click handler.
                GlobalScope.launch(Dispatchers.Main) {
                    LoadingDialog.dismiss()
                    recreate()
                }
            }
            val facebookButton = FacebookButton(this)
            facebookButton.setOnClickListener {
                goToLogin(FacebookLogin(this),true)
            }

            val googleButton = GoogleButton(this)
            googleButton.setOnClickListener {
                goToLogin(GoogleLogin(this),true)
            }

            findViewById<LinearLayout>(R.id.login_mode_layout).apply {
                addView(facebookButton)
                addView(googleButton)
            }
        } else {
            // A null value or one of another type means there is no usable stored user, and
            // control goes to the last branch.
            val user = SharePrefUtil.readObject(this, "sp_current_login_user")

            if (user is CurrentLoginUser) {
                setContentView(R.layout.bbg_activity_en_count_down)

                findViewById<Button>(R.id.switch_btn).setOnClickListener {
                    // Clearing the stored user first matters: EnLoginActivity sends anyone with a
                    // stored user straight back here, so without this the two screens would
                    // bounce.
                    SharePrefUtil.clearObject(this, "sp_current_login_user")
                    startActivity(Intent(this, EnLoginActivity::class.java))
                    finish()
                }

                // This is a case-sensitive match, so only device accounts get the bind button made
                // visible.
                if (user.openType.equals(OpenType.DEVICE, false)) {
                    findViewById<Button>(R.id.bind_account_btn).apply {
                        visibility= View.VISIBLE
                    }.setOnClickListener {
                        // Gives the stored device account's token to HttpHeader before the screen
                        // is recreated in bind mode.
                        HttpHeader.setAccessToken(user.accessToken)
                        setBindAccount(true)
                        GlobalScope.launch(Dispatchers.Main) {
                            LoadingDialog.dismiss()
                            recreate()
                        }
                    }
                }

                findViewById<TextView>(R.id.account_type_text_view).apply {
                    val sBuilder = StringBuffer()
                    val openType = user.openType
                    // There is no else branch, so any other openType leaves the text empty. For
                    // Facebook or Google, the OpenType constant is shown, followed by the nickname
                    // in parentheses on a new line. A null nickname shows the type alone.
                    when (openType) {
                        OpenType.DEVICE -> {
                            sBuilder.append(getString(R.string.bbg_text_login_device))
                        }

                        OpenType.FACEBOOK -> {
                            sBuilder.append(OpenType.FACEBOOK)
                            user.nickName?.let {
                                sBuilder.append("\n(").append(it).append(")")
                            }
                        }

                        OpenType.GOOGLE -> {
                            sBuilder.append(OpenType.GOOGLE)
                            user.nickName?.let {
                                sBuilder.append("\n(").append(it).append(")")
                            }
                        }
                    }
                    text = sBuilder
                }

                // Each tick lowers the counter and shows it through the format string as 3, 2, 1,
                // then 0. The next tick finds 0, stops the chronometer and logs in.
                var timeSecond = 4
                findViewById<Chronometer>(R.id.auto_login_text).apply {
                    // Setting the base to now makes elapsed time start from zero.
                    base = SystemClock.elapsedRealtime()
                    onChronometerTickListener = Chronometer.OnChronometerTickListener {
                        if (timeSecond == 0) {
                            it.stop()
                            goToLogin(CurrentUserLogin(this@EnMigrateActivity), false)
                        } else {
                            --timeSecond
                            it.format = getString(R.string.bbg_text_auto_login, timeSecond)
                        }
                    }
                    background = resources.getDrawable(R.drawable.shape_btn_bg)
                    setTextColor(resources.getColor(R.color.black))
                    // Tapping the countdown stops it and logs in at once without waiting for zero.
                    setOnClickListener {
                        stop()
                        goToLogin(CurrentUserLogin(this@EnMigrateActivity), false)
                    }
                    start()
                }
            } else {
                startActivity(Intent(this, EnLoginActivity::class.java))
                finish()
            }
        }
    }
}
