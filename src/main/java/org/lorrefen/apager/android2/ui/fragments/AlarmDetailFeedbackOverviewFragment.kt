/*
 * Shows an alarm's feedback overview page inside a WebView. Each onResume looks up the alarm by
 * the internal database id from the fragment arguments. It then builds one of two URLs: an https
 * "feedback" URL carrying the id and a shared secret for ids marked "fe2;", or a legacy app-engine
 * SPA URL for all others. It then configures the WebView and loads that URL. onPause blanks and
 * pauses the WebView, and initializeWebView resumes it, so onCreateView must have run before
 * either touches the lateinit views.
 */
package org.lorrefen.apager.android2.ui.fragments

import android.annotation.SuppressLint
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ProgressBar
import android.widget.Toast
import androidx.preference.PreferenceManager
import android.content.SharedPreferences
import org.lorrefen.apager.android2.ApagerApp
import org.lorrefen.apager.android2.R
import org.lorrefen.apager.android2.logging.MyLogger
import org.lorrefen.apager.android2.provider.AlarmProvider
import org.lorrefen.apager.android2.services.helper.FrontendUrlProvider

class AlarmDetailFeedbackOverviewFragment : AlertIdAwareFragment() {

    private lateinit var webView: WebView
    private var fbURI: Uri? = null
    private lateinit var progressBar: ProgressBar
    override fun getTAG(): String = "AlarmDetailFeedbackOverviewFragment"
    /**
     * Assigned in onCreate; isProduction reads it, so it must not be used before onCreate.
     */
    private lateinit var prefs : SharedPreferences

    companion object {
        private const val TAG = "AlarmDetailFeedbackOverviewFragment"
        @JvmStatic
        fun newInstance(dbId: Long): AlarmDetailFeedbackOverviewFragment {
            val fragment = AlarmDetailFeedbackOverviewFragment()
            val args = Bundle().apply {
                putLong("ARGUMENT_DB_ID", dbId)
            }
            fragment.arguments = args
            return fragment
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Missing arguments fall back to 0, which is then used for the alarm lookup.
        alertId = arguments?.getLong("ARGUMENT_DB_ID") ?: 0L
        prefs = PreferenceManager.getDefaultSharedPreferences(requireContext())
    }

    override fun onResume() {
        super.onResume()
        // If no alarm matches, this returns before fbURI or the WebView are touched, so the view
        // keeps whatever it last showed (blank after an earlier onPause).
        val alarm = AlarmProvider.getInstance(activity).getAlarmByInternalDbId(alertId, false) ?: return
        val feedbackIDForOverview: String? = alarm.feedbackIDForOverview
        // A null id or one without the "fe2;" prefix takes the legacy branch.
        val isFE2ModeFeedback = feedbackIDForOverview?.startsWith("fe2;") == true
        if (isFE2ModeFeedback) {
            // replace removes every "fe2;" occurrence, e.g. "fe2;abc" becomes "abc".
            val fe1GUID = feedbackIDForOverview!!.replace("fe2;", "")
            fbURI = Uri.Builder()
                .scheme("https")
                .authority(FrontendUrlProvider.getFrontendUrlHostOnly(isProduction))
                .appendPath("feedback")
                .appendQueryParameter("dbId", fe1GUID)
                .appendQueryParameter("sharedSecret", alarm.feedbackIDSharedSecret.trim())
                .build()
            // the URL carries the shared secret, so only the id is logged
            MyLogger.d(TAG, "FE2 feedbackUrl for dbId: $fe1GUID")
        }
        else {
            // Everything after "#" is the URI fragment, so "?id=..." reaches the single-page app's
            // router rather than the server.
            val feedbackUrlFrontend = String.format(ApagerApp.getAppEngineBaseURI(context) + "/spa/#/feedback?id=%s", feedbackIDForOverview)
            fbURI = Uri.parse(feedbackUrlFrontend)
        }
        MyLogger.d(TAG,"opening feedback overview fragment, mode FE2: $isFE2ModeFeedback")
        initializeWebView()
    }

    override fun onPause() {
        super.onPause()
        // stop threads
        webView.loadUrl("about:blank")
        webView.onPause()
        webView.pauseTimers()
    }

    /**
     * With dev settings off the result is always true. With them on, it follows
     * "key_dev_availability_prod_frontend", which defaults to true.
     */
    private val isProduction: Boolean
        get() {
            if (prefs.getBoolean("key_dev_settings_on", false)) {
                if (prefs.getBoolean("key_dev_settings_on", false)) {
                    return prefs.getBoolean("key_dev_availability_prod_frontend", true)
                } else {
                    return false
                }
            } else {
                return true
            }
        }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        val rootView = inflater.inflate(R.layout.feedback_overview, container, false)
        webView = rootView.findViewById(R.id.webview_fb_overview)
        progressBar = rootView.findViewById(R.id.progressBar_fb_overview)
        return rootView
    }

    @SuppressLint("SetJavaScriptEnabled", "addJavascriptInterface")
    private fun initializeWebView() {
        // Undoes the pause from onPause. Because this runs on every resume, the settings and
        // clients below are reassigned and replace the earlier ones each time.
        webView.onResume()
        webView.resumeTimers()
        val webSettings = webView.settings
        webSettings.javaScriptEnabled = true
        webSettings.domStorageEnabled = true
        webSettings.builtInZoomControls = false
        webSettings.setSupportZoom(false)
        webSettings.defaultTextEncodingName = "utf-8"
        webSettings.cacheMode = WebSettings.LOAD_DEFAULT

        webView.webChromeClient = object : WebChromeClient() {
            /**
             * Tell the host application the current progress of loading a page.
             *
             * @param view To current WebView instance whose progress has changed.
             * @param progress The current progress, an integer in the range 0-100.
             */
            override fun onProgressChanged(view: WebView, progress: Int) {
                progressBar.visibility = ProgressBar.VISIBLE
                progressBar.progress = progress
                // The bar is shown on every progress update and hidden once loading reaches 100.
                if (progress == 100) progressBar.visibility = ProgressBar.GONE
                MyLogger.v(TAG, "progress: $progress")
            }
        }
        webView.webViewClient = object : WebViewClient() {
            override fun onReceivedError(view: WebView, errorCode: Int, description: String, failingUrl: String) {
                // Reports load errors to the user as a short toast with the WebView's error
                // description appended.
                Toast.makeText(activity, getString(R.string.error) + " " + description, Toast.LENGTH_SHORT).show()
            }
        }

        // fbURI is always assigned in onResume before this call.
        webView.loadUrl(fbURI.toString())
    }

}
