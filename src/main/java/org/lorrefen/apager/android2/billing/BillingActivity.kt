/*
 * Shows the device's license status and lets the user buy a one-year license through the billing
 * library, then reports the purchase to a subscription backend. On start it checks for a stored
 * auth id, asks GetDeviceInformationAsyncTask for device data, and stores the license end date in
 * shared preferences, which the status view is drawn from. Tapping buy queries product details and
 * starts the purchase flow through BillingImpl. A completed purchase is posted as a JSON receipt
 * with retries, and only an accepted receipt leads to consuming the purchase. Network calls run on
 * the IO dispatcher inside lifecycleScope, while view updates stay on the main thread.
 */
package org.lorrefen.apager.android2.billing

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.SharedPreferences
import android.os.Bundle
import android.provider.Settings
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import androidx.preference.PreferenceManager

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.google.gson.GsonBuilder

import de.jaldavo.cloud.services.subscription.android.requests.InAppPurchaseReceiptRequest
import de.jaldavo.cloud.services.subscription.android.requests.InAppPurchaseReceiptRequestBuilder
import de.jaldavo.cloud.services.subscription.android.responses.InAppPurchaseResponse

import java.io.BufferedReader
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.text.DateFormat
import java.time.Instant
import java.time.OffsetDateTime
import java.time.ZoneId
import java.util.Date
import java.util.Locale

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.apache.commons.lang3.StringUtils
import org.lorrefen.apager.android2.ApagerActivity
import org.lorrefen.apager.android2.ApagerApp
import org.lorrefen.apager.android2.R
import org.lorrefen.apager.android2.helper.OffsetDateTimeDeserializer
import org.lorrefen.apager.android2.helper.OffsetDateTimeSerializer
import org.lorrefen.apager.android2.logging.MyLogger
import org.lorrefen.apager.android2.model.ELicenseType
import org.lorrefen.apager.android2.model.PushDeviceData
import org.lorrefen.apager.android2.services.helper.GetDeviceInformationAsyncTask

class BillingActivity : ApagerActivity(), GetDeviceInformationAsyncTask.IDeviceInformationProcessor {
    val TAG: String = BillingActivity::class.java.name
    private lateinit var prefs: SharedPreferences
    private lateinit var textViewLicenseStatus: TextView
    private lateinit var textViewFE2ModeLicenseNotNeededWarning: TextView
    private lateinit var buttonRefresh: Button
    private lateinit var layoutLicence: View
    private lateinit var imageViewLicence: ImageView
    private var uniqueDeviceId: String? = null
    private lateinit var buttonBuy: Button
    private lateinit var progressBar: ProgressBar
    private lateinit var billingImpl: BillingImpl
    /**
     * Runs in lifecycleScope, so it is cancelled with the activity. A null result or a null
     * product list shows a generic error. A non-OK code from startPurchase is appended to the
     * message, so OK means only that the flow was launched; this listener never sees the purchase
     * outcome. Any exception from either call is logged and shown as the same generic error.
     */
    private val onButtonBuyClick = View.OnClickListener {
        lifecycleScope.launch {
            try {
                val skuDetailsResult = billingImpl.querySkuDetails()
                if (skuDetailsResult?.skuDetailsList == null) {
                    alert(getString(R.string.billing_activity_error_starting_purchase_flow))
                } else {
                    val responseCode = billingImpl.startPurchase(skuDetailsResult)
                    if (responseCode != BillingClient.BillingResponseCode.OK) {
                        alert(getString(R.string.in_app_paying_issue) + responseCode)
                    } else {
                        MyLogger.i(TAG, "LaunchFlow successfully started")
                    }
                }
            } catch (e: Exception) {
                MyLogger.e(TAG, "Error while launching purchase flow", e)
                alert(getString(R.string.billing_activity_error_starting_purchase_flow))
            }
        }
    }

