// Google sign-in for the account center and migration (ConnectAccount); isInherit marks a migration.
package com.draviza.sdk.google

import android.app.Activity
import com.google.android.gms.common.api.GoogleApiClient

class GoogleLogin2(activity: Activity, val isInherit: Boolean = false) : GoogleLogin(activity) {
    override fun connectionCallbacks(client: GoogleApiClient): GoogleApiClient.ConnectionCallbacks =
        GoogleLogin2ConnectionCallbacks(client, this)
}
