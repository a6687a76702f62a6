/*
 * Serializes analytics traces to JSON strings and keeps an approximate network-time clock for
 * their timestamps. setTrace reads each declared field of a Trace by reflection, keys it by the
 * field's JsonName annotation, and adds environment values, a random uuid and a timestamp. The
 * timestamp is ntpLong, which setDate seeds and a timer then advances every 10 ms, resyncing from
 * NtpUtil after each 60,000 ms of ticks. Until setDate runs, ntpLong holds the device clock as
 * read when the object was initialized. getEnvironment and deviceInfo return standalone JSON; the
 * remaining methods log annotation values found by reflection.
 */
package com.draviza.sdk.analytics.util

import com.draviza.sdk.analytics.annotation.JsonName
import com.draviza.sdk.analytics.model.Environment
import com.draviza.sdk.analytics.model.Trace
import com.draviza.sdk.model.Device
import com.draviza.sdk.util.LogUtil
import com.draviza.sdk.util.NtpUtil
import org.json.JSONObject
import java.util.Date
import java.util.Timer
import java.util.TimerTask
import java.util.UUID

object TraceUtil {

    /**
     * Only setDate's timer moves this value, so before setDate it stays frozen at initialization
     * time.
     */
    var ntpLong = System.currentTimeMillis()
    /**
     * Milliseconds counted by the timer since the last resync, reset to 0 once it reaches 60,000.
     */
    var calculate = 0

    /**
     * Each tick adds 10 to ntpLong so it keeps approximating current time between NTP answers; the
     * task starts immediately and repeats every 10 ms on the Timer's own thread.
     */
    fun setDate(ntp: Long) {
        ntpLong = ntp
        var timer = Timer()
        timer.schedule(object : TimerTask() {
            override fun run() {
                ntpLong += 10
                calculate += 10
                // After 6,000 ticks (60 * 1000 ms counted), calculate restarts and the NtpUtil
                // callback overwrites ntpLong, discarding drift the timer has built up.
                if (calculate >= 60 * 1000) {
                    calculate = 0
                    NtpUtil.getNtp {
                        ntpLong = it
                    }
                }
            }
        }, 0, 10)
    }

    /**
     * Order matters: fields go in first, setEnvironment then merges into any extProps they
     * created, uuid and timestamp overwrite any field of the same name, and cpExtProps is parsed
     * last.
     */
    fun setTrace(trace: Trace): String {
        val jsonObject = JSONObject()
        val fields = trace.javaClass.declaredFields
        fields.forEach {
            it.isAccessible = true
            val anno = (it.getAnnotation(JsonName::class.java))
            // Nesting this field under extProps lets setEnvironment find extProps and put
            // sdkExtProps beside cpExtProps.
            if (anno?.name == "cpExtProps") {
                //自由json字段
                val jsonObject1 = JSONObject()
                val extProp = it.get(trace)
                jsonObject1.put("cpExtProps", extProp)
                jsonObject.put("extProps", jsonObject1)
            } else {
                // With org.json, a null field value removes or omits the key rather than storing
                // null.
                jsonObject.put(anno?.name, it.get(trace))
            }
        }
        setEnvironment(jsonObject)
        jsonObject.put("uuid", UUID.randomUUID())
        jsonObject.put("timestamp", ntpLong)

        LogUtil.d("time:" + ntpLong + "--->" + Date(ntpLong))

        // Turns a cpExtProps string into nested JSON, e.g. "{\"a\":1}" becomes {"a":1}; any cast
        // or parse failure leaves the value unchanged.
        try {
            val extProps = jsonObject.get("extProps") as JSONObject
            val cpExt = extProps.get("cpExtProps") as String
            extProps.put("cpExtProps", JSONObject(cpExt))
        } catch (e: Exception) {
            // cpExtProps is kept as it is when it is missing or not a JSON string
        }
        return jsonObject.toString()
    }

    /**
     * An empty sdkExtProps is replaced by "{}" in Environment itself, so the change persists and
     * the JSONObject parse below gets valid input.
     */
    private fun setEnvironment(jsonObject: JSONObject) {
        jsonObject.put("gameId", Environment.gameId)
        jsonObject.put("packageId", Environment.packageId)
        jsonObject.put("channel", Environment.channel)
        jsonObject.put("packageName", Environment.packageName)
        jsonObject.put("clientVersion", Environment.clientVersion)
        jsonObject.put("serverVersion", Environment.serverVersion)
        jsonObject.put("sdkVersion", Environment.sdkVersion)
        jsonObject.put("adId", Environment.adId)
        jsonObject.put("deviceId", Environment.deviceId)
        jsonObject.put("deviceModel", Environment.deviceModel)
        jsonObject.put("resolution", Environment.resolution)
        jsonObject.put("os", Environment.os)
        jsonObject.put("osVersion", Environment.osVersion)
        jsonObject.put("rooted", Environment.rooted)
        jsonObject.put("distributor", Environment.distributor)
        jsonObject.put("mac", Environment.mac)
        jsonObject.put("network", Environment.network)
        if (Environment.sdkExtProps.isEmpty()) {
            Environment.sdkExtProps = "{}"
        }
        // extProps exists only when setTrace already added cpExtProps; merging keeps that entry
        // instead of replacing the object.
        if (jsonObject.has("extProps")) {
            val extProps = jsonObject.get("extProps") as JSONObject
            extProps.put("sdkExtProps", JSONObject(Environment.sdkExtProps))
        } else {
            val jsonObject1 = JSONObject()
            jsonObject1.put("sdkExtProps", JSONObject(Environment.sdkExtProps))
            jsonObject.put("extProps", jsonObject1)
        }
    }

