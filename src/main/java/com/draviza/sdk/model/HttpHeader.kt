/* Values sent with every SDK request: the device's unique id and the access token; plus the analytics base URL. */
package com.draviza.sdk.model

object HttpHeader {
    @JvmField
    var devUniqueId: String? = null
    private var token: String? = null
    private var analyticsUrl: String = ""

    fun getDevUniqueId(): String? = devUniqueId

    fun setDevUniqueId(id: String?) {
        devUniqueId = id
    }

    fun getAccessToken(): String? = token

    fun setAccessToken(token: String?) {
        this.token = token
    }

    fun getBaseUrl(): String = analyticsUrl

    fun setBaseUrl(url: String) {
        analyticsUrl = url
    }
}
