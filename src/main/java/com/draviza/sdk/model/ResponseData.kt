/*
 * The SDK server's answer envelope {"code","message","data"}; code 0 means accepted.
 */
package com.draviza.sdk.model

import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.annotations.SerializedName

class ResponseData(var code: Int = 0, var message: String? = null) {
    @SerializedName("data")
    private var raw: JsonElement? = null

    /** The answer's data object; an empty object when the answer has none. */
    val data: JsonObject
        get() = raw as? JsonObject ?: JsonObject().also { raw = it }
}
