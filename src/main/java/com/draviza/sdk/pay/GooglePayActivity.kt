/*
 * Buys the product of the sdk_params through Play Billing, has the SDK server verify the purchase,
 * consumes it and publishes 7 (paid), 8 (cancelled) or 9 (code, message); it always finishes.
 */
package com.draviza.sdk.pay

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.draviza.sdk.api.CommonApiManager
import com.draviza.sdk.event.EventPublisher
import com.draviza.sdk.model.SDKParams
import com.draviza.sdk.util.LogUtil
import com.google.gson.JsonObject

/**
 * Runs one purchase from start to end: onResume connects, queryProduct looks up the product and
 * launches the flow, onPurchasesUpdated takes the result, verify asks the server, and consume
 * closes it. Every ending goes through end, so the game gets exactly one event.
 */
class GooglePayActivity : AppCompatActivity(), PurchasesUpdatedListener {
    /**
     * Built in onCreate with this activity as the purchase listener, and released in onDestroy.
     */
    private lateinit var billingClient: BillingClient
    /**
     * Stays an empty SDKParams when the intent carries no sdk_params of that type. Every lookup
     * then gives null.
     */
    private var params = SDKParams()
    /**
     * Set before startConnection, so a later resume, for example after the billing screen closes,
     * does not connect again.
     */
    private var connected = false
    /**
     * Set only by end. It stops a reconnect in onResume and a second publish.
     */
    private var done = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        (intent.getSerializableExtra("sdk_params") as? SDKParams)?.let { params = it }
        // enablePendingPurchases lets pending purchases reach onPurchasesUpdated, where a state
        // other than PURCHASED ends with 9.
        billingClient = BillingClient.newBuilder(this).setListener(this).enablePendingPurchases().build()
    }

    // Connects once, on the first resume, since the purchase flow is launched from a shown activity.
    override fun onResume() {
        super.onResume()
        if (connected || done) return
        connected = true
        billingClient.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(result: BillingResult) {
                // Both setup callbacks move to the UI thread, so queryProduct, end and finish run
                // there.
                runOnUiThread { if (result.responseCode == BillingResponseCode.OK) queryProduct() else fail(result) }
            }

            override fun onBillingServiceDisconnected() {
                // A disconnect after the purchase has already ended is ignored by end's done
                // check.
                runOnUiThread { end(9, BillingResponseCode.SERVICE_DISCONNECTED, "billing service disconnected") }
            }
        })
    }

    private fun queryProduct() {
        // A missing product_id becomes an empty id and is still queried.
        val productId = params["product_id"].orEmpty()
        val product = QueryProductDetailsParams.Product.newBuilder()
            .setProductId(productId).setProductType(BillingClient.ProductType.INAPP).build()
        val query = QueryProductDetailsParams.newBuilder().setProductList(listOf(product)).build()
        billingClient.queryProductDetailsAsync(query) { result, list ->
            runOnUiThread {
                // Only one product is queried, so only the first details entry matters.
                val details = list.firstOrNull()
                // The response code is checked before the details, so an error reports its own
                // code rather than ITEM_UNAVAILABLE.
                if (result.responseCode != BillingResponseCode.OK) fail(result)
                else if (details == null) end(9, BillingResponseCode.ITEM_UNAVAILABLE, "product not found: $productId")
                else {
                    val flow = BillingFlowParams.newBuilder().setProductDetailsParamsList(listOf(
                        BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(details).build())).build()
                    // The flow needs this activity. Its outcome comes later to onPurchasesUpdated,
                    // not here.
                    val launched = billingClient.launchBillingFlow(this, flow)
                    // The flow can fail to launch, for example when the item is already owned;
                    // that ends with 9 and the launch result's code.
                    if (launched.responseCode != BillingResponseCode.OK) fail(launched)
                }
            }
        }
    }

    override fun onPurchasesUpdated(result: BillingResult, purchases: MutableList<Purchase>?) {
        // Only the first purchase is handled.
        val purchase = purchases?.firstOrNull()
        when {
            // Cancel is checked first, because a cancelled flow need not carry any purchases.
            result.responseCode == BillingResponseCode.USER_CANCELED -> end(8)
            result.responseCode != BillingResponseCode.OK || purchase == null -> fail(result)
            // For example, result OK with a PENDING purchase publishes 9, 0, "purchase pending"
            // and the purchase is not consumed.
            purchase.purchaseState != Purchase.PurchaseState.PURCHASED -> end(9, result.responseCode, "purchase pending")
            else -> verify(purchase)
        }
    }

    private fun verify(purchase: Purchase) {
        // The server checks the token. The product falls back to the requested product_id when the
        // purchase lists none.
        val body = JsonObject().apply {
            addProperty("orderId", params["cp_order_id"])
            addProperty("productId", purchase.products.firstOrNull() ?: params["product_id"])
            addProperty("purchaseToken", purchase.purchaseToken)
            addProperty("callbackInfo", params["callback_info"])
            addProperty("notifyUrl", params["notify_url"])
        }
        // A server failure ends with the server's code and message, and the purchase is left
        // unconsumed.
        CommonApiManager.retrofit(CommonApiManager) {
            setApi(CommonApiManager.service.verifyPurchase(body))
            onSuccess { consume(purchase) }
            onFailed { code: Int, message: String -> end(9, code, message) }
        }
    }

    // The server has credited the order by now, so a failed consume is only logged.
    private fun consume(purchase: Purchase) {
        val consumeParams = ConsumeParams.newBuilder().setPurchaseToken(purchase.purchaseToken).build()
        // The purchase ends with 7 whether the consume succeeds or not.
        billingClient.consumeAsync(consumeParams) { result, _ ->
            if (result.responseCode != BillingResponseCode.OK) {
                LogUtil.e("consume failed: ${result.responseCode} ${result.debugMessage}")
            }
            // The consume callback is not assumed to be on the UI thread, so finish is posted
            // there.
            runOnUiThread { end(7) }
        }
    }

    /**
     * Turns a billing failure into event 9 with the billing code and debug message.
     */
    private fun fail(result: BillingResult) = end(9, result.responseCode, result.debugMessage)

    // Publishes the one result of this purchase and finishes.
    private fun end(event: Int, vararg args: Any?) {
        // Later callbacks, such as a disconnect after finish, are dropped here.
        if (done) return
        done = true
        // The args are spread, so end(8) publishes 8 alone and end(9, code, msg) publishes three
        // values.
        EventPublisher.instance().publish(event, *args)
        finish()
    }

    override fun onDestroy() {
        // Closes the billing connection before the activity is torn down.
        billingClient.endConnection()
        super.onDestroy()
    }
}
