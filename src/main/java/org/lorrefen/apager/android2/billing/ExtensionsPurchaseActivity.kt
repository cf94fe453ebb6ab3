/*
 * Screen for buying and checking the smart-home extension subscription through Google Play
 * Billing. onCreate binds the views and creates a BillingExtensionImpl, but the purchase and check
 * buttons only get listeners once billingInitialized() is called; results come back through the
 * public callbacks handlePurchase, purchaseCancelled, noSubscriptionsFound, purchaseError and
 * showSubDetails. The license label is drawn from a stored boolean on each resume and after a
 * purchase outcome. Whitelisted registrations may instead take a free license, which sets a
 * preference flag that makes checkSubscriptionState skip the Play check.
 */
package org.lorrefen.apager.android2.billing

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.view.MenuItem
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import androidx.preference.PreferenceManager
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import java.time.Instant
import java.time.ZoneId
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.launch
import org.lorrefen.apager.android2.ApagerActivity
import org.lorrefen.apager.android2.R
import org.lorrefen.apager.android2.logging.MyLogger
import org.lorrefen.apager.android2.services.helper.SubscriptionStateSender
import org.lorrefen.apager.android2.services.workmanager.worker.GetSubscriptionStateWorker
import org.lorrefen.apager.android2.ui.helper.MultiActionDialogHelper

class ExtensionsPurchaseActivity : ApagerActivity() {
    private val WEBHOOK_DOC_URL = "https://acme-support.example/wiki/x/FoBhjw"

    private val TAG = "ExtensionsPurchaseActivity"

    private lateinit var prefs: SharedPreferences
    private lateinit var buttonPurchaseExtension: Button
    private lateinit var buttonCheckSubState : Button
    private lateinit var buttonOpenWebhookDocumentation : Button
    private lateinit var buttonOpenSubManagement : Button
    private lateinit var textViewLicenseState : TextView

