// A bind the server accepted: event 61 with the bound account's open type.
package com.draviza.sdk.api

import com.draviza.sdk.event.EventPublisher
import com.draviza.sdk.model.ResponseData

class BindingCallback : (ResponseData) -> Unit {
    override fun invoke(response: ResponseData) {
        EventPublisher.instance().publish(61, response.data.get("openType")?.asString)
    }
}
