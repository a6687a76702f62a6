/*
 * Sets up the analytics environment once per process and sends a single app-open trace. initConfig
 * fills Environment with version and device details, persists the version values, and posts an
 * app-open event stamped with NTP time once the Google ad id lookup calls back. trace and
 * getEnvironment may run before initConfig; they rebuild the configuration from the saved version
 * values, so the settings from a previous launch are reused, and leave isInit unset so that the
 * app's own initConfig still applies and saves its values. The isInit and isOpen flags keep setup
 * and the open event from repeating.
 */
package com.draviza.sdk.analytics

import android.content.Context
import com.appsflyer.AppsFlyerLib
import com.draviza.sdk.analytics.model.Action
import com.draviza.sdk.analytics.model.Environment
import com.draviza.sdk.analytics.model.Trace
import com.draviza.sdk.analytics.util.TraceUtil
import com.draviza.sdk.analytics.util.TransmitUtil
import com.draviza.sdk.model.HttpHeader
import com.draviza.sdk.util.CheckUtil
import com.draviza.sdk.util.ContextUtil
import com.draviza.sdk.util.DeviceUtil
import com.draviza.sdk.util.LogUtil
import com.draviza.sdk.util.NetUtil
import com.draviza.sdk.util.NtpUtil
import com.draviza.sdk.util.PackageUtil
import com.draviza.sdk.util.SharePrefUtil
import java.io.File

object BBGAnalytics {

    private var isInit = false
    private var isOpen = false //是否已打开app


    fun initConfig(
        context: Context,
        clientVersion: String,
        serverVersion: String,
        distributor: String
    ) {
        // Channel, game id and package id are taken from PackageUtil rather than from the caller.
        initConfig(
            context, clientVersion, serverVersion,
            PackageUtil.channel(context), PackageUtil.gameId(context),
            PackageUtil.packageId(context), distributor
        )
    }

    fun initConfig(
        context: Context,
        clientVersion: String,
        serverVersion: String,
        channel: String,
        gameId: String,
        packageId: String,
        distributor: String
    ) {
        // AppsFlyer init and start and the base URL run on every call, before the isInit check.
        // Only the Environment setup below is guarded.
        AppsFlyerLib.getInstance().init("YOUR_APPSFLYER_DEV_KEY",null, context.applicationContext)
        AppsFlyerLib.getInstance().start(context.applicationContext)

        HttpHeader.setBaseUrl(PackageUtil.analyticsUrl(context))
        // Later calls return here, so new version values neither change Environment nor reach
        // saveVersion at the end.
        if (isInit) {
            return
        }
        isInit = true

        Environment.run {
            this.gameId = gameId
            this.packageId = packageId
            this.channel = channel
            this.clientVersion = clientVersion
            this.serverVersion = serverVersion
            this.distributor = distributor
            packageName = PackageUtil.packageName(context)
            sdkVersion = "4.6.0"
            deviceModel = DeviceUtil.deviceModel()
            resolution = DeviceUtil.resolution(context)
            os = DeviceUtil.os()
            osVersion = DeviceUtil.osVersion(context)
            rooted = CheckUtil.isRooted()
            mac = NetUtil.mac(context)
            network = NetUtil.netType(context)
            adId = AppsFlyerLib.getInstance().getAppsFlyerUID(context.applicationContext)
            deviceId = DeviceUtil.deviceId(context)
            sdkExtProps = TraceUtil.deviceInfo()
            // Logs go to bb_log under the external files directory when LogUtil.logToFile is true,
            // otherwise to bb_log under the internal files directory.
            log = if (LogUtil.logToFile(context)) {
                context.getExternalFilesDir("bb_log").toString()
            } else {
                File(context.filesDir, "bb_log").absolutePath
            }
        }

        // deviceId and sdkExtProps are recomputed after googleAdId completes. isOpen ensures that
        // only the first callback in the process sends the app-open event.
        DeviceUtil.googleAdId(context) {
            Environment.deviceId = DeviceUtil.deviceId(context)
            Environment.sdkExtProps = TraceUtil.deviceInfo()

            if (isOpen) {
                return@googleAdId
            }
            isOpen = true
            //open
            NtpUtil.getNtp { t ->
                TraceUtil.setDate(t)
                val json: String = trace(Action.appOpen().build())
                uploadToBBG(json)
            }
        }
        // Persisted so that trace and getEnvironment can restore the configuration in a later
        // process where initConfig has not yet been called.
        SharePrefUtil.saveVersion(
            context,
            clientVersion,
            serverVersion,
            channel,
            gameId,
            packageId,
            distributor
        )
    }

    fun trace(trace: Trace): String {
        return if (isInit) {
            TraceUtil.setTrace(trace)
        } else {
            // Missing saved keys become empty strings. isInit is cleared again after the restore,
            // so this branch runs until the app's own initConfig call.
            val context = ContextUtil.getContext()
            val versionMap = SharePrefUtil.getVersion(context)
            val clientVersion = versionMap["clientVersion"].orEmpty()
            val serverVersion = versionMap["serverVersion"].orEmpty()
            val channel = versionMap["channel"].orEmpty()
            val gameId = versionMap["gameId"].orEmpty()
            val packageId = versionMap["packageId"].orEmpty()
            val distributor = versionMap["distributor"].orEmpty()
            initConfig(
                context, clientVersion, serverVersion,
                channel, gameId, packageId, distributor
            )
            isInit = false
            TraceUtil.setTrace(trace)
        }
    }

    fun getEnvironment(): String = if (isInit) {
        TraceUtil.getEnvironment()
    } else {
        // Uses the same restore-from-preferences path as trace, so either call can be the first
        // one after a process restart.
        val context = ContextUtil.getContext()
        val versionMap = SharePrefUtil.getVersion(context)
        val clientVersion = versionMap["clientVersion"].orEmpty()
        val serverVersion = versionMap["serverVersion"].orEmpty()
        val channel = versionMap["channel"].orEmpty()
        val gameId = versionMap["gameId"].orEmpty()
        val packageId = versionMap["packageId"].orEmpty()
        val distributor = versionMap["distributor"].orEmpty()
        initConfig(
            context, clientVersion, serverVersion,
            channel, gameId, packageId, distributor
        )
        isInit = false
        TraceUtil.getEnvironment()
    }

    fun uploadToBBG(json: String) {
        // Sends one JSON payload per call through TransmitUtil.singleTransmit; the app-open event
        // uses this path.
        TransmitUtil.singleTransmit(json)
    }
}
