/*
 * Facebook sign-in through the Facebook SDK's LoginManager. The host activity hands the sign-in
 * screen's result to activityResult; the signed-in user (id, token, name) goes to returnBack.
 */
package com.draviza.sdk.facebook

import android.app.Activity
import android.content.Intent
import com.draviza.sdk.api.CommonApiResult
import com.draviza.sdk.model.LoginOperation
import com.draviza.sdk.model.OpenType
import com.facebook.AccessToken
import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.GraphRequest
import com.facebook.GraphResponse
import com.facebook.Profile
import com.facebook.login.LoginManager
import com.facebook.login.LoginResult
import org.json.JSONObject

/**
 * Sign-in results reach this object only when the host activity passes its onActivityResult to
 * this same instance's activityResult, since the callback below is registered with this instance's
 * callbackManager.
 */
open class FacebookLogin(val activity: Activity) : LoginOperation() {
    /**
     * Created once per instance, so each sign-in this object starts is answered through the same
     * manager that activityResult feeds.
     */
    private val callbackManager: CallbackManager = CallbackManager.Factory.create()

    override fun loginDetail() {
        LoginManager.getInstance().registerCallback(callbackManager, object : FacebookCallback<LoginResult> {
            override fun onSuccess(result: LoginResult) {
                val token = result.accessToken
                val profile = Profile.getCurrentProfile()
                // A cached profile is used only if it belongs to the token's user; with no
                // profile, or one left from another account, the name is fetched instead.
                if (profile != null && profile.id == token.userId) {
                    back(token, profile.name)
                } else {
                    // The SDK loads the profile only after sign-in, so the name is asked for here.
                    GraphRequest.newMeRequest(token, object : GraphRequest.GraphJSONObjectCallback {
                        override fun onCompleted(obj: JSONObject?, response: GraphResponse?) {
                            // When the request fails, obj is null and the name is null, but the
                            // login still returns with the user id and token.
                            back(token, obj?.optString("name"))
                        }
                    }).executeAsync()
                }
            }

            // Neither cancel nor error calls returnBack, so the login callback never fires; the
            // user only sees a toast.
            override fun onCancel() {
                showToast(activity, "Facebook login cancelled")
            }

            override fun onError(error: FacebookException) {
                showToast(activity, "Facebook login failed: " + error.message)
            }
        })
        // Asks only for public_profile, after the callback is registered, so the answer has
        // somewhere to go.
        LoginManager.getInstance().logInWithReadPermissions(activity, listOf("public_profile"))
    }

    private fun back(token: AccessToken, name: String?) {
        // The account is the Facebook user id and the token is the access token string.
        returnBack(CommonApiResult(account = token.userId, openType = OpenType.FACEBOOK, token = token.token, nickName = name))
    }

    override fun activityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Every result is passed on whatever its request code; CallbackManager handles only its
        // own.
        callbackManager.onActivityResult(requestCode, resultCode, data)
    }
}
