/*
 * Wraps a Google Play BillingClient for a single subscription product and sends every billing
 * outcome to the ExtensionsPurchaseActivity it is given. Construction builds the client with this
 * object as its purchase listener and starts the connection right away. The activity's
 * billingInitialized() runs when setup finishes. A purchase goes through querySkuDetails, then
 * startPurchase with that result, and the outcome arrives in onPurchasesUpdated. checkSubState
 * sends existing subscriptions through onQueryPurchasesResponse to the same activity handlers, and
 * endConnection releases the client.
 */
package org.lorrefen.apager.android2.billing

import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesResponseListener
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetailsParams
import com.android.billingclient.api.SkuDetailsResult
import com.android.billingclient.api.acknowledgePurchase
import com.android.billingclient.api.querySkuDetails

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.lorrefen.apager.android2.logging.MyLogger

class BillingExtensionImpl(val activity: ExtensionsPurchaseActivity) :
    PurchasesUpdatedListener,
    PurchasesResponseListener {
    private var billingClient: BillingClient

    init {
        // setListener(this) is what routes the results of launchBillingFlow into
        // onPurchasesUpdated below.
        billingClient = BillingClient.newBuilder(activity)
            .setListener(this)
            .enablePendingPurchases()
            .build()
        billingClient.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(billingResult: BillingResult) {
                MyLogger.i(TAG, "BillingSetupFinished()")
                // The billingResult is never checked here, so the activity is told about
                // initialization even when setup did not succeed.
                activity.billingInitialized()
            }

            override fun onBillingServiceDisconnected() {
                // Currently, nothing to do
            }
        })
    }


    fun startPurchase(skuDetailsResult: SkuDetailsResult): Int {
        // Throws if the details list is null, or if it holds no entry with this product id, so the
        // result passed in must come from a successful querySkuDetails.
        val details = skuDetailsResult.skuDetailsList!!.first { it.sku == "com.jalrenia.webhooks_ext" }
        // Process the result now to start the billing flow
        val billingFlowParams = BillingFlowParams.newBuilder()
            .setSkuDetails(details)
            .build()
        // The returned code only says whether the flow could be shown; the purchase itself is
        // reported later to onPurchasesUpdated.
        val billingResult = billingClient.launchBillingFlow(activity, billingFlowParams)
        if(billingResult.responseCode != BillingClient.BillingResponseCode.OK){
            MyLogger.e(TAG, "Purchase not successful: ${billingResult.debugMessage}")
        }
        return billingResult.responseCode
    }

    suspend fun querySkuDetails(): SkuDetailsResult {
        val skuList = ArrayList<String>()
        skuList.add("com.jalrenia.webhooks_ext")

        val params = SkuDetailsParams.newBuilder()
        // Queried as a subscription type, the same type that checkSubState looks up.
        params.setSkusList(skuList).setType(BillingClient.SkuType.SUBS)

        // The suspending extension is run on the IO dispatcher, and the caller resumes with its
        // result.
        val skuDetailsResult = withContext(Dispatchers.IO) {
            billingClient.querySkuDetails(params.build())
        }
        MyLogger.d(TAG, "skuDetailsResult: $skuDetailsResult")
        return skuDetailsResult
    }

    override fun onPurchasesUpdated(billingResult: BillingResult, purchases: List<Purchase>?) {
        MyLogger.d(TAG, "onPurchasesUpdated()")
        // An OK code with a null purchase list falls through to the error branch.
        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK
            && purchases != null
        ) {
            MyLogger.i(TAG, "Purchase is OK.")
            // Every purchase in the update is passed on, not just the first one.
            purchases.forEach { purchase -> activity.handlePurchase(purchase) }

        } else if (billingResult.responseCode == BillingClient.BillingResponseCode.USER_CANCELED) {
            MyLogger.w(TAG, "InApp purchase was cancelled by user")
            activity.purchaseCancelled()
        } else {
            MyLogger.e(
                TAG, "Purchase NOT OK. Result is: ${billingResult.debugMessage}. " +
                        "Code is: ${billingResult.responseCode}"
            )
            activity.purchaseError(billingResult)
        }
    }

    fun endConnection() {
        MyLogger.d(TAG, "endConnection()")
        billingClient.endConnection()
    }

    suspend fun acknowledgePurchase(purchase: Purchase){
        // An already acknowledged purchase is returned early, so no request is made for it.
        if (purchase.isAcknowledged) {
            MyLogger.d(TAG, "Already acknowledged. Nothing to to.")
            return
        }

        val acknowledgePurchaseParams =
            AcknowledgePurchaseParams.newBuilder()
                .setPurchaseToken(purchase.purchaseToken)

        val ackPurchaseResult = withContext(Dispatchers.IO) {
            billingClient.acknowledgePurchase(acknowledgePurchaseParams.build())
        }
        // This kinda fails silently
        MyLogger.d(TAG, "Acknowledge Result: $ackPurchaseResult.")
    }

    fun checkSubState() {
        // Passing this as the listener means the answer arrives in onQueryPurchasesResponse.
        billingClient.queryPurchasesAsync(BillingClient.SkuType.SUBS, this)
    }


    override fun onQueryPurchasesResponse(
        billingResult: BillingResult,
        purchases: MutableList<Purchase>,
    ) {
        MyLogger.d(TAG, "onQueryPurchasesResponse()")
        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
            // An OK result with an empty list is how no active subscription is reported. Failures
            // are handled separately in the else branch.
            if (purchases.isEmpty()) {
                MyLogger.i(TAG, "No purchases found")
                activity.noSubscriptionsFound()
            } else {
                purchases.forEach { purchase ->
                    MyLogger.i(TAG, "Purchase: $purchase")
                    // Existing purchases go to the same handlePurchase call as new ones from
                    // onPurchasesUpdated.
                    activity.handlePurchase(purchase)
                }
            }
        } else {
            // Handle any other error codes.
            MyLogger.e(
                TAG, "onQueryPurchasesResponse(). Error: ${billingResult.debugMessage}. Code: " +
                        "${billingResult.responseCode}"
        )
            activity.purchaseError(billingResult)
        }
    }

    companion object{
        /**
         * The log tag is the simple class name, BillingExtensionImpl.
         */
        val TAG: String = BillingExtensionImpl::class.java.simpleName
    }
}