    /**
     * Created in onCreate and used until onDestroy, where its connection is ended.
     */
    private lateinit var billingImpl : BillingExtensionImpl


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_extensions_purchase)

        prefs = PreferenceManager.getDefaultSharedPreferences(this)

        supportActionBar?.title = getString(R.string.pref_key_manage_extension_purchase_title)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        setupView()

        // setupView runs first so the lateinit buttons and label exist before billingImpl can call
        // back into billingInitialized or the purchase callbacks.
        initBilling()
    }

    private fun initBilling() {
        billingImpl = BillingExtensionImpl(this)
    }

    private fun setupView() {
        buttonPurchaseExtension = findViewById(R.id.buttonPurchaseExtension)
        buttonCheckSubState = findViewById(R.id.buttonCheckSubscriptionState)
        textViewLicenseState = findViewById(R.id.textViewSubscriptionPurchaseState)

        buttonOpenWebhookDocumentation = findViewById(R.id.buttonOpenWebhookDocumentation)
        buttonOpenWebhookDocumentation.setOnClickListener { openDocumentation() }

        buttonOpenSubManagement = findViewById(R.id.buttonOpenSubManagement)
        buttonOpenSubManagement.setOnClickListener {
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse("https://myaccount.google.com/payments-and-subscriptions"))
            // The launched page is not kept in the history stack, so leaving it does not return to
            // it.
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY)
            startActivity(intent)
        }
    }

    private fun openDocumentation() {
        val intent =  Intent(Intent.ACTION_VIEW, Uri.parse(WEBHOOK_DOC_URL))
        startActivity(intent)
    }

    override fun onResume() {
        super.onResume()

        // A missing preference reads as false, so a fresh install shows the invalid state.
        val extensionActive = prefs.getBoolean("pref_key_extension_smarthome_purchased", false)
        updateLicenseStatusTextview(extensionActive)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when(item.itemId) {
            android.R.id.home -> {
                super.onBackPressed()
                return true
            }
        }

        return super.onOptionsItemSelected(item)
    }

    /**
     * true shows the valid text in Color.GREEN; false shows the invalid text in the app's red
     * color resource.
     */
    private fun updateLicenseStatusTextview(valid: Boolean) {
        val text = when(valid) {
            true -> R.string.subscription_smarthome_license_state_valid
            false -> R.string.subscription_smarthome_license_state_invalid
        }

        textViewLicenseState.text = getString(text)

        val color = when(valid) {
            false -> ContextCompat.getColor(this, R.color.text_red)
            true -> Color.GREEN
        }

        textViewLicenseState.setTextColor(color)
    }

    private fun startPurchase() {
        // Whitelisted registrations choose between the free license and a normal Play purchase;
        // all others go straight to the Play flow.
        if (checkWhitelistedRegistration(this)) {
            // Ask user what kind of purchase they want
            MyLogger.i(TAG, "Whitelisted reg. address. Asking user what to do with license")
            MultiActionDialogHelper.showTwoChoicesDialog(
                    this,
                    "Please decide",
                    "Free purchase for Acme account or regular purchase? Choosing 'free' disables invalidation, so subscription remains free forever. To test normal behavior, select 'regular' purchase",
                    "Free", { setFreeLicense() },
                    "Regular", { startPurchaseInternal() }
            )
        } else {
            // Always use regular subscription without invalidation and checks enabled
            prefs.edit().putBoolean("pref_key_vFkowERKmSnRVhJvxHzCzE", false).apply()
            // For non-whitelisted registrations the free-license flag is set to false before every
            // regular purchase.
            startPurchaseInternal()
        }
    }

    /**
     * Grants the license without Play Billing: sets the flag that checkSubscriptionState tests,
     * marks the label valid and reports the state like a real purchase does.
     */
    private fun setFreeLicense() {
        MyLogger.d(TAG, "setFreeLicense() for Acme Account")

        // Disable subscription validation and free registration
        prefs.edit().putBoolean("pref_key_vFkowERKmSnRVhJvxHzCzE", true).apply()

        updateLicenseStatusTextview(true)

        SubscriptionStateSender.updateLocallyAndOnBackend(this, true, true)
    }

    private fun startPurchaseInternal() {
        // Runs in lifecycleScope, so the query and launch are cancelled if the activity is
        // destroyed first.
        lifecycleScope.launch {
            try {
                val skuDetailsResult = billingImpl.querySkuDetails()
                val skuDetailsList = skuDetailsResult.skuDetailsList

                // A null list means there is nothing to offer, so the flow is not launched and the
                // generic start error is shown.
                if (skuDetailsList == null) {
                    alert(getString(R.string.billing_activity_error_starting_purchase_flow))
                    return@launch
                }

                val purchaseResult = billingImpl.startPurchase(skuDetailsResult)

                // OK only means the purchase flow was started; the purchase itself is not handled
                // here. Any other code is appended to the message, e.g. code 7 gives the
                // paying-issue text followed by 7.
                if (purchaseResult != BillingClient.BillingResponseCode.OK) {
                    alert(getString(R.string.in_app_paying_issue) + purchaseResult)
                    return@launch
                }

                MyLogger.i(TAG, "LaunchFlow successfully started")
            } catch (e: Exception) {
                MyLogger.e(TAG, "Error while launching purchase flow", e)
                alert(getString(R.string.billing_activity_error_starting_purchase_flow))
            }
        }
    }

    private fun alert(message: String) {
        val builder = AlertDialog.Builder(this)
        builder.setMessage(message)
        builder.setNeutralButton("OK", null)
        val dialog = builder.create()
        dialog.show()
    }

    /**
     * Until this runs, taps on the purchase and check buttons do nothing.
     */
    fun billingInitialized() {
        buttonPurchaseExtension.setOnClickListener {
            startPurchase()
        }

        buttonCheckSubState.setOnClickListener {
            checkSubscriptionState()
        }
    }

    /**
     * The Play check is skipped only when the registration is whitelisted and the free flag is
     * true; a stored true flag alone does not skip it.
     */
    private fun checkSubscriptionState() {
        val isWhitelisted = checkWhitelistedRegistration(applicationContext)

        if (isWhitelisted && prefs.getBoolean("pref_key_vFkowERKmSnRVhJvxHzCzE", false)) {
            Toast.makeText(this, "Never expiring whitelisted subscription", Toast.LENGTH_SHORT).show()
            return
        }
        
        billingImpl.checkSubState()
    }

    /**
     * Only a purchase in the PURCHASED state whose SKUs include the webhooks extension counts; a
     * pending purchase or another SKU takes the else branch and marks the label invalid.
     */
    fun handlePurchase(purchase: Purchase) {
        MyLogger.i(TAG, "Purchase success")

        if (purchase.purchaseState == Purchase.PurchaseState.PURCHASED && purchase.skus.contains("com.jalrenia.webhooks_ext")) {
            lifecycleScope.launch {
                // Acknowledgement comes first in the coroutine, then the state report, the 24-hour
                // repeating check worker and the label update, each after the previous step
                // returns.
                this@ExtensionsPurchaseActivity.billingImpl.acknowledgePurchase(purchase)
                MyLogger.d(TAG, "Purchase acknowledged")

                SubscriptionStateSender.updateLocallyAndOnBackend(this@ExtensionsPurchaseActivity, true, true)

                // Start subscription state validation worker
                GetSubscriptionStateWorker.scheduleRepeating(applicationContext, 24, TimeUnit.HOURS, true)

                updateLicenseStatusTextview(true)
            }
        } else {
            alert(getString(R.string.smart_home_sub_not_marked_as_purchased))
            updateLicenseStatusTextview(false)
        }
    }

    fun purchaseCancelled() {
        // Not wrapped in runOnUiThread, so it must be called on the main thread.
        Toast.makeText(this, R.string.purchase_cancelled, Toast.LENGTH_SHORT).show()
    }

    fun noSubscriptionsFound() {
        // Wrapped in runOnUiThread so the Toast is shown on the main thread even when this is
        // called from another thread.
        runOnUiThread {
            Toast.makeText(this, R.string.extensions_purchase_activity_no_subscriptions_found, Toast.LENGTH_LONG).show()
        }
    }

    fun purchaseError(billingResult: BillingResult) {
        // Maps the known Play response codes to English text; any other code gives "Unknown". The
        // raw code is also passed to the format string, so both appear in the dialog.
        val error = when(billingResult.responseCode) {
            BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED -> "Requested feature is not supported by Play Store on the current device."
            BillingClient.BillingResponseCode.DEVELOPER_ERROR -> "Invalid arguments provided to the API. This error can also indicate that the application was not correctly signed or properly set up for In-app Billing in Google Play, or does not have the necessary permissions in its manifest."
            BillingClient.BillingResponseCode.ERROR -> "Fatal error during the API action."
            BillingClient.BillingResponseCode.BILLING_UNAVAILABLE -> "Billing API version is not supported for the type requested."
            BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED -> "Failure to purchase since item is already owned."
            BillingClient.BillingResponseCode.ITEM_NOT_OWNED -> "Failure to consume since item is not owned."
            BillingClient.BillingResponseCode.ITEM_UNAVAILABLE -> "Requested product is not available for purchase."
            BillingClient.BillingResponseCode.SERVICE_DISCONNECTED -> "Play Store service is not connected now."
            BillingClient.BillingResponseCode.SERVICE_TIMEOUT -> "The request has reached the maximum timeout before Google Play responds."
            BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE -> "Network connection is down."
            else -> "Unknown"
        }

        alert(getString(R.string.billingActivity_toast_purchaseFailedDetailedError, error, billingResult.responseCode))
    }


    override fun onDestroy() {
        super.onDestroy()
        MyLogger.d(TAG, "onDestroy()")
        // billingImpl is always set by onCreate, so the lateinit field is initialized here.
        billingImpl.endConnection()
    }

    /**
     * Builds a one-line summary of renewal, acknowledgement and purchase time, converting the
     * epoch-millisecond time to the device's default time zone.
     */
    fun showSubDetails(purchase: Purchase) {
        val text = buildString {
            append("Auto renewing: ")
            append(purchase.isAutoRenewing)

            append(" Acknowledged: ")
            append(purchase.isAcknowledged)

            append(" Purchase Time: ")
            append(
                Instant.ofEpochMilli(purchase.purchaseTime)
                    .atZone(ZoneId.systemDefault())
            )
        }

        // runOnUiThread lets this be called from a non-main thread.
        runOnUiThread {
            Toast.makeText(this, text, Toast.LENGTH_LONG).show()
        }
    }

    companion object {
        /**
         * Compared against the lowercased registration, so an entry only matches if it is written
         * in lower case.
         */
        private val whitelistedRegistrations = listOf<String>(
            "tester1@mail.example",
            "tester2@mail.example",
            "tester3@mail.example",
            "tester4@mail.example",
            "demo@mail.example",
            "tester5@mail.example",
            "tester6@mail.example",
            "015100000000",
        )

        /**
         * A blank or missing user_email gives false. An address containing the company domain
         * checked here gives true; that substring test is case-sensitive, so an upper-case domain
         * fails it. Otherwise the lowercased address must equal a list entry, so an entry in mixed
         * case still matches.
         */
        fun checkWhitelistedRegistration(context: Context) : Boolean {
            val registrationMail = PreferenceManager.getDefaultSharedPreferences(context).getString("user_email", "") ?: ""

            if (registrationMail.isBlank())
                return false

            if (registrationMail.contains("@acme.example"))
                return true

            return registrationMail.lowercase() in whitelistedRegistrations
        }
    }
}
