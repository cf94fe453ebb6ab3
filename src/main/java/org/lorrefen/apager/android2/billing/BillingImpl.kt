/*
 * Wraps the Play Billing client so that a BillingActivity can buy, consume and recover a single
 * in-app SKU. The constructor builds the client and opens its connection, and the activity is told
 * through billingInitialized() when setup finishes. Purchases then go through a fixed order:
 * querySkuDetails() fetches the product, startPurchase() opens the billing flow, and
 * onPurchasesUpdated() passes each result back to the activity. fixErrors() looks up purchases the
 * account already owns, and onQueryPurchasesResponse() sends them to the same handlePurchase()
 * path. consumePurchase() and endConnection() are called by the owner as needed.
 */
package org.lorrefen.apager.android2.billing

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.ConsumeResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesResponseListener
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetailsParams
import com.android.billingclient.api.SkuDetailsResult
import com.android.billingclient.api.consumePurchase
import com.android.billingclient.api.querySkuDetails
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.lorrefen.apager.android2.logging.MyLogger

class BillingImpl(val activity: BillingActivity)
    : PurchasesUpdatedListener, PurchasesResponseListener {
    /**
     * Built once in init and used by every method; it must be connected before queries or
     * purchases work.
     */
    private var billingClient: BillingClient

    init {
        billingClient = BillingClient.newBuilder(activity)
                .setListener(this)
                .enablePendingPurchases()
                .build()

        billingClient.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(billingResult: BillingResult) {
                MyLogger.i(TAG, "BillingSetupFinished()")
                // Called whatever the setup response code is, so the activity is notified on
                // failure as well as success.
                activity.billingInitialized()
            }

            override fun onBillingServiceDisconnected() {
            }
        })
    }

    fun startPurchase(skuDetailsResult: SkuDetailsResult) : Int {
        // Throws if the details list is null or lacks the SKU id, so the result passed in should
        // come from querySkuDetails().
        val oneYearSkuDetails = skuDetailsResult.skuDetailsList!!.first {it.sku == "de.jaldavo.apager2.oneyear"}

        // Start the purchase
        val billingFlowParams = BillingFlowParams.newBuilder()
                .setSkuDetails(oneYearSkuDetails)
                .build()

        val billingResult = billingClient.launchBillingFlow(activity, billingFlowParams)
        if (billingResult.responseCode != BillingClient.BillingResponseCode.OK) {
            MyLogger.e(TAG, "Purchase not successful: ${billingResult.debugMessage}")
        }
        // This code only tells whether the flow opened; the purchase outcome comes later through
        // onPurchasesUpdated().
        return billingResult.responseCode
    }

    /**
     * Requests details for the one hard-coded in-app SKU, running the suspending client call on
     * the IO dispatcher.
     */
    suspend fun querySkuDetails() : SkuDetailsResult {
        val skuList = ArrayList<String>()
        skuList.add("de.jaldavo.apager2.oneyear")

        val params = SkuDetailsParams.newBuilder()
        params.setSkusList(skuList)
                .setType(BillingClient.SkuType.INAPP)

        // Issuing the query for SKUs
        val skuDetailsResult: SkuDetailsResult =
                withContext(Dispatchers.IO) {
                    billingClient.querySkuDetails(params.build())
                }
        MyLogger.d(TAG, "skuDetailsResult: $skuDetailsResult")
        return skuDetailsResult
    }

    override fun onPurchasesUpdated(billingResult: BillingResult, purchases: MutableList<Purchase>?) {
        MyLogger.d(TAG, "onPurchasesUpdated()")

        // A response of OK with a null list falls through to the error branch.
        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK && purchases != null) {
            MyLogger.i(TAG, "Purchase is OK.")

            for (purchase in purchases) {
                activity.handlePurchase(purchase)
            }
        } else if (billingResult.responseCode == BillingClient.BillingResponseCode.USER_CANCELED) {
            MyLogger.w(TAG, "InApp purchase was cancelled by user")
            activity.purchaseCancelled()
        } else {
            MyLogger.e(TAG, "Purchase NOT OK. " +
                    "Result is: ${billingResult.debugMessage}. " +
                    "Code is: ${billingResult.responseCode}")
            activity.purchaseError(billingResult)
        }
    }

    fun endConnection() {
        MyLogger.d(TAG, "endConnection()")
        billingClient.endConnection()
    }

    /**
     * Consumes the purchase by its token, which lets the same in-app item be bought again; the
     * client call runs on the IO dispatcher.
     */
    suspend fun consumePurchase(purchase: Purchase): ConsumeResult {
        val params = ConsumeParams.newBuilder()
                .setPurchaseToken(purchase.purchaseToken)
                .build()

        val consumeResult = withContext(Dispatchers.IO) {
            billingClient.consumePurchase(params)
        }
        MyLogger.d(TAG, "ConsumeResult: $consumeResult.")
        return consumeResult
    }

    /**
     * Asks for the in-app purchases the account already owns; the answer comes back asynchronously
     * in onQueryPurchasesResponse().
     */
    fun fixErrors() {
        billingClient.queryPurchasesAsync(BillingClient.SkuType.INAPP, this)
    }

    override fun onQueryPurchasesResponse(billingResult: BillingResult, purchases: MutableList<Purchase>) {
        MyLogger.d(TAG, "onQueryPurchasesResponse()")
        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
            // An empty list is the only case reported as having no errors; any owned purchase is
            // sent back through handlePurchase().
            if (purchases.isEmpty()) {
                MyLogger.i(TAG, "No purchases found")
                activity.noErrorsDetected()
            } else {
                for (purchase in purchases) {
                    MyLogger.i(TAG, "Purchase: $purchase")
                    activity.handlePurchase(purchase)
                }
            }
        } else {
            MyLogger.e(TAG, "onQueryPurchasesResponse(). Error: " +
                    "${billingResult.debugMessage}. Code: " +
                    "${billingResult.responseCode}")
            activity.purchaseError(billingResult)
        }
    }

    companion object {
        val TAG = "BillingImpl"
    }
}
