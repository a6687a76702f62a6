// Base of every login flow: doLogin keeps the callback and runs loginDetail; returnBack hands a result to it.
package com.draviza.sdk.model

import android.content.Context
import android.content.Intent
import android.widget.Toast
import com.draviza.sdk.api.CommonApiResult

abstract class LoginOperation {
    private var resultCallback: ((CommonApiResult) -> Unit)? = null

    abstract fun loginDetail()

    abstract fun activityResult(requestCode: Int, resultCode: Int, data: Intent?)

    fun doLogin(callback: (CommonApiResult) -> Unit): LoginOperation {
        resultCallback = callback
        loginDetail()
        return this
    }

    fun returnBack(result: CommonApiResult) {
        resultCallback?.invoke(result)
    }

    fun showToast(activity: Context, msg: String) {
        Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show()
    }
}
