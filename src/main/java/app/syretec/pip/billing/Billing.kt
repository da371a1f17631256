/*
 * Tracks one one-time in-app product through Play Billing and reports whether it is owned through
 * the onOwned callback. connect must run first, because only a successful setup runs query, which
 * fills details and price and checks existing purchases, and buy needs details before it can start
 * a flow. Purchases from both that query and the client's update listener pass through handle,
 * which reports ownership and acknowledges them. status and price are Compose state, so any UI
 * that reads them recomposes when a billing callback changes them.
 */
package app.syretec.pip.billing

import android.app.Activity
import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.PendingPurchasesParams
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchasesParams

/**
 * Play Billing for the "Supporter" one-time in-app product.
 *
 * Until the product is found on Play, no price is shown and
 * buying reports that the product is not available.
 */
class Billing(context: Context, private val onOwned: (Boolean) -> Unit) {

    companion object {
        // Must match the product id of the "Supporter" in-app product
        // in Play Console.
        const val PRODUCT = "supporter"
    }

    /**
     * Starts at "connecting" and then holds either "ready", "disconnected" or a user-facing
     * message; only this class writes it, always from billing callbacks or buy.
     */
    var status by mutableStateOf<String?>("connecting")
        private set
    /**
     * Stays null until the details query returns the product with a one-time offer.
     */
    var price by mutableStateOf<String?>(null)
        private set

    /**
     * Set only by query; buy refuses to start a flow while it is null.
     */
    private var details: ProductDetails? = null

    private val client: BillingClient = BillingClient.newBuilder(context)
        .enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build())
        .setListener { result, purchases ->
            if (result.responseCode == BillingClient.BillingResponseCode.OK && purchases != null) {
                // Every purchase in the update goes to handle, which ignores anything that is not
                // a completed purchase of PRODUCT.
                purchases.forEach(::handle)
            } else {
                // Cancelling returns to ready without an error; any other code, and also an OK
                // result with a null list, shows the debug message.
                status = if (result.responseCode == BillingClient.BillingResponseCode.USER_CANCELED)
                    "ready" else "Purchase failed: ${result.debugMessage}"
            }
        }.build()

    /**
     * The client starts unconnected, so nothing else here works until this setup finishes with OK.
     */
    fun connect() {
        client.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(r: BillingResult) {
                if (r.responseCode == BillingClient.BillingResponseCode.OK) {
                    status = "ready"
                    query()
                } else {
                    // Setup failure leaves details null, so a later buy only reports that the
                    // product is not available.
                    status = "Play Billing unavailable (${r.debugMessage}). Install from Google Play to buy."
                }
            }
            // Sets status only; details and price keep the values from the last query.
            override fun onBillingServiceDisconnected() { status = "disconnected" }
        })
    }

    /**
     * The two queries below run independently, so their callbacks may arrive in either order.
     */
    private fun query() {
        val q = QueryProductDetailsParams.newBuilder().setProductList(
            listOf(QueryProductDetailsParams.Product.newBuilder()
                .setProductId(PRODUCT).setProductType(BillingClient.ProductType.INAPP).build())
        ).build()
        client.queryProductDetailsAsync(q) { r, result ->
            if (r.responseCode == BillingClient.BillingResponseCode.OK) {
                // Only the first returned product is used; an empty list leaves details null.
                details = result.productDetailsList.firstOrNull()
                price = details?.oneTimePurchaseOfferDetails?.formattedPrice
                // A non-OK response changes neither details, price nor status.
                if (details == null) status = "Product not found on Play yet"
            }
        }
        // already owned?
        client.queryPurchasesAsync(
            QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build()
        ) { r, purchases ->
            if (r.responseCode == BillingClient.BillingResponseCode.OK) {
                // Reports false when no completed purchase of PRODUCT exists, for example when the
                // only one is still pending, so an owned state shown earlier is cleared; handle
                // below then repeats true for a completed one.
                onOwned(purchases.any { it.products.contains(PRODUCT) && it.purchaseState == Purchase.PurchaseState.PURCHASED })
                purchases.forEach(::handle)
            }
        }
    }

    private fun handle(p: Purchase) {
        if (p.purchaseState == Purchase.PurchaseState.PURCHASED && p.products.contains(PRODUCT)) {
            onOwned(true)
            status = "ready"
            // Play refunds in-app purchases that stay unacknowledged, so each completed one is
            // acknowledged; the empty callback ignores the result, and an unacknowledged purchase
            // is sent again the next time query or the listener delivers it.
            if (!p.isAcknowledged) {
                client.acknowledgePurchase(
                    AcknowledgePurchaseParams.newBuilder().setPurchaseToken(p.purchaseToken).build()
                ) { }
            }
        }
    }

    fun buy(activity: Activity) {
        // Without details from a successful query there is nothing to buy, so the status explains
        // this and no flow starts.
        val d = details ?: run { status = "Product not available"; return }
        val params = BillingFlowParams.newBuilder().setProductDetailsParamsList(
            listOf(BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(d).build())
        ).build()
        // The outcome arrives later in the listener set on the client, not as a result here.
        client.launchBillingFlow(activity, params)
    }
}
