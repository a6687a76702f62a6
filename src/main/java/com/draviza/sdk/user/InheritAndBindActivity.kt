/*
 * Full-screen dialog-style screen with Facebook and Google buttons that either bind and unbind
 * third-party accounts or start an account migration. The "Source" intent extra picks the mode. In
 * bind mode the screen asks ConnectAccount for the binding status, and updateStatus relabels the
 * buttons from BindingStatus and records which accounts are bound. Clicks route to ConnectAccount
 * according to the mode and those flags. An En2EventReceiver is registered in onCreate and
 * detached in onDestroy. Activity results are forwarded to ConnectAccount so the sign-in flows it
 * launches can complete.
 */
package com.draviza.sdk.user

import android.content.Intent
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import com.draviza.sdk.DraviZaSdk
import com.draviza.sdk.api.ConnectAccount
import com.draviza.sdk.area.En2EventReceiver
import com.draviza.sdk.area.en.R
import com.draviza.sdk.event.SDKEventReceiver
import com.draviza.sdk.facebook.FacebookButton
import com.draviza.sdk.google.GoogleButton
import com.draviza.sdk.model.BindingStatus
import com.draviza.sdk.model.OpenType
import com.draviza.sdk.ui.BaseActivity
import com.draviza.sdk.ui.UIUtils
import com.draviza.sdk.util.LogUtil

class InheritAndBindActivity : BaseActivity(){

    /**
     * Created in onCreate as FacebookButton and GoogleButton and typed as TextView, whose text the
     * click handlers and updateStatus read and set.
     */
    var facebookBtn : TextView ?= null
    var googleBtn : TextView ?= null
    /**
     * Kept in step with BindingStatus only by updateStatus; both stay false until it runs.
     */
    var isBoundFacebook : Boolean = false
    var isBoundGoogle : Boolean = false
    private var sdkEventReceiver: SDKEventReceiver? = null

    // 默认为绑定， true 为迁移
    var isMigrateAccount : Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Window features must be requested before setContentView, otherwise Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN)
        setContentView(R.layout.bbg_layout_dialog_account_type)

        findViewById<ImageView>(R.id.bbg_layout_title_img_close).setOnClickListener(View.OnClickListener {
            this.finish()
        })


        val container: ViewGroup = findViewById<ViewGroup>(R.id.bba_layout_dialog_account_layout)

        facebookBtn = FacebookButton(this)
        facebookBtn?.setOnClickListener(View.OnClickListener {
            // A click acts only when UIUtils.isOneClick() returns true. Migrate mode always calls
            // inheritancesAccount. Bind mode binds an unbound account, and for a bound one either
            // unbinds it or, when LogUtil.isOpen() is false, just toasts the button's current
            // label.
            if (UIUtils.isOneClick()) {
                if (isMigrateAccount) {
                    ConnectAccount.inheritancesAccount(activity = this, openType = OpenType.FACEBOOK)
                } else {
                    if (isBoundFacebook) {
                        if (LogUtil.isOpen()) {
                            ConnectAccount.unbindAccount(activity = this, openType = OpenType.FACEBOOK)
                        } else {
                            showToastInfo(facebookBtn!!.text.toString())
                        }
                    } else {
                        ConnectAccount.bindAccount(activity = this, openType = OpenType.FACEBOOK)
                    }
                }
            }
        })
        container.addView(facebookBtn)

        // Same decision tree as the Facebook button, using the Google flags and OpenType.GOOGLE.
        googleBtn = GoogleButton(this)
        googleBtn?.setOnClickListener(View.OnClickListener {
            if (UIUtils.isOneClick()) {
                if (isMigrateAccount) {
                    ConnectAccount.inheritancesAccount(activity = this, openType = OpenType.GOOGLE)
                } else {
                    if (isBoundGoogle) {
                        if (LogUtil.isOpen()) {
                            ConnectAccount.unbindAccount(activity = this, openType = OpenType.GOOGLE)
                        } else {
                            showToastInfo(googleBtn!!.text.toString())
                        }
                    } else {
                        ConnectAccount.bindAccount(activity = this, openType = OpenType.GOOGLE)
                    }
                }
            }
        })
        container.addView(googleBtn)

        // Set after the listeners are attached, which works because the listeners read
        // isMigrateAccount at click time. A missing extra or any value other than "Migrate" leaves
        // bind mode.
        var sourceType = intent.getStringExtra("Source")
        isMigrateAccount = sourceType != null && (sourceType == "Migrate")
        val titleView: TextView = findViewById<TextView>(R.id.bbg_layout_title_text)

        titleView.setText(if (isMigrateAccount) getString(R.string.bbg_text_dialog_confirm_migrate_account_type)
        else getString(R.string.bbg_text_dialog_confirm_bind_account_type))

        // The receiver is kept so onDestroy can detach it; registering it before checkBindStatus
        // means it already exists when the status request is issued.
        DraviZaSdk.defaultSdk().registerSDKEventReceiver(En2EventReceiver(this).also {
            sdkEventReceiver = it
        })
        checkBindStatus()
    }

    fun checkBindStatus() {
        // Migrate mode skips the status query, so the bound flags stay false and updateStatus is
        // not needed for it.
        if (!isMigrateAccount) {
            ConnectAccount.obtainBindingStatus(activity = this)
        }
    }

    fun updateStatus() {
        // An account counts as bound when its BindingStatus value is non-null. The label then
        // becomes the signed-in text with that value in parentheses, e.g. signed-in text plus
        // "(x)".
        isBoundFacebook = BindingStatus.FACEBOOK != null
        if (isBoundFacebook) {
            facebookBtn?.text = getString(R.string.bbg_text_dialog_confirm_btn_signed_in)+"("+BindingStatus.FACEBOOK+")"
        } else {
            facebookBtn?.text = getString(R.string.bbg_text_facebook_login)
        }
        isBoundGoogle = BindingStatus.GOOGLE != null
        if (isBoundGoogle) {
            googleBtn?.text = getString(R.string.bbg_text_dialog_confirm_btn_signed_in)+"("+BindingStatus.GOOGLE+")"
        } else {
            googleBtn?.text = getString(R.string.bbg_text_google_login)
        }

    }

    override fun onDestroy() {
        // Detached before super.onDestroy so the receiver cannot reach this activity once it is
        // torn down.
        sdkEventReceiver?.detach()
        super.onDestroy()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        ConnectAccount.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * Posts to the UI thread so callers on any thread can use it. It inflates a custom layout and
     * shows it at the top for the long duration.
     */
    fun showToastInfo(info:String) {
        runOnUiThread(Runnable {
            val toast = Toast(this)
            val inflate: View = LayoutInflater.from(this).inflate(R.layout.bbg_activity_inheritances_bind_toast, null)
            val infoTv = inflate.findViewById<TextView>(R.id.tx_inheritance_toast)
            infoTv.text = info
            toast.view = inflate
            toast.setGravity(Gravity.TOP, 0, 0)
            toast.duration = Toast.LENGTH_LONG
            toast.show()
        })
    }
}
