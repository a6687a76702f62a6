// The "Sign in with Facebook" button of the login and account screens.
package com.draviza.sdk.facebook

import android.content.Context
import androidx.appcompat.widget.AppCompatButton
import com.draviza.sdk.area.en.R

class FacebookButton(context: Context) : AppCompatButton(context) {
    init {
        setText(R.string.bbg_text_facebook_login)
    }
}
