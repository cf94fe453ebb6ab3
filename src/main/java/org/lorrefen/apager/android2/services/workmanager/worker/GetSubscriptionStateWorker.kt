/*
 * Checks in the background whether the user still holds the webhooks subscription and reports the
 * result through SubscriptionStateSender. scheduleRepeating enqueues this worker as one unique
 * periodic job that needs a network connection. Each run of doWork opens a BillingClient and
 * queries subscription purchases, then blocks on a latch until the asynchronous purchase response
 * arrives or one minute passes. The response callback decides whether to report an active
 * subscription, an inactive one, or nothing at all. The connection is closed only after the wait
 * ends.
 */
package org.lorrefen.apager.android2.services.workmanager.worker

import android.content.Context

import androidx.preference.PreferenceManager
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesResponseListener
import com.android.billingclient.api.PurchasesUpdatedListener

import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

import org.lorrefen.apager.android2.billing.ExtensionsPurchaseActivity
import org.lorrefen.apager.android2.logging.MyLogger
import org.lorrefen.apager.android2.services.helper.SubscriptionStateSender

class GetSubscriptionStateWorker(context: Context, workerParams: WorkerParameters) : Worker(context, workerParams), PurchasesUpdatedListener {

    companion object {
        private const val GET_SUBSCRIPTION_INFO_PERIODIC_WORK =
            "get_subscription_info_periodic_work"
        val TAG: String = GetSubscriptionStateWorker::class.java.name

        /**
         * With keep true, an already scheduled job is left untouched; with false, it is replaced
         * by the new request. With the defaults, the job repeats every 2 days, and the first run
         * waits 2 hours because the initial delay reuses interval in hours.
         */
        @JvmStatic
        @JvmOverloads
        fun scheduleRepeating(
            context: Context,
            interval: Long = 2,
            timeUnit: TimeUnit = TimeUnit.DAYS,
            keep: Boolean = true
        ) {
            MyLogger.d(TAG, "scheduleRepeating() called with: interval = [$interval], timeUnit = [$timeUnit]")
            val constraints = Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build()
            val workRequest =
                PeriodicWorkRequest.Builder(
                    GetSubscriptionStateWorker::class.java,
                    interval,
                    timeUnit
                )
                    .setConstraints(constraints)
                    .setInitialDelay(interval, TimeUnit.HOURS)
                    .build()
            WorkManager.getInstance(context)
                .enqueueUniquePeriodicWork(
                    GET_SUBSCRIPTION_INFO_PERIODIC_WORK,
                    if (keep) ExistingPeriodicWorkPolicy.KEEP else ExistingPeriodicWorkPolicy.REPLACE,
                    workRequest
                )
        }
    }

    /**
     * Runs on WorkManager's background thread and blocks it while the billing callbacks run
     * elsewhere.
     */
    override fun doWork(): Result {
        MyLogger.i(TAG, "doWork() called")

        // Only onQueryPurchasesResponse counts this down, so it marks that a purchase answer has
        // arrived.
        val latch = CountDownLatch(1)

        val clientBuilder = BillingClient.newBuilder(applicationContext)
            .setListener(this)
            .enablePendingPurchases()
        val client = clientBuilder.build()
        // One object serves as both the connection listener and the purchases listener, so the
        // this passed on the query refers to it.
        client.startConnection(object : BillingClientStateListener, PurchasesResponseListener {
            override fun onBillingSetupFinished(billingResult: BillingResult) {
                MyLogger.i(TAG, "onBillingSetupFinished()")

                // The query is sent whatever response code the setup reported.
                client.queryPurchasesAsync(BillingClient.SkuType.SUBS, this)
            }

            // A disconnect does not release the latch, so doWork then waits the full minute.
            override fun onBillingServiceDisconnected() {
                MyLogger.i(TAG, "onBillingServiceDisconnected()")
            }

            override fun onQueryPurchasesResponse(billingResult: BillingResult, purchases: MutableList<Purchase>) {
                MyLogger.d(TAG, "onQueryPurchasesResponse()")
                val pref = PreferenceManager.getDefaultSharedPreferences(applicationContext)
                when(billingResult.responseCode) {
                    BillingClient.BillingResponseCode.OK -> {
                        // An OK result with no purchases means there is no subscription. It is
                        // reported as inactive unless the whitelist check and the preference flag
                        // are both true.
                        if (purchases.isEmpty()) {
                            MyLogger.i(TAG, "No purchases found. No subscription found.")
                            if (ExtensionsPurchaseActivity.checkWhitelistedRegistration(applicationContext) && pref.getBoolean("pref_key_vFkowERKmSnRVhJvxHzCzE", false)) {
                                MyLogger.i(TAG, "Whitelisted registration. Will not invalidate free webhook subscription.")
                            }
                            else {
                                SubscriptionStateSender.updateLocallyAndOnBackend(applicationContext, false, false)
                            }
                        }
                        else {
                            // A non-empty list in which no purchase is PURCHASED with that SKU
                            // sends nothing and leaves the stored state as it was. Each matching
                            // purchase sends one update.
                            purchases.forEach {
                                if (it.purchaseState == Purchase.PurchaseState.PURCHASED &&
                                        it.skus.contains("com.jalrenia.webhooks_ext")
                                    ) {
                                    MyLogger.i(TAG, "Valid purchase found: $it")
                                    SubscriptionStateSender.updateLocallyAndOnBackend(applicationContext, true, false)
                                }
                            }
                        }
                    }
                    else -> {
                        MyLogger.e(TAG, "onQueryPurchasesResponse(). Error: ${billingResult.debugMessage}. Code: ${billingResult.responseCode}")
                    }
                }
                // Released after every response code, including errors, so the worker never waits
                // longer than the answer takes.
                latch.countDown()
            }
        })

        val beforeMs = System.currentTimeMillis()
        MyLogger.d(TAG, "Before waiting on countdown latch...")
        // The boolean returned by await is ignored, so a timeout and an answer are handled the
        // same way.
        latch.await(1, TimeUnit.MINUTES)
        MyLogger.d(TAG, "After waiting on countdown latch for ${System.currentTimeMillis() - beforeMs}ms")

        // Closed only after the wait, so the response callback can still use the client.
        client.endConnection()

        // Always reports success, so a failed or timed-out check is not retried; it waits for the
        // next period.
        return Result.success()
    }

    /**
     * Needed because the builder registers this worker as the purchases listener; it only logs.
     */
    override fun onPurchasesUpdated(billingResult: BillingResult, purchases: MutableList<Purchase>?) {
        MyLogger.i(TAG, "onPurchaseUpdated()")
    }


}
