// Facebook sign-in for the account center and migration (ConnectAccount); isInherit marks a migration.
package com.draviza.sdk.facebook

import android.app.Activity

class FacebookLogin2(activity: Activity, val isInherit: Boolean = false) : FacebookLogin(activity)
