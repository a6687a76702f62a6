// A title, a message whose links can be tapped, and an OK button. On the terms screen OK records the
// player's agreement and closes that screen.
package com.draviza.sdk.ui

import android.app.Activity
import android.app.AlertDialog
import android.text.method.LinkMovementMethod
import android.widget.TextView
import com.draviza.sdk.util.SharePrefUtil

object ConfirmDialog {
    fun showDialog(activity: Activity, title: String, message: CharSequence) {
        val dialog = AlertDialog.Builder(activity)
            .setTitle(title)
            .setMessage(message)
            .setCancelable(false)
            .setPositiveButton(android.R.string.ok) { _, _ ->
                if (activity is ProtocolActivity) {
                    SharePrefUtil.saveObject(activity, "sp_agreement_key", true)
                    activity.finish()
                }
            }
            .show()
        dialog.findViewById<TextView>(android.R.id.message)?.movementMethod = LinkMovementMethod.getInstance()
    }
}