    /**
     * Order matters. setupView must assign progressBar and buttonBuy before checkDeviceState,
     * because the device-information request and its callback use both.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_billing)
        prefs = PreferenceManager.getDefaultSharedPreferences(this)
        setupView()
        this.uniqueDeviceId = Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID)
        checkDeviceState()
        initBilling()
    }

    /**
     * The neutral button has no listener, so pressing OK only dismisses the dialog.
     */
    fun alert(message: String) {
        val builder = AlertDialog.Builder(this)
        builder.setMessage(message)
        builder.setNeutralButton("OK", null)
        builder.create().show()
    }

    private fun checkDeviceState() {
        //if device has no registered authId -> no registration
        if (prefs.getString("sensitive_pref_key_user_provided_authID", "") == "") {
            // A missing key reads as the empty default, so an absent auth id and a blank one both
            // end here. The error dialog then finishes the activity.
            MyLogger.e(TAG, "device not registered, no authId set")
            showDeviceRegistrationError()
        } else {
            refreshDeviceInformation()
        }
    }

    private fun refreshDeviceInformation() {
        // The activity is passed both as context and as the processor, so the result comes back
        // through onNewDeviceInformation. The refresh button reuses this path.
        GetDeviceInformationAsyncTask(this, this, progressBar).execute()

    }

    /**
     * years is not used to build the receipt; it only travels on to afterSuccessfulPurchase, where
     * it is logged.
     */
    private fun handlePurchaseSuccess(years: Int, purchase: Purchase) {
        MyLogger.i(TAG, String.format("Purchase of %s complete", "de.jaldavo.apager2.oneyear"))
        sendPaymentToBackend(purchase, years)
    }

    private fun initBilling() {
        billingImpl = BillingImpl(this)
    }

