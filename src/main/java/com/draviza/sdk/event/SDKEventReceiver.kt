/* Base of every event receiver: constructing one attaches it to EventPublisher, detach() removes it. */
package com.draviza.sdk.event

open class SDKEventReceiver {
    init {
        EventPublisher.instance().attach(this)
    }

    fun detach() {
        EventPublisher.instance().detach(this)
    }
}
