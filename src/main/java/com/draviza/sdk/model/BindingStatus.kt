// The account's platform bindings as the server last reported them: the nick name when bound, null when not.
package com.draviza.sdk.model

object BindingStatus {
    @JvmField
    var FACEBOOK: String? = null

    @JvmField
    var GOOGLE: String? = null
}