    /**
     * Only this call attaches the buy listener, so before it runs, tapping the enabled button does
     * nothing.
     */
    fun billingInitialized() {
        buttonBuy.setOnClickListener(onButtonBuyClick)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_billing, menu)
        return true
    }

    override fun onNewDeviceInformation(pushDeviceData: PushDeviceData?) {
        // A null result and an unauthenticated device are treated the same way. The dialog is
        // skipped while finishing so it is not shown on an activity that is closing.
        if (pushDeviceData == null || !pushDeviceData.isAuthentificated) {
            MyLogger.e(TAG, "device is not authenticated or something went wrong")
            if (!isFinishing) {
                showDeviceRegistrationError()
            }
        } else {
            // A CLIENT license is stored even when its end timestamp has passed. Example: CLIENT
            // with an end time of yesterday stores that time and the check time, but leaves
            // may-proceed unset, and the view then shows it as expired. This method never sets
            // may-proceed to false.
            if (pushDeviceData.licenseType == ELicenseType.CLIENT || pushDeviceData.timestampEndValidLicense > System.currentTimeMillis()) {
                //get data from server and store locally
                prefs.edit().putLong(PREF_LICENSE_END_DATE, pushDeviceData.timestampEndValidLicense).commit()
                // commit writes synchronously, so setLicenseStatusOnTextView below reads the
                // values just stored.
                prefs.edit().putLong(PREF_LICENSE_LAST_CHECK, System.currentTimeMillis()).commit()
                if (pushDeviceData.timestampEndValidLicense > System.currentTimeMillis()) {
                    prefs.edit().putBoolean(PREF_LICENSE_MAY_PROCEED, true).commit()
                }
                MyLogger.i(TAG, "Result of GetDeviceInformation Request: " + "TimestampEndValidLicense=" + pushDeviceData.timestampEndValidLicense)
                setLicenseStatusOnTextView()
                cancelPossibleExpiringNotification()
            }
        }
        // Reached on every callback, including failures, so buy becomes usable once any device
        // response has arrived.
        buttonBuy.isEnabled = true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val result: Boolean
        // The error-fixing action is handed to BillingImpl. A report of no errors comes back
        // through noErrorsDetected.
        result = when (item.itemId) {
            R.id.action_solve_errors -> {
                billingImpl.fixErrors()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
        return result
    }

    /**
     * -1 is the default when no end date has been stored. Both that and a past timestamp take the
     * expired branch. A future date is formatted in the default locale's medium style, and the
     * button text switches to extending the license.
     */
    private fun setLicenseStatusOnTextView() {
        val licenseEndDate = prefs.getLong(PREF_LICENSE_END_DATE, -1)
        if (licenseEndDate != -1L && licenseEndDate > System.currentTimeMillis()) {
            val date = Date(licenseEndDate)
            val df = DateFormat.getDateInstance(DateFormat.DEFAULT, Locale.getDefault())
            textViewLicenseStatus.text = df.format(date)
            layoutLicence.setBackgroundColor(ContextCompat.getColor(this, R.color.feedback_button_green))
            imageViewLicence.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_licence_valid))
            buttonBuy.setText(R.string.expand_one_year_license)
        } else {
            textViewLicenseStatus.setText(R.string.no_license_bought_or_expired)
            layoutLicence.setBackgroundColor(ContextCompat.getColor(this, R.color.feedback_button_red_pressed))
            imageViewLicence.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_licence_error))
            buttonBuy.setText(R.string.purchase_one_year_license)
        }
    }

    private fun setupView() {
        textViewLicenseStatus = findViewById(R.id.textViewValidTill)
        layoutLicence = findViewById(R.id.linearLayoutLicence)
        imageViewLicence = findViewById(R.id.imageViewLicence)
        buttonBuy = findViewById(R.id.buttonBuy)
        // Disabled until onNewDeviceInformation has run, so nothing can be bought before the
        // license state is known.
        buttonBuy.setEnabled(false)
        buttonRefresh = findViewById(R.id.buttonRefreshDeviceData)
        buttonRefresh.setOnClickListener(View.OnClickListener { refreshDeviceInformation() })
        progressBar = findViewById(R.id.progressBarProcessingPurchase)
        progressBar.setVisibility(View.INVISIBLE)
        // Draws the last stored state right away. It must run after buttonBuy is assigned, because
        // it changes that button's text.
        setLicenseStatusOnTextView()
        textViewFE2ModeLicenseNotNeededWarning = findViewById(R.id.textViewServerLicensingWarning)
        // The warning is visible only when ApagerApp reports server licensing for this context.
        textViewFE2ModeLicenseNotNeededWarning.setVisibility(if (ApagerApp.isServerLicensing(this)) View.VISIBLE else View.GONE)
    }

    /**
     * The dialog cannot be cancelled, so the only way out is OK, which finishes the activity.
     */
    private fun showDeviceRegistrationError() {
        val builder = AlertDialog.Builder(this)
        builder.setTitle(R.string.billingActivity_ErrorDeviceReg_DialogTitle)
        builder.setCancelable(false)
        builder.setMessage(R.string.billingActivity_ErrorDeviceReg_DialogMessage)
        builder.setNeutralButton(R.string.ok
        ) { dialog: DialogInterface?, which: Int -> finish() }
        builder.show()
    }

    /**
     * Every purchase reported here counts as one year.
     */
    fun handlePurchase(purchase: Purchase) {
        handlePurchaseSuccess(1, purchase)
    }

    fun purchaseCancelled() {
        Toast.makeText(this, R.string.purchase_cancelled, Toast.LENGTH_SHORT).show()
    }

    fun purchaseError(billingResult: BillingResult) {
        // Maps each billing response code to an English description, with "Unknown" for any other
        // code. The formatted string shows both the description and the raw code.
        val errorDescription = when (billingResult.responseCode) {
            BillingClient.BillingResponseCode.BILLING_UNAVAILABLE -> "Billing API version is not supported for the type requested."
            BillingClient.BillingResponseCode.DEVELOPER_ERROR -> "Invalid arguments provided to the API. This error can also indicate that the application was not correctly signed or properly set up for In-app Billing in Google Play, or does not have the necessary permissions in its manifest."
            BillingClient.BillingResponseCode.ERROR -> "Fatal error during the API action."
            BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED -> "Requested feature is not supported by Play Store on the current device."
            BillingClient.BillingResponseCode.SERVICE_DISCONNECTED -> "Play Store service is not connected now."
            BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE -> "Network connection is down."
            BillingClient.BillingResponseCode.ITEM_UNAVAILABLE -> "Requested product is not available for purchase."
            BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED -> "Failure to purchase since item is already owned."
            BillingClient.BillingResponseCode.ITEM_NOT_OWNED -> "Failure to consume since item is not owned."
            BillingClient.BillingResponseCode.SERVICE_TIMEOUT -> "The request has reached the maximum timeout before Google Play responds."
            else -> "Unknown"
        }
        val debugMessageComplete = getString(R.string.billingActivity_toast_purchaseFailedDetailedError, errorDescription, billingResult.responseCode)
        alert(debugMessageComplete)
    }

    fun noErrorsDetected() {
        // Wrapped in runOnUiThread so the toast is shown on the main thread whatever thread calls
        // this.
        runOnUiThread { Toast.makeText(this, R.string.billingActivity_actionClearErrors_ToastNoErrors, Toast.LENGTH_LONG).show() }
    }

    /**
     * The progress bar hidden here was shown by sendPaymentToBackend.
     */
    private fun afterSuccessfulPurchase(success: Boolean, purchase: Purchase, years: Int) {
        MyLogger.d(TAG, "afterSuccessfulPurchase() called with: success = $success, purchase = $purchase, years = $years")
        progressBar.setVisibility(View.INVISIBLE)
        if (success) {
            // Consumption happens only after the backend accepted the receipt, so a rejected or
            // unsent purchase stays unconsumed. The success alert does not wait for consumption to
            // finish.
            lifecycleScope.launch {
                billingImpl.consumePurchase(purchase)
                MyLogger.d(TAG, "Purchase consumed")
            }
            alert(getString(R.string.purchase_successful))
        } else {
            MyLogger.e(TAG, "sending purchased item info to server failed after 5 attempts")
            prefs.edit().apply()
            alert(getString(R.string.billingActivity_toast_purchaseError))
        }
    }

    private fun cancelPossibleExpiringNotification() {
        val notificationManager = NotificationManagerCompat.from(this)
        notificationManager.cancel(113)
    }

    private fun sendPaymentToBackend(purchase: Purchase, years: Int) {
        MyLogger.d(TAG, "sendPaymentToBackend()")
        progressBar.setVisibility(View.VISIBLE)
        lifecycleScope.launch {
            // The coroutine suspends through all retries, then continues on the main thread to
            // update the view.
            val success = sendPaymentToBackendInner(5, purchase)
            afterSuccessfulPurchase(success, purchase, years)
        }
    }

    private suspend fun sendPaymentToBackendInner(retries: Int, purchase: Purchase): Boolean {
        // Without a stored non-blank email no receipt is built and no request is made, so this
        // counts as a failure straight away.
        val email = prefs.getString("user_email", "")
        if (StringUtils.isBlank(email)) {
            MyLogger.e(TAG, "Cannot continue without registered email address")
            return false
        }
        // The purchase time in epoch milliseconds is turned into an OffsetDateTime in the device's
        // default zone. The product id is fixed, not taken from the purchase.
        val purchaseData = InAppPurchaseReceiptRequestBuilder.anInAppPurchaseReceipt()
                .withPurchaseToken(purchase.purchaseToken)
                .withTimeOfPurchase(Instant.ofEpochMilli(purchase.purchaseTime)
                        .atZone(ZoneId.systemDefault())
                        .toOffsetDateTime())
                .withPackageName(applicationContext.packageName)
                .withProductId("de.jaldavo.apager2.oneyear")
                .withRegisteredUserEmail(email)
                .build()
        // After attempt i+1 fails or returns false, the loop waits (i+1)*2000 ms. With 5 retries
        // that is 2, 4, 6, 8 and 10 seconds, 30 seconds in total if every attempt fails.
        for (i in 0 until retries) {
            try {
                MyLogger.i(TAG, "Trying to send billing information to server, attempt: " + (i + 1) + " / 5")
                // doPostRequestVerify uses blocking HttpURLConnection calls, so it is moved off
                // the main thread here.
                val result = withContext(Dispatchers.IO) {
                    doPostRequestVerify(purchaseData)
                }
                if (result) {
                    return true
                }
            } catch (e1: Exception) {
                // A thrown exception counts as a failed attempt, and the loop goes on to the next
                // try.
                MyLogger.e(TAG, String.format("Setting of purchase information failed on run %s with error %s:", i + 1, e1.localizedMessage), e1)
            }
            // wait longer after each failed attempt
            delay((1 + i) * 2000.toLong())
        }
        // Reached only when no attempt returned true.
        return false
    }

    /**
     * Blocks, and throws on connection or I/O errors, leaving the retrying to its caller. Returns
     * true only for HTTP 200 with a parsed response whose isValid is true. Every other status
     * returns false after logging.
     */
    fun doPostRequestVerify(data: InAppPurchaseReceiptRequest?): Boolean {
        MyLogger.d(TAG, "doPostRequestVerify(), data: $data")
        // OffsetDateTime adapters are registered so the receipt's purchase time is written, and
        // any such field in the response is read, through these helper classes.
        val gson = GsonBuilder()
                .registerTypeAdapter(OffsetDateTime::class.java, OffsetDateTimeSerializer())
                .registerTypeAdapter(OffsetDateTime::class.java, OffsetDateTimeDeserializer())
                .create()
        val url = URL(SUBSCRIPTION_BACKEND_URL)
        MyLogger.d(TAG, "Using URL: $url")
        // Sends a fixed Authorization header and a JSON content type on a POST with a request
        // body.
        val con = url.openConnection() as HttpURLConnection
        con.setRequestProperty("Authorization", "<AUTHORIZATION_TOKEN>")
        con.setRequestProperty("Content-Type", "application/json")
        con.doOutput = true
        con.requestMethod = "POST"
        // use closes the writer, and with it the request output stream, before the response is
        // read.
        OutputStreamWriter(con.outputStream).use { osw ->
            val body = gson.toJson(data)
            MyLogger.d(TAG, "Body data: $body")
            osw.write(body)
            osw.flush()
        }
        // Reading responseCode completes the request and waits for the server's status.
        val responseCode = con.responseCode
        MyLogger.d(TAG, "Response code: $responseCode")
        when (responseCode) {
            HttpURLConnection.HTTP_OK -> {
                // Lines are joined without separators, which is harmless for a JSON body.
                BufferedReader(InputStreamReader(con.inputStream)).use { br ->
                    val response = StringBuilder()
                    var responseLine: String?
                    while (br.readLine().also { responseLine = it } != null) {
                        response.append(responseLine)
                    }
                    MyLogger.d(TAG, "Response message from server: $response")
                    val inAppPurchaseResponse = gson.fromJson(response.toString(), InAppPurchaseResponse::class.java)
                    MyLogger.i(TAG, "Response parsed:\n$inAppPurchaseResponse")
                    // gson.fromJson returns null for an empty body, so an empty 200 response
                    // counts as rejected.
                    return inAppPurchaseResponse != null && inAppPurchaseResponse.isValid
                }
            }
            HttpURLConnection.HTTP_NOT_FOUND -> {
                MyLogger.e(TAG, "result code 404")
            }
            HttpURLConnection.HTTP_FORBIDDEN -> {
                MyLogger.e(TAG, "result code 403")
            }
            else -> {
                MyLogger.wtf(TAG, "unexpected result code: $responseCode")
            }
        }
        // Reached for 404, 403 and every other status except 200.
        return false
    }

    override fun onStop() {
        super.onStop()
        MyLogger.d(TAG, "onStop()")
    }

    override fun onDestroy() {
        super.onDestroy()
        MyLogger.d(TAG, "onDestroy()")
        // billingImpl is assigned in onCreate, so it is always set by the time the activity is
        // destroyed.
        billingImpl.endConnection()
    }

    companion object {
        /**
         * Preference keys for the license state written in onNewDeviceInformation. They are public
         * constants, so other code can read that state under the same names.
         */
        const val PREF_LICENSE_END_DATE = "lic_end_ts"
        const val PREF_LICENSE_LAST_CHECK = "lic_last_chk_long"
        const val PREF_LICENSE_MAY_PROCEED = "sensitive_lic_may_proceed"

        const val SUBSCRIPTION_BACKEND_URL = "https://subscription-service.example/rest/public/androidPurchase/verify"
    }
}
