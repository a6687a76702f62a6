// Runtime-permission rounds started by PermissionRequestUtil in an AppCompat activity.
package com.draviza.core

import android.Manifest.permission.CAMERA
import android.Manifest.permission.RECORD_AUDIO
import android.app.Activity
import android.content.DialogInterface
import android.content.pm.PackageManager.PERMISSION_DENIED
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.os.Looper
import android.provider.Settings
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.draviza.sdk.permission.PermissionRequestUtil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class PermissionTest {
    private val app = RuntimeEnvironment.getApplication()
    private val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
    private val results = ArrayList<Map<String, String>>()
    /**
     * Each call receives a copy of this map, so the SDK cannot change the test's texts.
     */
    private val texts = hashMapOf(CAMERA to "camera text", RECORD_AUDIO to "mic text")

    /**
     * Every permission in the map is requested, with CAMERA as the array argument. The callback's
     * map is copied so later changes cannot alter recorded results.
     */
    private fun start() {
        PermissionRequestUtil.requestPermission(activity, HashMap(texts), arrayOf(CAMERA)) { results += HashMap(it) }
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Reads the message before pressing OK, because pressing it may dismiss the dialog or replace
     * it.
     */
    private fun clickOk(): String {
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        val message = dialog.findViewById<android.widget.TextView>(android.R.id.message)!!.text.toString()
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        return message
    }

    /** Answers the system's request, granting [grant]. */
    private fun answer(vararg grant: String): List<String> {
        // Grants are applied at the application level so later permission checks see them. Results
        // go back in the order the permissions were asked.
        val request = shadowOf(activity).lastRequestedPermission
        val asked = request.requestedPermissions.toList()
        grant.forEach { shadowOf(app).grantPermissions(it) }
        val results = asked.map { if (it in grant) PERMISSION_GRANTED else PERMISSION_DENIED }.toIntArray()
        activity.onRequestPermissionsResult(request.requestCode, asked.toTypedArray(), results)
        shadowOf(Looper.getMainLooper()).idle()
        return asked
    }

    @Test
    fun firstRoundExplainsOnceThenReportsWhatIsLeft() {
        start()
        // The first explanation lists both texts, one per line, in an order the test does not fix.
        assertEquals(setOf("camera text", "mic text"), clickOk().trim().lines().toSet())
        assertEquals(setOf(CAMERA, RECORD_AUDIO), answer(CAMERA).toSet())
        // Only the ungranted permission is reported, mapped to its explanation text.
        assertEquals(listOf(mapOf(RECORD_AUDIO to "mic text")), results)
        // No fragment is left on the back stack after the round.
        assertEquals(0, activity.supportFragmentManager.backStackEntryCount)
    }

    @Test
    fun firstRoundAllGrantedReportsNothingLeft() {
        start()
        clickOk()
        answer(CAMERA, RECORD_AUDIO)
        // With everything granted, the callback reports an empty map.
        assertEquals(listOf(emptyMap<String, String>()), results)
    }

    @Test
    fun refusedMandatoryGoesThroughTheSettingsScreen() {
        start()
        clickOk()
        answer(RECORD_AUDIO)
        val message = clickOk()
        // With CAMERA refused, the second dialog begins with the camera text on its own line and
        // then opens the app-details settings screen.
        assertTrue(message, message.startsWith("camera text\n"))
        val settings = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.intent.action)
        val dialogs = ShadowDialog.getShownDialogs().size
        shadowOf(app).grantPermissions(CAMERA)
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_CANCELED, null)
        shadowOf(Looper.getMainLooper()).idle()
        // Granting CAMERA in settings and returning shows no new dialog, and the callback has not
        // run yet.
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size)
        assertEquals(emptyList<Map<String, String>>(), results)
    }
}
