// BuyProduct through Play Billing (unpaid here; a test-fed Purchase for the paid path) and the Facebook shares.
package com.draviza.pay

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Looper
import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.draviza.DraviZaActivity
import com.draviza.sdk.BbgSocialActivity
import com.draviza.sdk.pay.GooglePayActivity
import com.draviza.stub.SdkServer
import com.facebook.AccessToken
import com.facebook.AccessTokenSource
import com.facebook.FacebookActivity
import com.facebook.FacebookOperationCanceledException
import com.facebook.FacebookSdk
import com.facebook.internal.NativeProtocol
import com.facebook.share.model.ShareLinkContent
import com.facebook.share.model.SharePhotoContent
import org.junit.After
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowSystemClock
import java.io.File
import java.time.Duration

/**
 * BuyProduct calls that come too close together are dropped, as the first test shows. Setup and
 * buy() therefore each move the system clock 1 s so that every purchase here is accepted. Purchase
 * results are fed straight into GooglePayActivity's listener.
 */
@RunWith(RobolectricTestRunner::class)
class PayShareTest {
    private lateinit var game: DraviZaActivity

    @Before
    fun start() {
        SdkServer.start()
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.INTERNET", "android.permission.ACCESS_NETWORK_STATE")
        game = Robolectric.buildActivity(DraviZaActivity::class.java).setup().get()
        game.InitializedSDK()
        // ShadowSystemClock moves Robolectric's clock, not the wall clock used by await.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1))
    }

    @After
    fun stop() = SdkServer.stop()

    /**
     * The trailing comma keeps one code from matching a longer one. Code 1 builds "\"code\":1,",
     * which does not occur inside "\"code\":12,". The last matching message wins.
     */
    private fun unity(code: Int) = ShadowLog.getLogsForTag("UnitySendMessage").map { it.msg }.lastOrNull { "\"code\":$code," in it }

