/*
 * Hands Facebook's ShareDialog the share of the sdk_params: a link (facebook_share_link) or, for
 * social_action "action_facebook_share", the photo at facebook_share_image_uri; finishes when it ends.
 */
package com.draviza.sdk

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.draviza.sdk.model.SDKParams
import com.draviza.sdk.util.LogUtil
import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.FacebookSdk
import com.facebook.share.Sharer
import com.facebook.share.model.ShareContent
import com.facebook.share.model.ShareHashtag
import com.facebook.share.model.ShareLinkContent
import com.facebook.share.model.SharePhoto
import com.facebook.share.model.SharePhotoContent
import com.facebook.share.widget.ShareDialog

class BbgSocialActivity : AppCompatActivity() {
    /**
     * Receives the result that the ShareDialog's own activity returns. onActivityResult must
     * forward to it, or the FacebookCallback below never fires and this activity never finishes.
     */
    private val callbackManager = CallbackManager.Factory.create()

    /** What was handed to the ShareDialog. */
    var content: ShareContent<*, *>? = null
        /**
         * It is set only in onCreate, just before the dialog is shown, and stays null until then.
         */
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The share is started by name, without the area operation, so it may come before initSdk.
        if (!FacebookSdk.isInitialized()) FacebookSdk.sdkInitialize(applicationContext)
        // A missing extra, or one that is not an SDKParams, falls back to a fresh SDKParams()
        // instead of failing the cast.
        val params = intent.getSerializableExtra("sdk_params") as? SDKParams ?: SDKParams()
        // An empty quote becomes null, so the builders get no quote or caption rather than an
        // empty one.
        val quote = params["facebook_share_quote"]?.takeIf { it.isNotEmpty() }
        // The same goes for the tag: a ShareHashtag is built only when a non-empty tag is given.
        val hashtag = params["facebook_share_tag"]?.takeIf { it.isNotEmpty() }
            ?.let { ShareHashtag.Builder().setHashtag(it).build() }
        // Only the exact value "action_facebook_share" picks a photo share. Any other value, or
        // none, shares the link. The quote becomes the photo's caption.
        val share = if (params["social_action"] == "action_facebook_share") {
            val photo = SharePhoto.Builder().setImageUrl(params["facebook_share_image_uri"]?.let(Uri::parse))
                .setCaption(quote).build()
            SharePhotoContent.Builder().addPhoto(photo).setShareHashtag(hashtag).build()
        } else {
            ShareLinkContent.Builder().setContentUrl(params["facebook_share_link"]?.let(Uri::parse))
                .setQuote(quote).setShareHashtag(hashtag).build()
        }
        content = share
        val dialog = ShareDialog(this)
        // Success, cancel and error each call finish(), so the activity lives only as long as the
        // dialog.
        dialog.registerCallback(callbackManager, object : FacebookCallback<Sharer.Result> {
            override fun onSuccess(result: Sharer.Result) = finish()

            override fun onCancel() = finish()

            override fun onError(error: FacebookException) {
                LogUtil.e("facebook share failed: ${error.message}")
                finish()
            }
        })
        dialog.show(share)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Hands the dialog's result to callbackManager, which routes it to the callback registered
        // in onCreate.
        callbackManager.onActivityResult(requestCode, resultCode, data)
    }
}
