/*
 * Builds a URL for the availability web frontend from stored preferences and intent extras, then
 * shows it in a WebView with JavaScript and DOM storage on. onCreate reads the opening mode extra
 * and calls loadPrefs to build availabilityURL before the layout and WebView exist. It then sets
 * the action bar title, and initializeWebView loads that URL, so loadPrefs must run first or the
 * !! load throws. Every link goes through shouldOverrideUrlLoading, which hands http(s) links on
 * other hosts to an external app and keeps frontend links in the WebView. Back presses and the Up
 * button walk the WebView history before the activity closes.
 */
package org.lorrefen.apager.android2.ui

import android.annotation.SuppressLint
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.webkit.ConsoleMessage
import android.webkit.GeolocationPermissions
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ProgressBar

import androidx.core.content.ContextCompat
import androidx.preference.PreferenceManager

import org.apache.commons.lang3.StringUtils
import org.lorrefen.apager.android2.ApagerActivity
import org.lorrefen.apager.android2.R
import org.lorrefen.apager.android2.logging.MyLogger
import org.lorrefen.apager.android2.services.helper.FrontendUrlProvider

/**
 * Shows the aPager Availabilities website / webapp (Manage, Overview, Calendar) in a WebView activity.
 *
 */
class AvailabilityManageviewActivity : ApagerActivity() {
    /**
     * Set in loadPrefs; every getter below reads it, so none of them may run before loadPrefs.
     */
    private lateinit var prefs: SharedPreferences
    /**
     * Stays null until loadPrefs builds it; initializeWebView dereferences it with !!.
     */
    private var availabilityURL: String? = null
    private lateinit var webview: WebView
    private lateinit var progressBar: ProgressBar

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        MyLogger.d(TAG, "onCreate()")
        val extras = intent.getStringExtra(INTENT_STR_EXTRA_OPENING_MODE)
        MyLogger.d(TAG, "Extras: ${extras ?: "none provided"}")
        // Must come before initializeWebView, which loads the URL built here.
        this.loadPrefs(extras)
        this.setContentView(R.layout.availability_manageview)
        this.setupActionBar(extras)
        webview = findViewById(R.id.WebView_fb_manageview)
        progressBar = findViewById(R.id.progressBar_av_manageview)
        initializeWebView()
    }

    private fun setupActionBar(mode: String?) {
        val actionBar = supportActionBar
        if (actionBar != null) {
            // A null or unrecognized mode gets the manage title.
            val resource: String = when (mode) {
                OPENING_MODE_OVERVIEW -> getString(R.string.availability_overview)
                OPENING_MODE_CALENDAR -> getString(R.string.calendar_overview)
                else -> getString(R.string.availability_manageview)
            }
            actionBar.title = resource
        }
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
    }

    /**
     * Calculate the availability Url based on user preferences and opening mode
     * @param mode provide the opening mode. null or empty means manage mode, otherwise use const OPENING_MODE_CALENDAR or OPENING_MODE_OVERVIEW
     */
    private fun loadPrefs(mode: String?) {
        prefs = PreferenceManager.getDefaultSharedPreferences(this)
        MyLogger.i(TAG, "Production Settings: ${isProduction}")
        // A second, private preferences file that holds the person id and its shared secret.
        val internalPrefs = getSharedPreferences("additional", MODE_PRIVATE)
        //build string URL
        val builder = Uri.Builder()
        if (StringUtils.isBlank(mode)) {
            MyLogger.i(TAG, "Mode Management")
            builder.scheme("https").authority(FrontendUrlProvider.getFrontendUrlHostOnly(isProduction))
            addQueryParams(internalPrefs, builder)
        } else if (mode == OPENING_MODE_OVERVIEW) {
            MyLogger.i(TAG, "Mode Overview")
            builder.scheme("https").authority(FrontendUrlProvider.getFrontendUrlHostOnly(isProduction))
                    .appendPath("availability")
            addQueryParams(internalPrefs, builder)
        } else if (mode == OPENING_MODE_CALENDAR) {
            MyLogger.i(TAG, "Mode Calendar")
            builder.scheme("https").authority(FrontendUrlProvider.getFrontendUrlHostOnly(isProduction))
                    .appendPath("calendar")
            addQueryParams(internalPrefs, builder)
            // Only calendar mode gets the event parameters, appended after the common ones.
            addEventQueryParams(builder)
        }
        availabilityURL = builder.build().toString()
        // the query holds credentials, so it is left out of the log
        MyLogger.i(TAG, "Final URL for availability view: ${builder.build().buildUpon().clearQuery().build()}")
    }

    /**
     * Appends the same ten query parameters in a fixed order for every mode. A missing preference
     * becomes an empty value, and the version overrides are empty unless dev settings are on.
     * Flags are sent as "1" or "0".
     */
    private fun addQueryParams(internalPrefs: SharedPreferences, builder: Uri.Builder) {
        builder.appendQueryParameter("aPagerPro", prefs.getString("user_email", ""))
                .appendQueryParameter("aPagerProAuthenticationId", prefs.getString("sensitive_pref_key_user_provided_authID", ""))
                .appendQueryParameter("personId", internalPrefs.getString("PREF_PERSON_ID", ""))
                .appendQueryParameter("sharedSecret", internalPrefs.getString("PREF_PERSON_ID_SHAREDSEC", ""))
                .appendQueryParameter("deviceType", "ANDROID")
                .appendQueryParameter("osApiKey", prefs.getString("pref_key_os_api_key", ""))
                .appendQueryParameter("avGaeVersion", availabilityAppEngineVersion)
                .appendQueryParameter("oldGaeVersion", appEngineVersion)
                .appendQueryParameter("devCalBackend", devCalBackend)
                .appendQueryParameter("smartHomeLicense", smartHomePurchased)
    }

    /**
     * Adds the optional query parameters as passed via intents extras. Currently calendarId and eventId are parsed.
     * Only apply these parameters when both are available
     * @param builder where to append the query params
     */
    private fun addEventQueryParams(builder: Uri.Builder) {
        val eventId = intent.getStringExtra(INTENT_STR_EXTRA_EVENT_ID)
        val calendarId = intent.getStringExtra(INTENT_STR_EXTRA_CALENDAR_ID)
        // isNoneBlank is false if either extra is null, empty or whitespace, so a calendarId or
        // eventId that comes alone is dropped.
        if (StringUtils.isNoneBlank(eventId, calendarId)) {
            MyLogger.d(TAG, "Adding calendarId $calendarId and eventId $eventId to query params")
            builder.appendQueryParameter("calendarId", calendarId).appendQueryParameter("eventId", eventId)
        } else MyLogger.d(TAG, "No event id and calendar id found. Nothing to add")
    }

    private val appEngineVersion: String?
        get() {
            // The stored version code is sent only with dev settings on; otherwise an empty string
            // still adds oldGaeVersion with no value.
            return if (prefs.getBoolean("key_dev_settings_on", false)) {
                val overrideVersion = prefs.getString("key_appengine_version_code", "")
                MyLogger.i(TAG, "Overriding Old GAE Version with value: $overrideVersion")
                overrideVersion
            } else {
                MyLogger.d(TAG, "NOT Overriding Old GAE Version")
                ""
            }
        }

    /**
     * Encoded as "1" or "0" for the query string; the same goes for devCalBackend below.
     */
    private val smartHomePurchased: String
        get() = if (prefs.getBoolean("pref_key_extension_smarthome_purchased", false)) "1" else "0"

    private val devCalBackend: String
        get() = if (prefs.getBoolean("key_dev_calendar_staging_environment", false)) "1" else "0"

    private val availabilityAppEngineVersion: String?
        get() {
            return if (prefs.getBoolean("key_dev_settings_on", false)) {
                val availabilityVersion = prefs.getString("pref_key_dev_availability_gae_version", "")
                MyLogger.i(TAG, "Overriding Availability GAE Version with value: $availabilityVersion")
                availabilityVersion
            } else {
                MyLogger.d(TAG, "NOT Overriding Availability GAE Version")
                ""
            }
        }

    /**
     * Defaults to production. Only with dev settings on can key_dev_availability_prod_frontend
     * pick the other host, and that key also defaults to true.
     */
    private val isProduction: Boolean
        get() {
            var prodSettings = true
            if (prefs.getBoolean("key_dev_settings_on", false)) {
                prodSettings = prefs.getBoolean("key_dev_availability_prod_frontend", true)
            }
            return prodSettings
        }

    override fun onResume() {
        super.onResume()
        // resumeTimers undoes pauseTimers from onPause; these timers are shared by all WebViews in
        // the process, not just this one.
        webview.onResume()
        webview.resumeTimers()
    }

    override fun onPause() {
        super.onPause()
        webview.onPause()
        webview.pauseTimers()
    }

    @SuppressLint("SetJavaScriptEnabled")
    private fun initializeWebView() {
        val webViewSettings = webview.settings
        //enable javascript and make it work
        webViewSettings.javaScriptEnabled = true
        webViewSettings.domStorageEnabled = true
        webViewSettings.cacheMode = WebSettings.LOAD_DEFAULT
        // Both overloads feed the shared handler: the request variant is used on newer API levels
        // and the string variant on older ones. The source label only marks in the log which one
        // fired.
        webview.setWebViewClient(object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest): Boolean {
                return this@AvailabilityManageviewActivity.shouldOverrideUrlLoading(request.url, "android N method")
            }
            override fun shouldOverrideUrlLoading(view: WebView?, url: String): Boolean {
                return this@AvailabilityManageviewActivity.shouldOverrideUrlLoading(Uri.parse(url), "deprecated method")
            }

            /**
             * Handle any given error code
             * @param view the WebView that failed to load
             * @param errorCode the error code
             * @param description the error message
             * @param failingUrl the url for which the error was returned
             */
            override fun onReceivedError(view: WebView, errorCode: Int, description: String, failingUrl: String) {
                // the query holds credentials, so it is left out of the log
                MyLogger.w(TAG, "ErrorCode: $errorCode Description: $description FailingUrl: ${Uri.parse(failingUrl).buildUpon().clearQuery().build()}")
                // Only a lost connection gets special handling, by replacing the page with inline
                // error HTML; any other error is only logged.
                if (StringUtils.containsIgnoreCase(description, "ERR_INTERNET_DISCONNECTED")) {
                    // Navigates away from the failed page before the inline HTML is loaded with no
                    // base URL.
                    this@AvailabilityManageviewActivity.webview.loadUrl("about:blank")
                    this@AvailabilityManageviewActivity.webview.loadDataWithBaseURL(null, "<html><body><div align=\"center\"><h2 style=\"color:red;\">NO INTERNET CONNECTION</h2></div></body></html>", "text/html", "UTF-8", null)
                    this@AvailabilityManageviewActivity.webview.invalidate()
                }
            }
        })
        webview.setWebChromeClient(object : WebChromeClient() {
            override fun onProgressChanged(view: WebView, progress: Int) {
                // The bar is shown on every update and hidden only at 100, so each new page load
                // shows it again.
                progressBar.visibility = View.VISIBLE
                progressBar.progress = progress
                if (progress == 100) {
                    progressBar.visibility = View.GONE
                }
                MyLogger.v(TAG, "progress: $progress")
            }

            //enable console warnings
            override fun onConsoleMessage(consoleMessage: ConsoleMessage): Boolean {
                MyLogger.d(TAG_CHROME, consoleMessage.message())
                // Returning true marks the message as handled, so the WebView does not log it a
                // second time.
                return true
            }

            override fun onGeolocationPermissionsShowPrompt(origin: String, callback: GeolocationPermissions.Callback) {
                // Grants geolocation to frontend hosts only and denies all others; the third
                // argument asks the WebView to remember the decision.
                callback.invoke(origin, isFrontendHost(Uri.parse(origin).host), true)
            }
        })
        //set the background color
        webview.setBackgroundColor(ContextCompat.getColor(this, R.color.availability_background_color))
        //load the url
        webview.loadUrl(availabilityURL!!)
    }

    /**
     * This handler is executed as soon as the WebView has decided to process the URL auto-redirection or as soon as the user clicked a link
     */
    private fun shouldOverrideUrlLoading(uri: Uri?, source: String): Boolean {
        MyLogger.v(TAG, "Uri: '${uri ?: "EMPTY"}' from source '$source'")
        if (uri != null) {
            MyLogger.v(TAG, "Scheme: ${uri.scheme} Host: ${uri.host}")
            if (uri.scheme != null && uri.host != null && uri.scheme!!.startsWith("http") && !isFrontendHost(uri.host)) {
                //http(s) link to a host outside the availability frontend
                MyLogger.d(TAG, "External Uri. Opening it in external browser.")
                startActivity(Intent(Intent.ACTION_VIEW, uri))
                return true
            }
        }
        // Returning false lets the WebView go on loading the URI itself, a null one included.
        return false
    }

    /**
     * Matches the host itself or any subdomain, ignoring case; a host that ends in the same
     * letters without the dot separator does not match.
     */
    private fun isFrontendHost(host: String?): Boolean {
        return host != null &&
                (host.equals("frontend.example", ignoreCase = true) || host.endsWith(".frontend.example", ignoreCase = true))
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        handleBackPressed()
    }

    /**
     * Handle the backpress event (click or button)
     */
    private fun handleBackPressed() {
        // History comes first, so back undoes in-page navigation; the activity closes only when
        // the WebView has nowhere to go back to.
        if (webview.canGoBack()) {
            webview.goBack()
        } else {
            super.onBackPressed()
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The Up arrow behaves like back instead of opening a parent activity.
        val result = if (item.itemId == android.R.id.home) {
            handleBackPressed()
            true
        } else {
            super.onOptionsItemSelected(item)
        }
        return result

    }

    /**
     * Keys for the extras and the mode values that callers put into the intent that starts this
     * activity.
     */
    companion object {
        const val INTENT_STR_EXTRA_CALENDAR_ID = "intent_str_extra_calendar_id"
        const val INTENT_STR_EXTRA_EVENT_ID = "intent_str_extra_event_id"
        const val INTENT_STR_EXTRA_OPENING_MODE = "intent_str_extra_opening_mode"
        const val OPENING_MODE_CALENDAR = "opening_mode_calendar"
        const val OPENING_MODE_OVERVIEW = "opening_mode_overview"
        private val TAG = AvailabilityManageviewActivity::class.java.name
        private val TAG_CHROME = "${AvailabilityManageviewActivity::class.java.name}_WEBVIEW"
    }
}
