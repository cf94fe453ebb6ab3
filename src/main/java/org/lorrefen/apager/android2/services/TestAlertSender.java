/*
 * Sends test alerts as HTTPS POST requests with a JSON body to the backend's testAlert path.
 * getRequest builds the shared request, sendTestAlert serializes a TestAlertFromApp and passes it
 * to HttpRxHelper for reactive execution, and sendSynchronousRawPayload sends a ready-made payload
 * with OkHttp and maps the outcome to a WorkManager result.
 */
package org.lorrefen.apager.android2.services;

import android.content.Context;

import androidx.work.ListenableWorker;

import com.google.gson.Gson;

import io.reactivex.Observable;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.lorrefen.apager.android2.ApagerApp;
import org.lorrefen.apager.android2.logging.MyLogger;
import org.lorrefen.apager.android2.model.TestAlertFromApp;
import org.lorrefen.apager.android2.services.reactive.HttpRxHelper;

public class TestAlertSender {

    private static final String TAG = TestAlertSender.class.getName();

    /**
     * Serializes the model with Gson; how and when the request actually runs is left to
     * HttpRxHelper.
     */
    public static Observable<Response> sendTestAlert(Context context, TestAlertFromApp testAlertFromApp) {
        Gson gson = new Gson();
        String json = gson.toJson(testAlertFromApp);

        Request request = getRequest(context, json);

        return HttpRxHelper.httpRequest(request);
    }

    /**
     * The scheme is fixed to https and the host comes from the app without a scheme;
     * addPathSegments splits on slashes, so "testAlert" becomes one segment.
     */
    public static Request getRequest(Context context, String payload) {

        MediaType JSON = MediaType.parse("application/json; charset=utf-8");
        RequestBody body = RequestBody.create(JSON, payload);

        HttpUrl url = new HttpUrl.Builder()
                .scheme("https")
                .host(ApagerApp.getAppEngineBaseURIWithoutSchemeHTTPS(context))
                .addPathSegments("testAlert")
                .build();

        return new Request.Builder()
                .url(url)
                .post(body)
                .build();
    }

    /**
     * Uses 15-second connect and read timeouts; a success status returns success, while a
     * non-success status or an IOException returns retry, so this never reports failure.
     */
    public static ListenableWorker.Result sendSynchronousRawPayload(Context context, String payload) {

        Request request = getRequest(context, payload);

        OkHttpClient.Builder httpClientBuilder = new OkHttpClient.Builder();
        httpClientBuilder.connectTimeout(15, TimeUnit.SECONDS);
        httpClientBuilder.readTimeout(15, TimeUnit.SECONDS);
        OkHttpClient client = httpClientBuilder.build();

        try {
            Response response =  client.newCall(request).execute();
            if(response != null) {
                if(response.isSuccessful()) {
                    MyLogger.i(TAG, "Successfully sent test alert to GAE");
                    response.close();
                    return ListenableWorker.Result.success();
                } else {
                    if(response.body() != null) {
                        // string() reads the whole body and closes it.
                        final String responseAsString = response.body().string();
                        MyLogger.w(TAG, "Error while sending test alert: " + responseAsString);
                    } else {
                        MyLogger.w(TAG, "Error while sending test alert, response code is: " + response.code());
                    }

                    // Unsuccessful responses are retried instead of failed
                    return ListenableWorker.Result.retry();
                }
            } else {
                throw new IllegalStateException("Response is null");
            }
        } catch(IOException ex) {
            MyLogger.w(TAG, "Error while sending test alert" + ex.getMessage());
            return ListenableWorker.Result.retry();
        }
    }
}
