// What a login operation hands back: the account it signed in with, serialized with Gson as a request body.
package com.draviza.sdk.api

open class CommonApiResult(
    var account: String? = null,
    var openType: String? = null,
    var token: String? = null,
    var nickName: String? = null
) : java.io.Serializable
