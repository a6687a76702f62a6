// The "Sign in with Google" button of the login and account screens.
package com.draviza.sdk.google

import android.content.Context
import androidx.appcompat.widget.AppCompatButton
import com.draviza.sdk.area.en.R

class GoogleButton(context: Context) : AppCompatButton(context) {
    init {
        setText(R.string.bbg_text_google_login)
    }
}
