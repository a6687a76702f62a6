/* The package's analytics settings (string resources) and its package name. */
package com.draviza.sdk.util

import android.content.Context
import com.draviza.sdk.area.en.R

/**
 * Each value comes from the string resources bundled with the package. No value is read at run
 * time from settings or the server.
 */
object PackageUtil {
    fun channel(context: Context): String = context.getString(R.string.bbg_channel)

    fun gameId(context: Context): String = context.getString(R.string.bbg_game_id)

    fun packageId(context: Context): String = context.getString(R.string.bbg_package_id)

    fun analyticsUrl(context: Context): String = context.getString(R.string.bbg_analytics_url)

    /**
     * Taken from the running context, so it can differ from the bbg_package_id setting.
     */
    fun packageName(context: Context): String = context.packageName
}
