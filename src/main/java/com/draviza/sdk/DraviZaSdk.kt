/* The SDK entry the game's activity calls: hands calls on to DraviZaKotlin and receivers to EventPublisher. */
package com.draviza.sdk

import android.app.Activity
import com.draviza.sdk.event.EventPublisher
import com.draviza.sdk.event.SDKEventReceiver
import com.draviza.sdk.model.SDKParams

object DraviZaSdk {
    @JvmStatic
    fun defaultSdk(): DraviZaSdk = this

    /**
     * Attaches to the one shared publisher instance. The receiver gets published events until it
     * is detached.
     */
    fun registerSDKEventReceiver(receiver: SDKEventReceiver) = EventPublisher.instance().attach(receiver)

    fun unregisterSDKEventReceiver(receiver: SDKEventReceiver?) {
        // Unregistering detaches the receiver itself, and a null receiver is ignored.
        receiver?.detach()
    }

    /**
     * Only initSdk, openAccountCenter and openCustomerService accept null params. pay,
     * submitRoleData and share require them.
     */
    fun initSdk(activity: Activity, params: SDKParams?) = DraviZaKotlin.initSdk(activity, params)

    fun openAccountCenter(activity: Activity, params: SDKParams?) = DraviZaKotlin.openAccountCenter(activity, params)

    fun pay(activity: Activity, params: SDKParams) = DraviZaKotlin.pay(activity, params)

    fun submitRoleData(activity: Activity, params: SDKParams) = DraviZaKotlin.submitRoleData(activity, params)

    fun share(activity: Activity, params: SDKParams) = DraviZaKotlin.share(activity, params)

    fun openCustomerService(activity: Activity, params: SDKParams?) = DraviZaKotlin.openCustomerService(activity, params)
}
