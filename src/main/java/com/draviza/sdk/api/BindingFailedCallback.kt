// A refused bind: the platform of the given login class is signed out, then event 62 carries the message.
package com.draviza.sdk.api

import com.draviza.sdk.event.EventPublisher
import com.draviza.sdk.facebook.FacebookLogin2
import com.draviza.sdk.google.GoogleLogin2
import com.draviza.sdk.model.LoginOperation
import com.draviza.sdk.util.ContextUtil
import com.facebook.login.LoginManager
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import kotlin.reflect.KClass

class BindingFailedCallback(private val cls: KClass<out LoginOperation>) : (Int, String) -> Unit {
    override fun invoke(code: Int, message: String) {
        signOutPlatform(cls)
        EventPublisher.instance().publish(62, message)
    }
}

/** Ends the platform sign-in of a Facebook or Google login class, so the next try asks again. */
internal fun signOutPlatform(cls: KClass<out LoginOperation>) {
    when (cls) {
        FacebookLogin2::class -> LoginManager.getInstance().logOut()
        GoogleLogin2::class -> GoogleSignIn.getClient(ContextUtil.getContext(), GoogleSignInOptions.DEFAULT_SIGN_IN).signOut()
    }
}