    /**
     * This returns the first non-null value. fail throws, so a timeout never returns null.
     */
    private fun await(what: () -> Any?): Any? {
        val end = System.currentTimeMillis() + 10_000
        while (what() == null && System.currentTimeMillis() < end) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20) }
        return what() ?: fail("timed out")
    }

    /**
     * This takes the next recorded intent off the queue and checks which activity it targets.
     */
    private fun <T : Activity> next(from: Activity, type: Class<T>): Intent =
        shadowOf(from).nextStartedActivity.also { assertEquals(type.name, it.component?.className) }

    /**
     * Only create() runs, not setup(), and the purchase outcome is then fed in by paid() or by a
     * direct listener call.
     */
    private fun buy(order: String): GooglePayActivity {
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1))
        game.BuyProduct("""{"probuctId":"gem_1","orderId":"$order","roleId":"r1","roleName":"n","zoneId":"z1","zoneName":"s1","callbackInfo":"cb"}""")
        return Robolectric.buildActivity(GooglePayActivity::class.java, next(game, GooglePayActivity::class.java)).create().get()
    }

    /**
     * This reports an OK result with one Purchase for "gem_1" carrying the given token and the
     * signature "sig", as the billing client would.
     */
    private fun paid(pay: GooglePayActivity, token: String) = pay.onPurchasesUpdated(BillingResult.newBuilder().setResponseCode(BillingResponseCode.OK).build(),
        mutableListOf(Purchase("""{"orderId":"GPA.1","productId":"gem_1","purchaseState":0,"purchaseToken":"$token"}""", "sig")))

    @Test
    fun buyProductWithoutPlayStoreFailsAndQuickRepeatIsDropped() {
        val json = """{"probuctId":"gem_1","orderId":"o1","roleId":"r1","roleName":"n","zoneId":"z1","zoneName":"s1","callbackInfo":"cb"}"""
        // The second, immediate call is dropped, so only one GooglePayActivity start is recorded.
        game.BuyProduct(json)
        game.BuyProduct(json)
        val pay = Robolectric.buildActivity(GooglePayActivity::class.java, next(game, GooglePayActivity::class.java)).setup().get()
        assertNull(shadowOf(game).nextStartedActivity)
        // Without a Play Store, billing is unavailable. This comes back as code 12 with that
        // message, the screen finishes, and no order reaches the server.
        assertTrue(await { unity(12) }.toString(), unity(12)!!.contains("code:3, message:Billing service unavailable on device."))
        assertTrue(pay.isFinishing)
        assertTrue(SdkServer.orders.isEmpty())
    }

    @Test
    fun fedPurchaseIsVerifiedThenSucceeds() {
        val pay = buy("o1")
        paid(pay, "tok-1")
        // Code 11 follows server verification. The stored order keeps the purchase token and the
        // callbackInfo "cb" passed to BuyProduct.
        await { unity(11) }
        assertEquals("tok-1", SdkServer.orders["o1"]!!.get("purchaseToken").asString)
        assertEquals("cb", SdkServer.orders["o1"]!!.get("callbackInfo").asString)
        assertTrue(pay.isFinishing)
    }

    @Test
    fun purchaseRefusedByServerFailsAndCancelIsReported() {
        paid(buy("o1"), "tok-1")
        await { unity(11) }
        val again = buy("o2")
        // Reusing "tok-1" for order "o2" is refused with 300102, reported as code 12, and "o2" is
        // not stored.
        paid(again, "tok-1")
        assertTrue(await { unity(12) }.toString().contains("code:300102"))
        assertTrue(again.isFinishing && "o2" !in SdkServer.orders)
        // A USER_CANCELED result with a null purchase list is reported as code 13.
        buy("o3").onPurchasesUpdated(BillingResult.newBuilder().setResponseCode(BillingResponseCode.USER_CANCELED).build(), null)
        await { unity(13) }
    }

    @Test
    fun shareTextHandsFacebookLinkQuoteAndHashtag() {
        // The url, text and tag become the link, quote and hashtag of the share content.
        game.FacebookShareText("""{"url":"https://example.org/a","text":"hi","tag":"#game"}""")
        val social = Robolectric.buildActivity(BbgSocialActivity::class.java, next(game, BbgSocialActivity::class.java)).setup().get()
        val link = social.content as ShareLinkContent
        assertEquals(Uri.parse("https://example.org/a"), link.contentUrl)
        assertEquals("hi", link.quote)
        assertEquals("#game", link.shareHashtag!!.hashtag)
        // BbgSocialActivity starts FacebookActivity for a result. The dialog's "params" bundle
        // carries link, quote and hashtag.
        val dialog = shadowOf(social).nextStartedActivityForResult.intent
        assertEquals(FacebookActivity::class.java.name, dialog.component!!.className)
        val web = dialog.getBundleExtra("com.facebook.platform.protocol.METHOD_ARGS")!!.getBundle("params")!!
        assertEquals(listOf("https://example.org/a", "hi", "#game"), listOf("link", "quote", "hashtag").map { web.getString(it) })
        // This builds the result intent that the Facebook SDK reads as a cancellation. Delivering
        // it finishes the social activity.
        val cancel = NativeProtocol.createProtocolResultIntent(dialog, null, FacebookOperationCanceledException())
        shadowOf(social).receiveResult(dialog, Activity.RESULT_CANCELED, cancel)
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(social.isFinishing)
    }

    @Test
    fun shareImageHandsFacebookThePhotoWithoutEmptyQuoteOrTag() {
        // A real 4x4 PNG is written to the cache directory, so the share reads an existing file.
        val png = File(RuntimeEnvironment.getApplication().cacheDir, "shot.png")
        png.outputStream().use { Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        // A player signed in with Facebook: only then does the web share take photos.
        AccessToken.setCurrentAccessToken(AccessToken("fb-token", FacebookSdk.getApplicationId(), "u1", listOf("public_profile"),
            null, null, AccessTokenSource.FACEBOOK_APPLICATION_WEB, null, null, null))
        // Empty text and tag must give a null caption and no hashtag rather than empty values.
        game.FacebookShareImage("""{"imagePath":"${png.path}","text":"","tag":""}""")
        val social = Robolectric.buildActivity(BbgSocialActivity::class.java, next(game, BbgSocialActivity::class.java)).setup().get()
        val photos = social.content as SharePhotoContent
        val photo = photos.photos!!.single()
        assertEquals(Uri.fromFile(png), photo.imageUrl)
        assertNull(photo.caption)
        assertNull(photos.shareHashtag)
        // The web share lists the photo's file Uri in its "media" string array.
        val web = shadowOf(social).nextStartedActivityForResult.intent.getBundleExtra("com.facebook.platform.protocol.METHOD_ARGS")!!
        assertEquals("[${Uri.fromFile(png)}]", web.getBundle("params")!!.getStringArray("media")!!.toList().toString())
    }
}
