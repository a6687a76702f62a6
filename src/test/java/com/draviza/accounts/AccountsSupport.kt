// Account tests' shared steps: the game on the server stand-in, waiting, platform sign-in results.
package com.draviza.accounts

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.os.Parcelable
import android.view.View
import com.draviza.DraviZaActivity
import com.draviza.sdk.area.en.R
import com.draviza.sdk.model.*
import com.draviza.stub.SdkServer
import com.facebook.*
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.gson.JsonParser
import org.junit.Assert.*
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.*
import java.net.HttpURLConnection
import java.net.URL
import java.time.Duration

fun startGame() = Robolectric.buildActivity(DraviZaActivity::class.java).also {
    SdkServer.start()
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.INTERNET", "android.permission.ACCESS_NETWORK_STATE")
    it.setup().get().InitializedSDK()
    await { HttpHeader.getDevUniqueId() != null }
}

/** Runs the main looper, where network answers arrive, until the condition holds (10 s at most). */
fun await(condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    while (!condition() && System.currentTimeMillis() < end) {
        Thread.sleep(20)
        shadowOf(Looper.getMainLooper()).idle()
    }
    assertTrue("timed out", condition())
}

/** A tap past the SDK's double-tap guard. */
fun tap(view: View) {
    ShadowSystemClock.advanceBy(Duration.ofSeconds(1))
    assertTrue(view.performClick())
    shadowOf(Looper.getMainLooper()).idle()
}

fun <T : Activity> started(from: Activity, type: Class<T>) =
    Robolectric.buildActivity(type, shadowOf(from).nextStartedActivity.also { assertTrue(it.component!!.className == type.name) }).setup()

/** A request made straight at the server by another device. */
fun server(path: String, body: String, token: String? = null) =
    (URL(RuntimeEnvironment.getApplication().getString(R.string.bbg_v3_url) + path).openConnection() as HttpURLConnection).run {
        doOutput = true
        setRequestProperty("Content-Type", "application/json")
        setRequestProperty("deviceId", "other-device")
        token?.let { setRequestProperty("accessToken", it) }
        outputStream.use { it.write(body.toByteArray()) }
        JsonParser.parseString(inputStream.reader().readText()).asJsonObject.getAsJsonObject("data")
    }

/** Facebook's sign-in screen answering the login [activity] started: a token for [id], or cancelled. */
fun facebookAnswers(activity: Activity, id: String?, name: String? = null) {
    val started = shadowOf(activity).nextStartedActivityForResult
    val data = id?.let { // LoginClient.Result is what FacebookActivity hands back
        Profile.setCurrentProfile(Profile(id, null, null, null, name, null))
        val request = started.intent.getBundleExtra("com.facebook.LoginFragment:Request")!!.getParcelable<Parcelable>("request")!!
        val token = AccessToken("fb-token-$id", FacebookSdk.getApplicationId(), id, listOf("public_profile"), null, null,
            AccessTokenSource.FACEBOOK_APPLICATION_WEB, null, null, null)
        val result = Class.forName("com.facebook.login.LoginClient\$Result")
            .getDeclaredMethod("createTokenResult", request.javaClass, AccessToken::class.java).apply { isAccessible = true }
        Intent().putExtra("com.facebook.LoginFragment:Result", result.invoke(null, request, token) as Parcelable)
    }
    shadowOf(activity).callOnActivityResult(started.requestCode, if (id != null) Activity.RESULT_OK else Activity.RESULT_CANCELED, data)
}

/** Google's sign-in screen answering GoogleLogin's request code with the account [id]. */
fun googleAnswers(activity: Activity, id: String, name: String) = shadowOf(activity).callOnActivityResult(9001, Activity.RESULT_OK,
    Intent().putExtra("googleSignInAccount", GoogleSignInAccount.zab(
        """{"id":"$id","displayName":"$name","expirationTime":"4102444800","obfuscatedIdentifier":"$id","grantedScopes":[]}""")))
