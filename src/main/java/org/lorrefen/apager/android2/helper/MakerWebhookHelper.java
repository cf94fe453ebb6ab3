/*
 * Triggers a remote webhook for one named event. callWebhook checks both inputs, fills the URL
 * template, and sends a GET request through HttpRxHelper. The result is logged on the Android main
 * thread. An analytics event is recorded as soon as the request is subscribed, whatever its
 * outcome.
 */
package org.lorrefen.apager.android2.helper;

import com.crashlytics.android.answers.CustomEvent;

import io.reactivex.android.schedulers.AndroidSchedulers;

import java.util.Locale;

import okhttp3.Request;

import org.apache.commons.lang3.StringUtils;
import org.lorrefen.apager.android2.logging.AnswersWrapper;
import org.lorrefen.apager.android2.logging.MyLogger;
import org.lorrefen.apager.android2.services.reactive.HttpRxHelper;

public class MakerWebhookHelper {

    private static final String TAG = MakerWebhookHelper.class.getName();

    /**
     * The two %s slots are filled in order: the event name first, then the secret key.
     */
    private static final String baseURL = "https://maker.ifttt.com/trigger/%s/with/key/%s";

    public static void callWebhook(String eventName, String secretKey) {

        // isAnyBlank treats null, empty or whitespace-only values as blank, so no request is built
        // for any of them.
        if (StringUtils.isAnyBlank(eventName, secretKey)) {
            MyLogger.w(TAG, "Cannot call webhook if either eventname or secretkey is blank");
            return;
        }

        // Locale.US keeps the formatting independent of the device locale.
        final String urlString = String.format(Locale.US, baseURL, eventName, secretKey);
        // the secret key is masked in the log output
        MyLogger.d(TAG, "Using URL for webhook: " + String.format(Locale.US, baseURL, eventName, "***"));

        Request httpRequest = new Request.Builder()
            .url(urlString)
            .get()
            .build();

        HttpRxHelper.httpRequest(httpRequest)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                response -> MyLogger.i(TAG, "Successfully triggered webhook"),
                exception -> MyLogger.e(TAG, "Error triggering webhook", exception)
            );

        AnswersWrapper.logCustom(new CustomEvent("Webhook triggered"));
    }
}
