/*
 * Sends HTTP webhook calls for an alarm in two forms. The first builds a fixed-format trigger URL
 * from an event name and key. It adds the unit and keyword as value1/value2 query parameters and
 * fires a GET through HttpRxHelper, whose outcome is only logged. The second runs on a GlobalScope
 * coroutine. It loads a stored webhook configuration by number from a Room database, builds a GET
 * or POST request with optional unit and keyword, and executes it synchronously with 30-second
 * timeouts. It then records the outcome in a results table and prunes older results. Both entry
 * points log an analytics event without waiting for the request to finish.
 */
package org.lorrefen.apager.android2.helper

import android.content.Context
import com.google.gson.Gson
import io.reactivex.android.schedulers.AndroidSchedulers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import okhttp3.HttpUrl
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response
import org.apache.commons.lang3.StringUtils
import org.lorrefen.apager.android2.logging.AnalyticsWrapper
import org.lorrefen.apager.android2.logging.MyLogger
import org.lorrefen.apager.android2.model.webhooks.EWebhookHttpModes
import org.lorrefen.apager.android2.model.webhooks.WebhookData
import org.lorrefen.apager.android2.model.webhooks.WebhookRequestPayload
import org.lorrefen.apager.android2.model.webhooks.WebhookResultData
import org.lorrefen.apager.android2.provider.room.RoomDataBaseProviderKotlin
import org.lorrefen.apager.android2.provider.room.webhooks.WebhookDataDao
import org.lorrefen.apager.android2.provider.room.webhooks.WebhookResultDataDao
import org.lorrefen.apager.android2.services.reactive.HttpRxHelper
import java.util.Locale
import java.util.concurrent.TimeUnit

/**
 * Helper for calling a HTTP webhook
 */
object WebhookHelper {
    private val TAG = WebhookHelper::class.java.simpleName

    /**
     * Format string with two slots, filled by String.format in callMakerWebhook with the event
     * name first and the key second.
     */
    private const val baseURL = "https://maker.ifttt.com/trigger/%s/with/key/%s"

