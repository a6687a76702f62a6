/* The game and device values that every analytics trace carries; BBGAnalytics.initConfig fills them. */
package com.draviza.sdk.analytics.model

object Environment {
    var gameId = ""
    var packageId = ""
    var channel = ""
    var clientVersion = ""
    var serverVersion = ""
    var distributor = ""
    var packageName = ""
    var sdkVersion = ""
    var deviceModel: String? = ""
    var resolution: String? = ""
    var os: String? = ""
    var osVersion: String? = ""
    var rooted = false
    var mac = ""
    var network = ""
    var adId: String? = null
    var deviceId: String? = ""
    var sdkExtProps = ""
    var log = ""
}
