/*
 * Traces the route to a host off the main thread: one system `ping` per TTL, growing until the host answers.
 */
package com.draviza.sdk.util

import com.draviza.sdk.model.TraceRouteBean

class TraceRouteUtil private constructor() {

    interface TraceRouteListener {
        fun onNetTraceUpdated(traceRouteBean: TraceRouteBean.TraceRouteDataBean)
        fun onNetTraceFinished(success: Boolean)
    }

    fun startTraceRoute(host: String, listener: TraceRouteListener) {
        val target = host.trim()
        Thread {
            var success = false
            try {
                // An empty host or one read as a ping option is not probed.
                if (target.isNotEmpty() && !target.startsWith("-")) {
                    for (ttl in 1..MAX_HOPS) {
                        val hop = probe(target, ttl) ?: break
                        listener.onNetTraceUpdated(hop)
                        if (hop.reached) {
                            success = true
                            break
                        }
                    }
                }
            } catch (e: Exception) {
                LogUtil.e("traceroute failed: " + e.message)
            }
            listener.onNetTraceFinished(success)
        }.start()
    }

    /** One probe; null when ping cannot run against the host (unknown host, bad name). */
    private fun probe(host: String, ttl: Int): TraceRouteBean.TraceRouteDataBean? {
        val process = ProcessBuilder("ping", "-c", "1", "-t", ttl.toString(), "-W", "1", host)
            .redirectErrorStream(true).start()
        val out = process.inputStream.bufferedReader().use { it.readText() }
        // ping exits 0 on a reply, 1 on no reply or an error reply, 2 (or more) when it could not probe.
        if (process.waitFor() > 1) return null
        REPLY.find(out)?.let {
            return TraceRouteBean.TraceRouteDataBean(ttl, it.groupValues[2].ifEmpty { it.groupValues[1] },
                TIME.find(out)?.groupValues?.get(1), true)
        }
        val from = EXCEEDED.find(out)
        return TraceRouteBean.TraceRouteDataBean(ttl, from?.let { it.groupValues[2].ifEmpty { it.groupValues[1] } }, null, false)
    }

    companion object {
        private const val MAX_HOPS = 30
        private val REPLY = Regex("bytes from ([^\\s:]+)(?: \\(([^)]+)\\))?:")
        private val TIME = Regex("time=([\\d.]+) ms")
        private val EXCEEDED = Regex("From (\\S+)(?: \\(([^)]+)\\))? icmp_seq=\\d+ Time to live exceeded")
        private val instance = TraceRouteUtil()

        @JvmStatic
        fun getInstance(): TraceRouteUtil = instance
    }
}
