/*
 * Checks whether the device can reach three backend hosts by sending an HTTPS GET to each host's
 * /health path, then shows a status icon per host and appends any error text to a details view.
 * Each request is an Rx subscription observed on the main thread, and parseResult or parseError
 * updates shared atomic counters before calling checkAllDone. Once all three checks have reported,
 * checkAllDone restores the controls. If all three succeeded and the activity was launched from
 * the error report flow, it schedules a report dialog two seconds later. Subscriptions and the
 * timer are released in onDestroy, and the counters are reset at the start of every run.
 */
package org.lorrefen.apager.android2.ui

import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.core.content.ContextCompat
import androidx.preference.PreferenceManager

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable

import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.atomic.AtomicInteger

import okhttp3.HttpUrl
import okhttp3.Request

import org.lorrefen.apager.android2.ApagerActivity
import org.lorrefen.apager.android2.ApagerApp
import org.lorrefen.apager.android2.R
import org.lorrefen.apager.android2.logging.MyLogger
import org.lorrefen.apager.android2.services.helper.NetworkTools
import org.lorrefen.apager.android2.services.reactive.HttpRxHelper
import org.lorrefen.apager.android2.services.workmanager.worker.AvailabilityStateGetWorker
import org.lorrefen.apager.android2.ui.helper.ErrorReportDialogHelper

/**
 * Implements IErrorReportDialogListener so that the report dialog can call dialogSubmitted, which
 * closes this screen.
 */
class ActivityCheckBackendConnection : ApagerActivity(), IErrorReportDialogListener {
    private val compositeDisposable = CompositeDisposable()

    /**
     * allDoneCounter counts finished checks of any outcome, successCounter counts only bodies
     * equal to OK, and errorCounter counts failed requests. A body such as "FAIL" raises allDone
     * only, so the icon stays unknown and the help button stays hidden if no other check failed.
     */
    private var successCounter: AtomicInteger = AtomicInteger()
    private var errorCounter: AtomicInteger = AtomicInteger()
    private var allDoneCounter: AtomicInteger = AtomicInteger()

    /**
     * Must equal the number of checkHost calls in checkBackendConnection. Otherwise the completion
     * branch in checkAllDone never matches.
     */
    private val totalChecksCount = 3


