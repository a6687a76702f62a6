/*
 * Google sign-in through Play services: a GoogleApiClient with the Google sign-in API, whose
 * connection callbacks start the sign-in screen; activityResult reads its answer and hands the
 * signed-in account (id, id token, display name) to returnBack.
 */
package com.draviza.sdk.google

import android.app.Activity
import android.content.Intent
import com.draviza.sdk.api.CommonApiResult
import com.draviza.sdk.model.LoginOperation
import com.draviza.sdk.model.OpenType
import com.google.android.gms.auth.api.Auth
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.auth.api.signin.GoogleSignInStatusCodes
import com.google.android.gms.common.api.GoogleApiClient

open class GoogleLogin(val activity: Activity) : LoginOperation() {
    val mAPI_GOOGLE_PLUS_LOGIN_RC = 9001
    private var client: GoogleApiClient? = null

    protected open fun connectionCallbacks(client: GoogleApiClient): GoogleApiClient.ConnectionCallbacks =
        GoogleLoginConnectionCallbacks(client, this)

    override fun loginDetail() {
        val options = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
        // An id token for the server needs the web client id, when the deployment sets one.
        val clientId = activity.resources.getIdentifier("default_web_client_id", "string", activity.packageName)
        if (clientId != 0) options.requestIdToken(activity.getString(clientId))
        client = GoogleApiClient.Builder(activity)
            .addApi(Auth.GOOGLE_SIGN_IN_API, options.build())
            .addOnConnectionFailedListener { showToast(activity, "Google connection failed: " + it.errorCode) }
            .build().apply {
                registerConnectionCallbacks(connectionCallbacks(this))
                connect()
            }
    }

    override fun activityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode != mAPI_GOOGLE_PLUS_LOGIN_RC) return
        client?.disconnect()
        val result = data?.let { Auth.GoogleSignInApi.getSignInResultFromIntent(it) }
        val account = result?.signInAccount
        if (result != null && result.isSuccess && account != null) {
            returnBack(CommonApiResult(account = account.id, openType = OpenType.GOOGLE, token = account.idToken, nickName = account.displayName))
        } else if (result?.status?.statusCode == GoogleSignInStatusCodes.SIGN_IN_CANCELLED) {
            showToast(activity, "Google login cancelled")
        } else {
            showToast(activity, "Google login failed: " + result?.status?.statusCode)
        }
    }
}
