// An unbind the server accepted: event 63 with the unbound account's open type.
package com.draviza.sdk.api

import com.draviza.sdk.event.EventPublisher
import com.draviza.sdk.model.ResponseData

class UnBindingCallback : (ResponseData) -> Unit {
    override fun invoke(response: ResponseData) {
        EventPublisher.instance().publish(63, response.data.get("openType")?.asString)
    }
}