    private lateinit var buttonCheckBackendConnection: Button
    private lateinit var buttonHelp: Button
    private lateinit var imageViewBackendAlerting: ImageView
    private lateinit var imageViewBackendAvailability: ImageView
    private lateinit var imageViewBackendCalendar: ImageView
    private lateinit var progressBar: ProgressBar
    private lateinit var sharedPrefs: SharedPreferences
    private lateinit var textViewConnCheckResultDetails: TextView
    private lateinit var textViewConnCheckResultExplanation: TextView
    /**
     * Stays null until a fully successful run that was started from an error report.
     */
    private var errorReportTimer: Timer? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_check_backend_connection)
        sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this)
        setupActionBar()
        setupView()
    }

    /**
     * Resets counters and icons and writes the network type as the first details line. It then
     * starts the three checks only if internet is available. Without internet it just shows a
     * toast, and the button stays enabled with no progress bar.
     */
    private fun checkBackendConnection() {

        MyLogger.i(TAG, "*** Network Connection Check: Start")
        successCounter.set(0)
        allDoneCounter.set(0)
        errorCounter.set(0)

        buttonHelp.visibility = View.GONE

        setImage(imageViewBackendAvailability, R.drawable.avail_widget_unknown)
        setImage(imageViewBackendAlerting, R.drawable.avail_widget_unknown)
        setImage(imageViewBackendCalendar, R.drawable.avail_widget_unknown)

        // Assigns rather than appends, so text from a previous run is dropped.
        textViewConnCheckResultDetails.text = (getString(R.string.networkType) + ": "
                + NetworkTools.getConnectionMode(this) + "\n")
        NetworkTools.logConnectionMode(this)

        if (!ApagerApp.internetAvailable(this)) {
            Toast.makeText(this, R.string.toast_no_internet_connection, Toast.LENGTH_SHORT).show()
        } else {
            // Stored before any response arrives, so it records the attempt, not a successful
            // result.
            sharedPrefs.edit().putLong("pref_key_troubleshooting_check_backend_connection_last_check", System.currentTimeMillis()).apply()
            // Disabled so that a second click cannot reset the counters while requests are still
            // in flight. checkAllDone re-enables it.
            buttonCheckBackendConnection.isEnabled = false
            progressBar.visibility = View.VISIBLE

            checkHost(ApagerApp.getAvailability20HostOnly(), imageViewBackendAvailability, getString(R.string.backendAvailability))

            checkHost(getBackendAlertingURL(), imageViewBackendAlerting, getString(R.string.backendAlert))
            checkHost(ApagerApp.getCalendarServiceBaseURIWithoutSchemeHTTPS(),
                imageViewBackendCalendar,
                getString(R.string.backendCalendar))



        }
    }


    private fun getBackendAlertingURL(): String {
        val ret = ApagerApp.getAppEngineBaseURIWithoutSchemeHTTPS(applicationContext)
        return ret
    }


    /**
     * host has no scheme; createOkHttpRequest adds https and /health. Both callbacks run on the
     * main thread, so the view updates and counter checks happen on the UI thread.
     */
    private fun checkHost(host: String, viewToUpdate: ImageView, hostFriendlyName: String) {
        val okHttpRequest = createOkHttpRequest(host)

        // Create Disposable with all handlers
        val requester: Disposable = HttpRxHelper.httpRequest(okHttpRequest)
                .map(HttpRxHelper.responseToStringWithException())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        { s -> parseResult(host, s, viewToUpdate) },
                        { throwable -> parseError(throwable, viewToUpdate, hostFriendlyName) }
                )

        // Add Disposable to CompositeDisposable, which is cleared when the activity is destroyed,
        // with that the subscription is also canceled. Otherwise we would have a memory leak.
        compositeDisposable.add(requester)
    }

    /**
     * The body is trimmed and compared case-insensitively, so " ok\n" counts as success. Any other
     * body counts as done but leaves the icon at unknown.
     */
    private fun parseResult(host: String, result: String, viewToUpdate: ImageView) {
        allDoneCounter.getAndIncrement()

        MyLogger.d(TAG, "parseResult() Host $host result $result")
        if ("OK".equals((result.trim()).toString(), ignoreCase = true)) {
            // result is OK
            successCounter.getAndIncrement()
            MyLogger.i(TAG, "Connection Check successful: Result for host $host: $result")
            setImage(viewToUpdate, R.drawable.avail_widget_available)
        }
        checkAllDone()
    }

    /**
     * Each failed request marks its icon as not available and adds a line naming the host.
     */
    private fun parseError(error: Throwable, viewToUpdate: ImageView, hostFriendlyName: String) {
        allDoneCounter.getAndIncrement()
        errorCounter.getAndIncrement()
        MyLogger.e(TAG, "Error received: " + error.message, error)
        setImage(viewToUpdate, R.drawable.avail_widget_not_available)
        addErrorToResultView(error.localizedMessage, hostFriendlyName)
        checkAllDone()
    }

    /**
     * Runs after every response. When the third result arrives with three successes, allDone is
     * also three, so both branches fire in the same call. Each subscription reports once, so the
     * success branch fires at most once per run.
     */
    private fun checkAllDone() {
        val allDone = allDoneCounter.get()
        if (allDone == totalChecksCount) {
            MyLogger.i(TAG, "*** Network Connection Check: All Checks done")
            progressBar.visibility = View.GONE
            textViewConnCheckResultExplanation.visibility = View.VISIBLE
            textViewConnCheckResultDetails.visibility = View.VISIBLE
            buttonCheckBackendConnection.isEnabled = true
            if (errorCounter.get() > 0) {
                buttonHelp.visibility = View.VISIBLE
            }
        }
        if (successCounter.get() == totalChecksCount) {
            MyLogger.i(TAG, "*** Network Connection Check: All Successful")
            textViewConnCheckResultDetails.text = textViewConnCheckResultDetails.text
                    .toString() + getString(R.string.checkBackendConnectionAllSuccessful)
            // All three checks are successfully done, error report can be submitted
            startErrorReport()
        }
    }

    /**
     * Acts only when the launching intent carries EXTRA_STARTED_FROM_ERROR_REPORT as true; a
     * manual run from settings skips it. Any pending timer is cancelled first so that repeated
     * successful runs do not queue several dialogs.
     */
    private fun startErrorReport() {
        val callingIntent = intent
        val b = callingIntent.getBooleanExtra(EXTRA_STARTED_FROM_ERROR_REPORT, false)
        if (b) {
            errorReportTimer?.cancel()
            val timer = Timer()
            errorReportTimer = timer
            val task = object : TimerTask() {
                override fun run() {
                    // TimerTask runs on the timer's own thread, so the dialog is built and shown
                    // through runOnUiThread.
                    this@ActivityCheckBackendConnection.runOnUiThread {
                        val dialogMaker = ErrorReportDialogHelper(this@ActivityCheckBackendConnection,
                                this@ActivityCheckBackendConnection.intent.getStringExtra(EXTRA_ERROR_REPORT_PREFS), this@ActivityCheckBackendConnection)
                        dialogMaker.showReportDialog()
                    }
                    // Cancelling from inside its own task ends the one-shot timer's background
                    // thread after the dialog is posted.
                    timer.cancel()
                }
            }

            // Delay of 2000 ms, which leaves the success message visible before the dialog opens.
            timer.schedule(task, 2000)
        }
        // Else Connection check was manually started in settings
    }

    private fun setImage(viewToUpdate: ImageView, drawableId: Int) {
        viewToUpdate.setImageDrawable(ContextCompat.getDrawable(this, drawableId))
    }

    /**
     * Appends one line such as "Calendar: timeout\n". A null localizedMessage is rendered as the
     * text "null" by the string template.
     */
    private fun addErrorToResultView(textualError: String?, hostFriendlyName: String) {
        val errorDetails = "$hostFriendlyName: $textualError" + "\n"
        textViewConnCheckResultDetails.text = textViewConnCheckResultDetails.text
                .toString() + errorDetails
    }

    /**
     * host must be a bare host name, because the scheme and the single path segment are added
     * here.
     */
    private fun createOkHttpRequest(host: String): Request {
        val builder = HttpUrl.Builder()
                .scheme("https")
                .host(host)
                .addPathSegment("health")
        val httpUrl = builder.build() // will be like https://<host>/health

        MyLogger.d(AvailabilityStateGetWorker.TAG, "Using URL: $httpUrl")
        val requestAvailability = Request.Builder()
                .url(httpUrl)
                .get() // It's actually default if no method is specified
                .build()
        return requestAvailability
    }

    /*
      Setup of activity and its views from XML
    */
    private fun setupView() {
        // Clicking starts a full run; the button is the only trigger for checkBackendConnection.
        buttonCheckBackendConnection = findViewById(R.id.buttonCheckBackendConnection)
        buttonCheckBackendConnection
                .setOnClickListener { checkBackendConnection() }
        buttonHelp = findViewById(R.id.buttonCheckBackendConnectionHelp)
        // Hidden at start; checkAllDone shows it only after a run with at least one failed
        // request.
        buttonHelp.visibility = View.GONE
        buttonHelp.setOnClickListener {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(FIREWALL_HELP_URL)))
        }
        imageViewBackendAlerting = findViewById(R.id.imageViewBackendAlert)
        imageViewBackendAvailability = findViewById(R.id.imageViewBackendAvailability)
        imageViewBackendCalendar = findViewById(R.id.imageViewBackendCalendar)
        textViewConnCheckResultDetails = findViewById(R.id.textViewConnCheckResultDetails)
        // INVISIBLE rather than GONE keeps the layout space until the first run completes.
        textViewConnCheckResultDetails.visibility = View.INVISIBLE
        textViewConnCheckResultExplanation = findViewById(R.id.textViewErrorDetailsExplanation)
        textViewConnCheckResultExplanation.visibility = View.INVISIBLE
        progressBar = findViewById(R.id.progressBarConnectionCheck)
        progressBar.visibility = View.GONE
    }

    /**
     * The null check guards against themes without an action bar before the title and up arrow are
     * set.
     */
    private fun setupActionBar() {
        if (supportActionBar != null) {
            supportActionBar!!.setTitle(getString(R.string.checkBackendConnection))
            supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            // The up arrow behaves like the back button.
            android.R.id.home -> {
                onBackPressed()
                return true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    /**
     * Clearing the disposables stops callbacks from touching views of a destroyed activity.
     * Cancelling the timer prevents the dialog from being scheduled after destruction.
     */
    override fun onDestroy() {
        super.onDestroy()
        compositeDisposable.clear()
        errorReportTimer?.cancel()
    }

    /**
     * Called by the report dialog once the report is submitted; the check screen is then closed.
     */
    override fun dialogSubmitted() {
        MyLogger.d(TAG, "dialogSubmitted")
        finish()
    }

    companion object {
        const val ERROR_MODE = false

        /*
         * The activity was started automatically by error report process
         */
        const val EXTRA_STARTED_FROM_ERROR_REPORT = "EXTRA_STARTED_FROM_ERROR_REPORT"
        /**
         * Its string is passed unchanged to ErrorReportDialogHelper, and it is null when the
         * intent lacks the extra.
         */
        const val EXTRA_ERROR_REPORT_PREFS = "EXTRA_ERROR_REPORT_PREFS"
        /**
         * Opened in a browser through ACTION_VIEW by the help button.
         */
        const val FIREWALL_HELP_URL = "https://helpdesk.example/wiki/x/BACbb"
        val TAG = ActivityCheckBackendConnection::class.java.simpleName
    }
}