    /**
     * The object is fresh, so has("extProps") is always false here and the result always carries
     * extProps as {"sdkExtProps": {...}}.
     */
    fun getEnvironment(): String {
        val jsonObject = JSONObject()
        jsonObject.put("gameId", Environment.gameId)
        jsonObject.put("packageId", Environment.packageId)
        jsonObject.put("channel", Environment.channel)
        jsonObject.put("packageName", Environment.packageName)
        jsonObject.put("clientVersion", Environment.clientVersion)
        jsonObject.put("serverVersion", Environment.serverVersion)
        jsonObject.put("sdkVersion", Environment.sdkVersion)
        jsonObject.put("adId", Environment.adId)
        jsonObject.put("deviceId", Environment.deviceId)
        jsonObject.put("deviceModel", Environment.deviceModel)
        jsonObject.put("resolution", Environment.resolution)
        jsonObject.put("os", Environment.os)
        jsonObject.put("osVersion", Environment.osVersion)
        jsonObject.put("rooted", Environment.rooted)
        jsonObject.put("distributor", Environment.distributor)
        jsonObject.put("mac", Environment.mac)
        jsonObject.put("network", Environment.network)
        if (Environment.sdkExtProps.isEmpty()) {
            Environment.sdkExtProps = "{}"
        }
        if (jsonObject.has("extProps")) {
            val extProps = jsonObject.get("extProps") as JSONObject
            extProps.put("sdkExtProps", JSONObject(Environment.sdkExtProps))
        } else {
            val jsonObject1 = JSONObject()
            jsonObject1.put("sdkExtProps", JSONObject(Environment.sdkExtProps))
            jsonObject.put("extProps", jsonObject1)
        }
        return jsonObject.toString()
    }

    /**
     * Device identifiers only; no environment values, uuid or timestamp are added.
     */
    fun deviceInfo(): String {
        val jsonObject = JSONObject()
        jsonObject.put("googleAdId", Device.googleAdId)
        jsonObject.put("imei", Device.imei)
        jsonObject.put("androidId", Device.androidId)
        jsonObject.put("serial", Device.serial)
        jsonObject.put("dev-uuid", Device.uuid)
        return jsonObject.toString()
    }

    /**
     * Delegates to TransmitUtil.multiTransmit.
     */
    fun multiTrance() {
        TransmitUtil.multiTransmit()
    }


    /**
     * Repeats setTrace's field loop without cpExtProps nesting, environment values, uuid or
     * timestamp.
     */
    fun test(trace: Trace) {
        val jsonObject = JSONObject()
        val fields = trace.javaClass.declaredFields
        fields.forEach {
            it.isAccessible = true
            val anno = (it.getAnnotation(JsonName::class.java))
            jsonObject.put(anno?.name, it.get(trace))
        }
    }


    /**
     * Logs the class-level JsonName name, or "null" when the class has none.
     */
    fun getClassAnnotaion(trace: Trace) {
        val anno = trace.javaClass.getAnnotation(JsonName::class.java)
        LogUtil.i("${anno?.name}")
    }

    /**
     * Logs each declared field's annotation name with its current value.
     */
    fun getFieldAnnotaion(trace: Trace) {
        val fields = trace.javaClass.declaredFields
        fields.forEach {
            it.isAccessible = true
            val anno = it?.getAnnotation(JsonName::class.java)
            LogUtil.i("${anno?.name},${it.get(trace)}")
        }
    }

    fun getFunctionAnnotaion(trace: Trace) {
        val methods = trace.javaClass.declaredMethods
        methods.forEach { it ->
            it.isAccessible = true
            val anno = it?.getAnnotation(JsonName::class.java)
            LogUtil.i("${anno?.name}")
        }
    }

    /**
     * getDeclaredMethod throws NoSuchMethodException unless the Trace's class declares eat(String,
     * String); each parameter's annotations are then checked for JsonName.
     */
    fun getParameterAnnotaion(trace: Trace) {
        val m = trace.javaClass.getDeclaredMethod("eat", String::class.java, String::class.java)
        val parameterAnnotations: Array<Array<Annotation>> = m.getParameterAnnotations()
        for (i in parameterAnnotations) {
            for (j in i) {
                if (j is JsonName) {
                    LogUtil.i("${j.name}")
                }
            }
        }
    }
}
