// Base of the login screens: goToLogin sends a login operation's result to the server (login or bind)
// and finishes through GoToLoginResultCallback; the bind flag survives recreate(), and activity results
// go to the operation last given to goToLogin.
package com.draviza.sdk.user

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.draviza.sdk.DraviZaKotlin
import com.draviza.sdk.api.CommonApiManager
import com.draviza.sdk.api.V3ApiManager
import com.draviza.sdk.event.EventPublisher
import com.draviza.sdk.model.LoginOperation
import com.draviza.sdk.ui.LoadingDialog
import com.google.gson.Gson

/**
 * Subclasses call goToLogin with a LoginOperation. The operation's result goes to the server, and
 * the answer goes to GoToLoginResultCallback or to the failure branch.
 */
open class BaseLoginActivity : AppCompatActivity() {
    /**
     * Restored in onCreate and saved in onSaveInstanceState. goToLogin reads its own isBindAccount
     * argument, not this field.
     */
    private var bindAccount = false
    /**
     * Set by goToLogin and never cleared, so it keeps getting activity results after its login
     * ends.
     */
    private var loginOperation: LoginOperation? = null

    /**
     * Id 0 means bbg_game_area is missing, which gives false. Otherwise only the value "cn" gives
     * true.
     */
    val isCnArea: Boolean
        get() = getStringId(this, "bbg_game_area").let { it != 0 && getString(it) == "cn" }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A fresh start with no saved state is not a bind.
        bindAccount = savedInstanceState?.getBoolean(isBindKey(), false) ?: false
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putBoolean(isBindKey(), bindAccount)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Results that arrive before any goToLogin call go nowhere.
        loginOperation?.activityResult(requestCode, resultCode, data)
    }

    /**
     * One key for both save and restore. Changing it here changes both.
     */
    fun isBindKey(): String = "bbg_is_bind_account"

    fun setBindAccount(b: Boolean) {
        bindAccount = b
    }

    fun showToast(msg: String) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
    }

    fun getStringId(context: Context, name: String): Int = DraviZaKotlin.getStringId(context, name)

    fun goToLogin(operation: LoginOperation, isBindAccount: Boolean) {
        loginOperation = operation
        // doLogin calls back with the operation's result, which Gson turns into the JSON request
        // body.
        operation.doLogin { result ->
            val tree = Gson().toJsonTree(result)
            // Binding needs a non-null openType, or the !! throws. Logging in sends only the body.
            CommonApiManager.retrofit(V3ApiManager) {
                setApi(
                    if (isBindAccount) V3ApiManager.service.v3BindAccount(result.openType!!, tree)
                    else V3ApiManager.service.v3login(tree)
                )
                onSuccess(GoToLoginResultCallback(isBindAccount, this@BaseLoginActivity, operation))
                // For example, message "timeout" with code 500 shows "timeout (500)" and publishes
                // 5 with "timeout".
                onFailed { code, msg ->
                    LoadingDialog.dismiss()
                    showToast("$msg ($code)")
                    EventPublisher.instance().publish(5, msg)
                }
            }
        }
    }
}