    /**
     * Calls the webhook (REST endpoint)
     * @param eventName
     * @param secretKey
     * @param unitCode PAGER-Unit id
     * @param keyword Alarm text value
     */
    @JvmStatic
    fun callMakerWebhook(context: Context, eventName: String?, secretKey: String?, unitCode: String?, keyword: String?) {
        MyLogger.d(TAG, "callMakerWebhook() called with: eventName = $eventName, secretKey = ***, unitCode = $unitCode, keyword = $keyword")

        // isAnyBlank treats null, empty and whitespace-only values as blank, so either missing
        // argument returns before any request or analytics event.
        if (StringUtils.isAnyBlank(eventName, secretKey)) {
            MyLogger.w(TAG, "Cannot call webhook if either event name or secret key is blank")
            return
        }

        // Locale.US keeps the formatting independent of the device locale.
        val url = String.format(Locale.US, baseURL, eventName, secretKey)
        val httpUrlBuilder = HttpUrl.parse(url)!!.newBuilder()
        // A null unit code or keyword is left out of the query entirely rather than sent as an
        // empty parameter; addQueryParameter percent-encodes the values it adds.
        if (unitCode != null) {
            httpUrlBuilder.addQueryParameter("value1", unitCode)
        }
        if (keyword != null) {
            httpUrlBuilder.addQueryParameter("value2", keyword)
        }
        val urlFinal = httpUrlBuilder.build()
        // The URL contains the secret key, so it is masked before logging
        MyLogger.d(TAG, "Using URL for webhook: ${urlFinal.toString().replace(secretKey.orEmpty(), "***")}")
        HttpRxHelper.httpRequest(Request.Builder()
            .url(urlFinal)
            .get()
            .build()
        )
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                MyLogger.i(TAG, "Successfully triggered webhook")
            }, {
                MyLogger.e(TAG, "Error triggering webhook", it)
            })

        // Log event to analytics
        AnalyticsWrapper.logCustom(context, "IFTTT_Webhook_Triggered")
    }

    /**
     * Sets up all required data handlers and launches co-routine in background
     */
    @JvmStatic
    fun callGenericWebhook(context: Context, webhookNumber: Int, unitCode: String, keyword: String) {
        MyLogger.i(TAG, "Triggering webhook number '$webhookNumber'")

        // Handlers
        val webhookDataDb = RoomDataBaseProviderKotlin.getWebhookDataDatabase(context)
        // The DAOs are obtained on the calling thread and handed to the coroutine, which does all
        // database and network work.
        val webhookDataDao = webhookDataDb.dao()
        val executionResultsDb = RoomDataBaseProviderKotlin.getWebhookResultDataDatabase(context)
        val executionResultsDao = executionResultsDb.dao()

        // Work
        GlobalScope.launch {
            // GlobalScope.launch without a dispatcher runs on Dispatchers.Default and is not tied
            // to any lifecycle, so the work continues after this method returns.
            callGenericWebhookBackgroundWork(webhookDataDao, executionResultsDao, webhookNumber, unitCode, keyword)
        }

        // Log event to analytics
        AnalyticsWrapper.logCustom(context, "Generic_Webhook_Triggered")
    }

    /**
     * Retrieves webhook data from db, triggers webhook and re-inserts new webhook data
     */
    private suspend fun callGenericWebhookBackgroundWork(webhookDataDao: WebhookDataDao, webhookResultDataDao: WebhookResultDataDao, webhookNumber: Int, unitCode: String, keyword: String) {
        // Only the first returned row is used; an unknown number ends here without recording any
        // result.
        val webhookDataDbList = webhookDataDao.loadByNumber(webhookNumber)
        if (webhookDataDbList.isEmpty()) {
            return
        }
        val webhookDataDb = webhookDataDbList[0]

        // Overload resolution picks the WebhookData variant, which blocks this coroutine's thread
        // for the whole network call.
        val response = callGenericWebhookBackgroundWork(webhookDataDb, unitCode, keyword)
        // The result is recorded even when the response is null (unparsable URL or exception), so
        // such calls appear in the history as failures with code -1.
        logExecutionResultToDb(response, webhookNumber, unitCode, webhookResultDataDao)

        // Closing releases the connection; only the status code and success flag are read, so the
        // body is never consumed.
        response?.close()
    }

    /**
     * Saves the execution result of a webhook to the database
     */
    private suspend fun logExecutionResultToDb(response: Response?, webhookNumber: Int, unitCode: String, webhookResultDataDao: WebhookResultDataDao) {
        // Example: a 404 response stores success false and code 404; a null response stores false
        // and -1.
        val isSuccessful = response?.isSuccessful ?: false
        val statusCode = response?.code() ?: -1
        val dateMillis = System.currentTimeMillis()

        // Save to execution result to db
        val executionResult = WebhookResultData(
            webhookNumber = webhookNumber, executionTimestamp = dateMillis, executionSuccess = isSuccessful, executionResultCode = statusCode, executionResultString = unitCode)
        // executionResultString holds the unit code, not anything from the response.
        webhookResultDataDao.insert(executionResult)

        // Clear old entries - only the last few matter
        webhookResultDataDao.deleteOld(webhookNumber)
    }

    /**
     * Builds and calls the webhook
     *
     * Implementation hint: Implemented as blocking foreground task. Caller needs to take care of creating background thread before use
     */
    fun callGenericWebhookBackgroundWork(webhookDataDb: WebhookData, unitCode: String, keyword: String): Response? {
        // This checks the stored URL before placeholders are replaced; createURL parses the final
        // URL again.
        val parsedUrl = HttpUrl.parse(webhookDataDb.webhookUrl)
        if (parsedUrl == null) {
            MyLogger.e(TAG, "URL is not compliant: ${webhookDataDb.webhookUrl}")
            return null
        }
        // A new client is built for every call; the connect and read timeouts apply separately.
        val okHttpClientBuilder = OkHttpClient.Builder()

        with (okHttpClientBuilder) {
            connectTimeout(30, TimeUnit.SECONDS)
            readTimeout(30, TimeUnit.SECONDS)
        }

        val okHttpClient = okHttpClientBuilder.build()
        // A disabled flag sends an empty string rather than omitting the field. Example: unit
        // transfer on, keyword off, unit A1 gives ?unit=A1&keyword= and a JSON keyword of "".
        val unitCodeToTransfer = if (webhookDataDb.transferUnitCode) unitCode else ""
        val keywordToTransfer = if (webhookDataDb.transferKeyword) keyword else ""
        val requestPayload = WebhookRequestPayload(unitCodeToTransfer, keywordToTransfer)

        // Any exception yields null, which is recorded as a failure with status -1. That includes
        // a URL that no longer parses once its placeholders are replaced.
        return try {
            val request = createRequest(webhookDataDb, requestPayload)
            // execute() blocks until the response headers arrive or a timeout throws; non-2xx
            // codes are returned as a response, not thrown.
            val response = okHttpClient.newCall(request).execute()
            MyLogger.i(TAG, "Webhook to ${webhookDataDb.webhookUrl} successful: ${response.isSuccessful}")
            response
        } catch (e: Exception) {
            MyLogger.e(TAG, "Exception during webhook call: ${e.message}", e)
            null
        }
    }

    private fun createRequest(webhookDataDb: WebhookData, webhookRequestPayload: WebhookRequestPayload): Request {
        // The when is exhaustive over the enum, so adding a new HTTP mode needs a branch here to
        // compile.
        return when (webhookDataDb.httpMode) {
            EWebhookHttpModes.GET -> createGetRequest(webhookDataDb, webhookRequestPayload)
            EWebhookHttpModes.POST -> createPostRequest(webhookDataDb, webhookRequestPayload)
        }
    }

    private fun createPostRequest(webhookDataDb: WebhookData, webhookRequestPayload: WebhookRequestPayload): Request {
        val requestUrl = createURL(webhookDataDb, webhookRequestPayload)
        MyLogger.d(TAG, "Creating POST request to url '$requestUrl'")
        val gson = Gson()
        // Gson serialises the payload fields by name; the POST URL also carries the same values as
        // query parameters whenever either transfer flag is set.
        val jsonBody = gson.toJson(webhookRequestPayload)
        MyLogger.d(TAG, "JsonBody: $jsonBody")
        val requestBody: RequestBody =
            RequestBody.create(MediaType.parse("application/json; charset=utf-8"), jsonBody)

        var requestBuilder = Request.Builder()
        requestBuilder = requestBuilder.url(requestUrl).post(requestBody)

        return requestBuilder.build()
    }

    private fun createGetRequest(webhookDataDb: WebhookData, webhookRequestPayload: WebhookRequestPayload): Request {
        val urlFull: HttpUrl = createURL(webhookDataDb, webhookRequestPayload)
        MyLogger.d(TAG, "Constructed full url with params: $urlFull")

        var requestBuilder = Request.Builder()
        requestBuilder = requestBuilder.url(urlFull).get()

        return requestBuilder.build()
    }

    /**
     * Without any transfer flag, placeholders are not replaced and HttpUrl.get throws on an
     * invalid URL; the caller's try turns that into a null response.
     */
    private fun createURL(webhookDataDb: WebhookData, webhookRequestPayload: WebhookRequestPayload): HttpUrl {
        val baseUrl = webhookDataDb.webhookUrl
        MyLogger.d(TAG, "Creating request for base url $baseUrl")

        return if (webhookDataDb.transferKeyword || webhookDataDb.transferUnitCode) {
            // Null custom parameter names fall back to unit and keyword.
            val unitParamName = webhookDataDb.transferUnitCodeAsParam ?: "unit"
            val keywordParamName = webhookDataDb.transferKeywordAsParam ?: "keyword"
            val baseUrlParsed = replacePlaceholdersInUrl(baseUrl, webhookRequestPayload)
            // Placeholder values are inserted raw before parsing, unlike the encoded query
            // parameters. Example: a path ending in /{unit} with unit A1 becomes
            // /A1?unit=A1&keyword=FIRE.
            HttpUrl.parse(baseUrlParsed)!!.newBuilder()
                .addQueryParameter(unitParamName, webhookRequestPayload.unit)
                .addQueryParameter(keywordParamName, webhookRequestPayload.keyword).build()
        } else {
            // No params to attach
            HttpUrl.get(baseUrl)
        }
    }

    private fun replacePlaceholdersInUrl(baseUrl: String, webhookRequestPayload: WebhookRequestPayload): String {
        // Matching ignores case, so {UNIT} or {Keyword} are replaced too, at every occurrence.
        return baseUrl.replace("{unit}", webhookRequestPayload.unit, true).replace("{keyword}", webhookRequestPayload.keyword, true)
    }
}
