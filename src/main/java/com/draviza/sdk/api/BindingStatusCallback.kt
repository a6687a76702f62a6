/*
 * Parses the binding-status response into the BindingStatus fields for Facebook and Google, then
 * announces completion with event 71.
 */
package com.draviza.sdk.api

import com.draviza.sdk.event.EventPublisher
import com.draviza.sdk.model.BindingStatus
import com.draviza.sdk.model.ResponseData
import com.draviza.sdk.net.RetrofitCoroutineDsl

internal class BindingStatusCallback(
        private val retrofit: RetrofitCoroutineDsl<ResponseData>
) : (ResponseData) -> Unit {

    override fun invoke(response: ResponseData) {
        // A response without an "array" element publishes event 72 and leaves the stored statuses
        // untouched.
        val array = response.data["array"]?.asJsonArray ?: run {
            EventPublisher.instance().publish(
                    72,
                    "return status json error"
            )
            return
        }
        for (json in array) {
            when (json.asJsonObject?.get("openType")?.asString) {
                "FACEBOOK" -> {
                    // A bound account stores its nickName, or an empty string when none is given.
                    // An unbound account or a missing bindStatus stores null. Other open types are
                    // skipped.
                    BindingStatus.FACEBOOK = json.asJsonObject
                            ?.get("bindStatus")
                            ?.asBoolean
                            ?.let { if (it) json.asJsonObject?.get("nickName")?.asString?: "" else null }
                }
                "GOOGLE" ->{
                    BindingStatus.GOOGLE = json.asJsonObject
                            ?.get("bindStatus")
                            ?.asBoolean
                            ?.let { if (it) json.asJsonObject?.get("nickName")?.asString?: "" else null }
                }
            }
        }
        EventPublisher.instance().publish(71)
    }
}
