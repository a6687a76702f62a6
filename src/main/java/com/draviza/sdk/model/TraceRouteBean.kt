/*
 * A traceroute result: TraceRouteDataBean is one hop, shown in TraceRouteDialog through toString().
 */
package com.draviza.sdk.model

class TraceRouteBean {
    /** One hop: the TTL probed, the address that answered (null when none did), the round trip. */
    class TraceRouteDataBean(val hop: Int, val ip: String?, val time: String?, val reached: Boolean) {
        override fun toString(): String =
            "$hop  " + (ip ?: "*") + (if (time != null) "  $time ms" else "") + (if (reached) "  (reached)" else "")
    }
}
