// A single modal progress dialog shown over the current screen.
package com.draviza.sdk.ui

import android.app.Activity
import android.app.Dialog
import android.widget.ProgressBar

/**
 * Holds at most one dialog. A new show replaces the old one.
 */
object LoadingDialog {
    private var dialog: Dialog? = null

    fun show(activity: Activity) {
        // Closes any earlier dialog, so it is not left showing.
        dismiss()
        // Nothing is shown over a finishing activity, and the field stays null.
        if (activity.isFinishing) return
        dialog = Dialog(activity).apply {
            setContentView(ProgressBar(activity))
            setCancelable(false)
            show()
        }
    }

    fun dismiss() {
        // Errors on dismiss are swallowed, for example when the window is already gone; the
        // reference is cleared either way.
        try {
            dialog?.dismiss()
        } catch (e: Exception) {
        }
        dialog = null
    }
}
