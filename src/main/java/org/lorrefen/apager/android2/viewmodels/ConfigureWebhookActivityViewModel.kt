/*
 * Backs the webhook configuration screen. It opens the webhook and webhook-result DAOs once, in
 * init. It then saves, loads and deletes webhook records and fires test calls. Load and test
 * results reach the UI only through the three LiveData fields, posted from viewModelScope
 * coroutines, so observers should subscribe before calling load or testWebhook. Pending work is
 * cancelled when the view model is cleared.
 */
package org.lorrefen.apager.android2.viewmodels

import android.app.Application

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import okhttp3.HttpUrl

import org.lorrefen.apager.android2.helper.WebhookHelper
import org.lorrefen.apager.android2.logging.MyLogger
import org.lorrefen.apager.android2.model.webhooks.WebhookData
import org.lorrefen.apager.android2.model.webhooks.WebhookResultData
import org.lorrefen.apager.android2.model.webhooks.WebhookTestResult
import org.lorrefen.apager.android2.provider.room.RoomDataBaseProviderKotlin
import org.lorrefen.apager.android2.provider.room.webhooks.WebhookDataDao
import org.lorrefen.apager.android2.provider.room.webhooks.WebhookResultDataDao

class ConfigureWebhookActivityViewModel(application: Application): AndroidViewModel(application) {

    private val TAG = ConfigureWebhookActivityViewModel::class.simpleName
    private val webhookDataDao: WebhookDataDao
    private val webhookResultDataDao: WebhookResultDataDao

    /**
     * Posted as null when no webhook has the requested number.
     */
    val dbLoadResult = MutableLiveData<WebhookData>()
    /**
     * Filled only when a load finds the webhook.
     */
    val executionResult = MutableLiveData<List<WebhookResultData>>()
    /**
     * A code of -1 marks a test that produced no response at all.
     */
    val testResult = MutableLiveData<WebhookTestResult>()

    init {
        val webhookDataProvider = RoomDataBaseProviderKotlin.getWebhookDataDatabase(getApplication<Application>())
        webhookDataDao = webhookDataProvider.dao()
        val webhookResultDataProvider = RoomDataBaseProviderKotlin.getWebhookResultDataDatabase(getApplication<Application>())
        webhookResultDataDao = webhookResultDataProvider.dao()
    }

    /**
     * Nothing is posted back, so callers see no outcome beyond the log line.
     */
    fun save(webhookData: WebhookData) {
        viewModelScope.launch {
            webhookDataDao.insertOrUpdate(webhookData)
            MyLogger.i(TAG, "Successfully saved webhook: $webhookData")
        }
    }

    fun load(webhookNr: Int) {
        viewModelScope.launch {
            // Only the first match is used, and an empty result becomes null.
            val dbResult: WebhookData? = webhookDataDao.loadByNumber(webhookNr).firstOrNull()
            dbLoadResult.postValue(dbResult)

            // When nothing is found, executionResult is left untouched and keeps any earlier
            // value.
            if (dbResult != null) {
                val executionResults: List<WebhookResultData> = webhookResultDataDao.getFirstThree(webhookNr)
                executionResult.postValue(executionResults)
            }
        }
    }

    /**
     * Returns false at once for a blank or unparsable URL. Otherwise it returns true before the
     * request has run; the real outcome arrives later in testResult.
     */
    fun testWebhook(webhookData: WebhookData) : Boolean {
        val webhookUrl = webhookData.webhookUrl

        if (webhookUrl.isBlank()) {
            return false
        }

        // In OkHttp 3, parse returns null for malformed input and for schemes other than http or
        // https.
        val url = HttpUrl.parse(webhookUrl)
        if (url == null) {
            MyLogger.e(TAG, "URL is not compliant: $webhookUrl")
            return false
        } else {
            MyLogger.i(TAG, "WebhookURL is compliant: $webhookUrl")
            // Sample values sent with the test call
            val sunitcode = if (webhookData.transferUnitCode) "unit1" else ""
            val sKeyword = if (webhookData.transferKeyword) "B3" else ""

            // The IO dispatcher keeps the request off the main thread. Because of that, results
            // must go through postValue rather than setValue.
            viewModelScope.launch(Dispatchers.IO) {
                val response = WebhookHelper.callGenericWebhookBackgroundWork(
                    webhookData, sunitcode, sKeyword
                )

                if (response == null) {
                    testResult.postValue(WebhookTestResult(false, -1))
                } else {
                    testResult.postValue(
                        WebhookTestResult(
                            response.isSuccessful, response.code()
                        )
                    )
                }

                // The response is closed only after its status and code have been read. The ?.
                // skips closing when there is no response.
                response?.close()
            }
        }

        return true
    }

    /**
     * Unlike save, this suspends, so the caller picks the scope and can wait for the deletion to
     * finish.
     */
    suspend fun delete(webhookNumber: Int) {
        MyLogger.i(TAG, "Deleting webhook profile '$webhookNumber'")
        webhookDataDao.deleteByNumber(webhookNumber)
    }
}
