/*
 * Once the GoogleApiClient connects, signs out the current Google account on it, then starts the
 * Google sign-in screen from the GoogleLogin activity with its request code. The result comes back
 * to that activity's onActivityResult, where that request code tells it apart. A suspended
 * connection only shows a toast with the cause code.
 */
package com.draviza.sdk.google

import android.app.Activity
import android.content.Intent
import android.os.Bundle

import com.google.android.gms.auth.api.Auth
import com.google.android.gms.common.api.GoogleApiClient
import com.safedk.android.utils.Logger

class GoogleLoginConnectionCallbacks(private val mGoogleApiClient: GoogleApiClient, private val googleLogin: GoogleLogin) : GoogleApiClient.ConnectionCallbacks {
        override fun onConnected(bundle: Bundle?) {
            // Signing out first means the earlier account is not reused without the user choosing.
            Auth.GoogleSignInApi.signOut(mGoogleApiClient)
            val signInIntent = Auth.GoogleSignInApi.getSignInIntent(mGoogleApiClient)
            // The request code must match the one GoogleLogin checks when the result arrives.
            safedkStartActivityForResult(googleLogin.activity, signInIntent, googleLogin.mAPI_GOOGLE_PLUS_LOGIN_RC)
        }
        override fun onConnectionSuspended(i: Int) {
            // The cause code is shown as it is, with no retry.
            googleLogin.showToast(googleLogin.activity, "Google onConnection Suspended:$i")
        }

        companion object {
            // Logs the call, then starts the activity unless the intent is null
            @JvmStatic
            fun safedkStartActivityForResult(activity: Activity, intent: Intent?, requestCode: Int) {
                Logger.d("SafeDK-Special|SafeDK: Call> Landroid/app/Activity;->startActivityForResult(Landroid/content/Intent;I)V")
                if (intent == null) {
                    return
                }
                activity.startActivityForResult(intent, requestCode)
            }
        }
    }
