/*
 * Shows the terms confirmation dialog as soon as the activity is created. The message is a
 * formatted string that holds the privacy and protocol link texts. Each link text is wrapped in a
 * ClickText span whose URL comes from a string resource filled with the device locale tag. The
 * spanned message and title go to ConfirmDialog, and tapping a span opens its URL in a WebDialog.
 */
package com.draviza.sdk.ui

import android.app.Activity
import android.content.Context
import android.content.res.Resources
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.TextPaint
import android.text.style.ClickableSpan
import android.view.View

import androidx.core.os.ConfigurationCompat

import com.draviza.sdk.area.base.R

import java.util.Locale

class ProtocolActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        showProtocolDialog(this)
    }

    private fun showProtocolDialog(activity: Activity) {
        val privacyText = activity.getString(R.string.bbg_text_dialog_confirm_protocol_text_privacy)
        val protocolText =
            activity.getString(R.string.bbg_text_dialog_confirm_protocol_text_protocol)
        val text: CharSequence =
            activity.getString(
                R.string.bbg_text_dialog_confirm_protocol_text,
                privacyText,
                protocolText
            )
        val sp = SpannableString(text)
        // The same locale tag is the format argument of both URL resources.
        val lang = getCurrentLocale(activity)
        val privacyUrl =
            activity.getString(R.string.bbg_text_dialog_confirm_protocol_text_privacy_url, lang)
        // Each span covers only the first place its link text appears in the formatted message.
        sp.setSpan(
            ClickText(activity, privacyText, privacyUrl),
            sp.indexOf(privacyText),
            sp.indexOf(privacyText) + privacyText.length,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        val protocolUrl =
            activity.getString(R.string.bbg_text_dialog_confirm_protocol_text_protocol_url, lang)
        sp.setSpan(
            ClickText(activity, protocolText, protocolUrl),
            sp.indexOf(protocolText),
            sp.indexOf(protocolText) + protocolText.length,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        val title = activity.getString(R.string.bbg_text_dialog_confirm_protocol_title)
        ConfirmDialog.showDialog(activity, title, sp)
    }

    /**
     * Reads the device's system locale rather than the app's and returns a tag such as "en-US" for
     * language en and country US. Any exception falls back to "en-US".
     */
    private fun getCurrentLocale(context: Context): String {
        return try {
            val locale =
                ConfigurationCompat.getLocales(
                    Resources.getSystem().configuration
                )[0]
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                Locale(
                    locale.language,
                    locale.country
                ).toLanguageTag()
            } else {
                // Below Lollipop the tag is joined by hand, so an empty country gives "en-", where
                // toLanguageTag would give "en".
                locale.language + "-" + locale.country
            }
        } catch (e: Exception) {
            "en-US"
        }
    }

    class ClickText(
        var activity: Activity,
        var title: String,
        var url: String
    ) :
        ClickableSpan() {

        /**
         * Draws link text blue and underlined on top of the default span style.
         */
        override fun updateDrawState(ds: TextPaint) {
            super.updateDrawState(ds)
            ds.color = Color.BLUE
            ds.isUnderlineText = true
        }

        override fun onClick(widget: View) {
            // Showing the web dialog is run on the stored activity's UI thread.
            activity.runOnUiThread { WebDialog.showWebDialog(activity, title, url) }
        }

    }
}
