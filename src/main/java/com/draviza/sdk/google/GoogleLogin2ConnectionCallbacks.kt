package com.draviza.sdk.google

import android.app.Activity
import android.content.Intent
import android.os.Bundle

import com.google.android.gms.auth.api.Auth
import com.google.android.gms.common.api.GoogleApiClient
import com.safedk.android.utils.Logger

class GoogleLogin2ConnectionCallbacks(private val mGoogleApiClient: GoogleApiClient, private val googleLogin: GoogleLogin2) : GoogleApiClient.ConnectionCallbacks {
        override fun onConnected(bundle: Bundle?) {
            // Clearing the signed-in account before building the intent makes the user pick an
            // account again.
            Auth.GoogleSignInApi.signOut(mGoogleApiClient)
            val signInIntent = Auth.GoogleSignInApi.getSignInIntent(mGoogleApiClient)
            // Started through GoogleLogin2's activity, so the sign-in result returns there under
            // mAPI_GOOGLE_PLUS_LOGIN_RC.
            safedkStartActivityForResult(googleLogin.activity, signInIntent, googleLogin.mAPI_GOOGLE_PLUS_LOGIN_RC)
        }
        override fun onConnectionSuspended(i: Int) {
            // Only a toast with the raw cause code; the connection is not retried here.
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
