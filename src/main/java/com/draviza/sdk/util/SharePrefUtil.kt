// Objects kept in shared preferences (Java-serialized, Base64), and the analytics version settings.
package com.draviza.sdk.util

import android.content.Context
import android.util.Base64
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.ObjectInputStream
import java.io.ObjectOutputStream

object SharePrefUtil {
    /**
     * The order must match the values list in saveVersion, because keys and values are paired by
     * index.
     */
    private val versionKeys =
        listOf("clientVersion", "serverVersion", "channel", "gameId", "packageId", "distributor")

    /**
     * Objects go to bbg_sdk_sp by default. Version settings use bbg_sdk_version.
     */
    private fun sp(context: Context, name: String = "bbg_sdk_sp") =
        context.getSharedPreferences(name, Context.MODE_PRIVATE)

    /**
     * value must be Serializable, or writeObject throws, and the exception reaches the caller.
     */
    fun saveObject(context: Context, key: String, value: Any) {
        val bytes = ByteArrayOutputStream()
        // Closing the stream flushes its buffer, so the bytes are complete before toByteArray.
        ObjectOutputStream(bytes).use { it.writeObject(value) }
        // Encoded as one Base64 line with NO_WRAP, and readObject decodes it with the same flag.
        // apply writes in the background.
        sp(context).edit().putString(key, Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP)).apply()
    }

    /** The object saved under key, or null when there is none or it cannot be read back. */
    fun readObject(context: Context, key: String): Any? = try {
        // A missing key gives null without decoding.
        sp(context).getString(key, null)?.let {
            ObjectInputStream(ByteArrayInputStream(Base64.decode(it, Base64.NO_WRAP))).use { s -> s.readObject() }
        }
    } catch (e: Exception) {
        // Bad Base64, a corrupt stream or a class that no longer loads all give null.
        null
    }

    fun clearObject(context: Context, key: String) {
        sp(context).edit().remove(key).apply()
    }

    fun saveVersion(
        context: Context, clientVersion: String?, serverVersion: String?, channel: String?,
        gameId: String?, packageId: String?, distributor: String?
    ) {
        val values = listOf(clientVersion, serverVersion, channel, gameId, packageId, distributor)
        val editor = sp(context, "bbg_sdk_version").edit()
        // A null value removes that key, because SharedPreferences treats putString with null as
        // remove.
        versionKeys.forEachIndexed { i, k -> editor.putString(k, values[i]) }
        editor.apply()
    }

    fun getVersion(context: Context): Map<String, String?> {
        val prefs = sp(context, "bbg_sdk_version")
        // All six keys are always present in the map, with null for any key not stored.
        return versionKeys.associateWith { prefs.getString(it, null) }
    }
}
