/* Starts a runtime-permission round (PermissionFragment) and holds the callback that receives its result. */
package com.draviza.sdk.permission

import android.os.Bundle
import androidx.fragment.app.FragmentActivity

/** Gets the permissions left ungranted at the end of a round, each with its explanation text. */
fun interface PermissionRequestCallBack {
    fun PermissionRequestFinish(map: Map<String, String>)
}

object PermissionRequestUtil {
    @JvmField
    var callBack: PermissionRequestCallBack? = null

    /**
     * Asks for the permissions of [permissionList] (permission to explanation); those in
     * [mustPermission] are pressed for through the settings screen when refused.
     */
    @JvmStatic
    fun requestPermission(
        activity: FragmentActivity,
        permissionList: HashMap<String, String>,
        mustPermission: Array<String>,
        callBack: PermissionRequestCallBack?
    ) {
        this.callBack = callBack
        val fragment = PermissionFragment()
        fragment.arguments = Bundle().apply {
            putSerializable("permissionList", permissionList)
            putStringArray("mustPermission", mustPermission)
        }
        activity.supportFragmentManager.beginTransaction()
            .add(fragment, "bbg_permission").addToBackStack(null).commit()
    }
}
