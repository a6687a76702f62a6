// Shared steps of the account tests: the game's activity with the server stand-in, waiting, and the
// platform sign-in results handed to the login classes through their activity's onActivityResult.
package com.draviza.accounts

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.os.Looper
import android.os.Parcelable
import com.draviza.DraviZaActivity
import com.draviza.sdk.area.en.R
import com.draviza.sdk.model.HttpHeader
import com.draviza.stub.SdkServer
import com.facebook.AccessToken
import com.facebook.AccessTokenSource
import com.facebook.FacebookSdk
import com.facebook.Profile
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowSystemClock
import java.net.HttpURLConnection
import java.net.URL
import java.time.Duration

/** Starts the server stand-in and the game's activity with the SDK initialized. */
fun startGame(): ActivityController<DraviZaActivity> {
    SdkServer.start()
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.INTERNET", "android.permission.ACCESS_NETWORK_STATE")
    val game = Robolectric.buildActivity(DraviZaActivity::class.java).setup()
    game.get().InitializedSDK()
    await { HttpHeader.getDevUniqueId() != null }
    return game
}

/** Runs the main looper until the condition holds (network answers arrive there), or fails after 10 s. */
fun await(condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    while (System.currentTimeMillis() < end) {
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        Thread.sleep(20)
    }
    assertTrue("timed out", condition())
}

/** Taps a view, past the SDK's double-tap guard. */
fun tap(view: android.view.View) {
    ShadowSystemClock.advanceBy(Duration.ofSeconds(1))
    assertTrue(view.performClick())
    shadowOf(Looper.getMainLooper()).idle()
}

fun <T : Activity> started(from: Activity, type: Class<T>): ActivityController<T> {
    val intent = shadowOf(from).nextStartedActivity
    assertTrue("$intent", intent.component?.className == type.name)
    return Robolectric.buildActivity(type, intent).setup()
}

fun unityMessages(): List<String> = ShadowLog.getLogsForTag("UnitySendMessage").map { it.msg }

fun latestDialog(): Dialog? = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }

/** A request made straight at the server by another device, e.g. login {"account":"g-1","openType":"GOOGLE"}. */
fun server(path: String, body: String, token: String? = null): JsonObject {
    val url = RuntimeEnvironment.getApplication().getString(R.string.bbg_v3_url) + path
    val http = URL(url).openConnection() as HttpURLConnection
    http.requestMethod = "POST"
    http.doOutput = true
    http.setRequestProperty("Content-Type", "application/json")
    http.setRequestProperty("deviceId", "other-device")
    token?.let { http.setRequestProperty("accessToken", it) }
    http.outputStream.use { it.write(body.toByteArray()) }
    return JsonParser.parseString(http.inputStream.reader().readText()).asJsonObject
}

/** Facebook's sign-in screen answering the login that [activity] started: a token for [id], or cancel. */
fun facebookAnswers(activity: Activity, id: String?, name: String? = null) {
    val started = shadowOf(activity).nextStartedActivityForResult
    assertTrue("${started.intent}", started.intent.component!!.className == "com.facebook.FacebookActivity")
    var data: Intent? = null
    if (id != null) {
        Profile.setCurrentProfile(Profile(id, null, null, null, name, null))
        val request = started.intent.getBundleExtra("com.facebook.LoginFragment:Request")!!.getParcelable<Parcelable>("request")!!
        val token = AccessToken("fb-token-$id", FacebookSdk.getApplicationId(), id, listOf("public_profile"), null, null,
            AccessTokenSource.FACEBOOK_APPLICATION_WEB, null, null, null)
        val create = Class.forName("com.facebook.login.LoginClient\$Result")
            .getDeclaredMethod("createTokenResult", request.javaClass, AccessToken::class.java).apply { isAccessible = true }
        data = Intent().putExtra("com.facebook.LoginFragment:Result", create.invoke(null, request, token) as Parcelable)
    }
    shadowOf(activity).callOnActivityResult(started.requestCode, if (id != null) Activity.RESULT_OK else Activity.RESULT_CANCELED, data)
}

/** Google's sign-in screen answering GoogleLogin's request code with the account [id]. */
fun googleAnswers(activity: Activity, id: String, name: String) {
    val account = GoogleSignInAccount.zab("""{"id":"$id","displayName":"$name","expirationTime":"4102444800",
        "obfuscatedIdentifier":"$id","grantedScopes":[]}""")
    shadowOf(activity).callOnActivityResult(9001, Activity.RESULT_OK, Intent().putExtra("googleSignInAccount", account))
}
