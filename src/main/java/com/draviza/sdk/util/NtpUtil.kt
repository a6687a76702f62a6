/* Network time by SNTP from the host that the setting bbg_ntp_host names, asked off the main thread;
 * the device clock when no answer comes.
 */
package com.draviza.sdk.util

import com.draviza.sdk.area.en.R
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import kotlin.concurrent.thread

object NtpUtil {
    private const val NTP_PORT = 123
    private const val NTP_TO_UNIX_SECONDS = 2208988800L

    /** Calls back on a worker thread with the time in milliseconds since 1970. */
    fun getNtp(callback: (Long) -> Unit) {
        thread(name = "bbg-ntp", isDaemon = true) {
            callback(sntpTime() ?: System.currentTimeMillis())
        }
    }

    private fun sntpTime(): Long? = try {
        val host = ContextUtil.getContext().getString(R.string.bbg_ntp_host)
        DatagramSocket().use { socket ->
            socket.soTimeout = 3000
            socket.connect(InetAddress.getByName(host), NTP_PORT)
            val request = ByteArray(48).also { it[0] = 0x1B } // version 3, client mode
            val sent = System.currentTimeMillis()
            socket.send(DatagramPacket(request, request.size))
            val reply = DatagramPacket(ByteArray(48), 48)
            socket.receive(reply)
            val received = System.currentTimeMillis()
            val serverReceived = readTime(reply.data, 32)
            val serverSent = readTime(reply.data, 40)
            // Clock offset from the four timestamps of RFC 4330.
            received + ((serverReceived - sent) + (serverSent - received)) / 2
        }
    } catch (e: Exception) {
        LogUtil.d("ntp: no answer ($e), using the device clock")
        null
    }

    private fun readTime(b: ByteArray, at: Int): Long {
        var seconds = 0L
        var fraction = 0L
        for (i in 0..3) {
            seconds = (seconds shl 8) or (b[at + i].toLong() and 0xFF)
            fraction = (fraction shl 8) or (b[at + 4 + i].toLong() and 0xFF)
        }
        return (seconds - NTP_TO_UNIX_SECONDS) * 1000 + fraction * 1000 / 0x100000000L
    }
}
