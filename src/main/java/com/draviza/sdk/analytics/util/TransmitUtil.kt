/* Sends analytics traces with OkHttp to the analytics URL + "trace". A trace that cannot be sent is
 * kept in SharedPreferences until multiTransmit sends the kept ones together.
 */
package com.draviza.sdk.analytics.util

import android.content.Context
import com.draviza.sdk.model.HttpHeader
import com.draviza.sdk.util.ContextUtil
import com.draviza.sdk.util.LogUtil
import okhttp3.Call
import okhttp3.Callback
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONArray
import java.io.IOException

object TransmitUtil {
    private const val PREFS = "bbg_analytics"
    private const val KEPT = "kept_traces"
    private val client = OkHttpClient()
    private val jsonType = "application/json; charset=utf-8".toMediaType()

    /** Posts one trace JSON object; keeps it when sending fails. */
    fun singleTransmit(json: String) {
        post(json) { keep(listOf(json)) }
    }

    /** Posts every kept trace as one JSON array and forgets them; keeps them again when that fails. */
    fun multiTransmit() {
        val kept = take()
        if (kept.isNotEmpty()) {
            post(kept.joinToString(",", "[", "]")) { keep(kept) }
        }
    }

    private fun post(body: String, onFailed: () -> Unit) {
        val url = (HttpHeader.getBaseUrl() + "trace").toHttpUrlOrNull() ?: return onFailed()
        val request = Request.Builder().url(url).post(body.toRequestBody(jsonType)).build()
        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                LogUtil.e("trace not sent: ${e.message}")
                onFailed()
            }

            override fun onResponse(call: Call, response: Response) {
                response.use {
                    if (!it.isSuccessful) {
                        LogUtil.e("trace not sent: HTTP ${it.code}")
                        onFailed()
                    }
                }
            }
        })
    }

    private fun prefs() = ContextUtil.getContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    @Synchronized
    private fun keep(traces: List<String>) {
        val all = JSONArray(prefs().getString(KEPT, "[]"))
        traces.forEach { all.put(it) }
        prefs().edit().putString(KEPT, all.toString()).apply()
    }

    @Synchronized
    private fun take(): List<String> {
        val all = JSONArray(prefs().getString(KEPT, "[]"))
        prefs().edit().remove(KEPT).apply()
        return List(all.length()) { all.getString(it) }
    }
}
