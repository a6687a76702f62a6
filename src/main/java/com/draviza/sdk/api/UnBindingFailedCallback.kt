// A refused unbind: the platform of the given login class is signed out, then event 64 carries the message.
package com.draviza.sdk.api

import com.draviza.sdk.event.EventPublisher
import com.draviza.sdk.model.LoginOperation
import kotlin.reflect.KClass

class UnBindingFailedCallback(private val cls: KClass<out LoginOperation>) : (Int, String) -> Unit {
    override fun invoke(code: Int, message: String) {
        signOutPlatform(cls)
        EventPublisher.instance().publish(64, message)
    }
}
