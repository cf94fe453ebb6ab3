/*
 * Builds RxJava pieces for HTTP calls. httpRequest wraps a blocking OkHttp call in an Observable
 * that runs on the io scheduler. The other methods return Function objects for map steps that turn
 * a Response into a string, an ApiResponse or Gson-parsed objects. The two string converters read
 * the body once and close the response in a finally block.
 */
package org.lorrefen.apager.android2.services.reactive;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import de.jaldavo.http.ApiResponse;
import de.jaldavo.http.errors.ApiError;

import io.reactivex.Observable;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.lang.reflect.Type;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.apache.commons.lang3.StringUtils;
import org.lorrefen.apager.android2.logging.MyLogger;
import org.lorrefen.apager.android2.model.HTTPCallException;

/*
 * Just some useful functions to use with RxJava
 */

public class HttpRxHelper {

    private final static Gson gson = new Gson();

    private static final String TAG = HttpRxHelper.class.getName();

    public static Observable<Response> httpRequest(Request request) {
        // Sets both the connect and the read timeout to 15 seconds.
        return httpRequest(request, 15, 15);
    }

    public static Observable<Response> httpRequest(Request request, int connectTimeOut, int readTimeOut) {
        // A new client is built for every call, so each request carries its own timeouts.
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        builder.connectTimeout(connectTimeOut, TimeUnit.SECONDS);
        builder.readTimeout(readTimeOut, TimeUnit.SECONDS);
        OkHttpClient client = builder.build();

        // fromCallable defers the call until subscription, and each subscription executes the
        // request again. subscribeOn keeps the blocking execute off the subscribing thread.
        return Observable.fromCallable(() -> {
                    MyLogger.d(TAG, "Executing request: " + request);
                    return client.newCall(request).execute();
                }
        ).subscribeOn(Schedulers.io());
    }

    /**
     * @return the body of a successful response, otherwise null
     */
    public static Function<Response, String> responseToString() {
        return response -> {
            try {
                if (response.isSuccessful() && response.body() != null) {
                    String stringBody = response.body().string();
                    MyLogger.d(TAG, "Successfully retrieved string body:\n" +
                            stringBody);
                    return stringBody;
                } else {
                    MyLogger.e(TAG, "Json body expected, but not found in response: " + response);
                }
            } finally {
                // Closing in finally releases the connection whether the body was read or the
                // status was unsuccessful.
                if (response != null) {
                    response.close();
                }
            }
            return null;
        };
    }

    /**
     * Checks whether response is successful (no error code returned by server)
     *
     * @return String with JSON Body is successful
     */
    public static Function<Response, String> responseToStringWithException() {

        return response -> {
            try {
                if (response.isSuccessful() && response.body() != null) {
                    String stringBody = response.body().string();
                    MyLogger.d(TAG, "Successfully retrieved string body:\n" +
                            stringBody);
                    return stringBody;
                } else {
                    MyLogger.e(TAG, "Json body expected, but not found in response: " + response);
                    // buildException always throws, so this return only satisfies the String
                    // return type. The subscriber receives the HTTPCallException as an error.
                    return buildException(response);
                }
            } finally {
                if (response != null) {
                    response.close();
                }
            }
        };
    }

    /**
     * Maps four status codes to fixed texts and otherwise keeps the server's reason phrase, then
     * throws. For example, a 409 becomes an HTTPCallException with code 409 and the text CONFLICT.
     */
    private static String buildException(Response response) {
        String error = response.message();
        switch (response.code()) {
            case 404: {
                error = "NOT FOUND";
                break;
            }
            case 500: {
                error = "INTERNAL SERVER ERROR";
                break;
            }
            case 409: {
                error = "CONFLICT";
                break;
            }
            case 410: {
                error = "GONE";
                break;
            }
        }
        throw new HTTPCallException(response.code(), error);
    }

    /**
     * @return Returns the ApiResponse containing status code and passed object
     */
    public static <T> Function<Response, ApiResponse<T>> responseToApiResponse(Class<T> classToCastObject) {
        return response -> {
            String json = "";
            try {
                if (response.body() != null) {
                    json=response.body().string();
                }

                if (StringUtils.isNotBlank(json)) {
                    MyLogger.d(TAG, "JSON Body: " + json);

                    /* When the json body is an error object, return that error */
                    ApiError apiError = extractApiErrorFromStringResult(json);
                    // A body recognised as an error object is returned as such instead of being
                    // parsed into classToCastObject.
                    if (apiError != null) {
                        return new ApiResponse<>(apiError);
                    }

                    T parsedObjectFromJson = new Gson().fromJson(json, classToCastObject);
                    return new ApiResponse<>(parsedObjectFromJson);
                }

                MyLogger.d(TAG,"No JSON Body Found. Will return Code: " + response.code());
                // Reached for a null or blank body. The success status is not checked here, so the
                // caller decides from the code alone.
                return new ApiResponse<>(response.code());

            } catch (JsonParseException e) {
                MyLogger.w(TAG, String.format("Cannot parse string '%s' to desired type '%s'", json, classToCastObject.toString()));
                throw e;
            }
        };
    }

    private static ApiError extractApiErrorFromStringResult(final String jsonBodyString) {
        if (StringUtils.isBlank(jsonBodyString)) {
            return null;
        }

        try {
            ApiError apiError = new Gson().fromJson(jsonBodyString, ApiError.class);
            // A body counts as an ApiError only if its status is non-null and its timestamp
            // non-blank. Ordinary payloads that parse into an ApiError with empty fields are
            // therefore rejected.
            if (apiError != null && apiError.getStatus() != null && StringUtils.isNotBlank(apiError.getTimestamp())) {
                return apiError;
            }
        } catch (JsonSyntaxException e) {
            // Malformed JSON yields null here. The caller's next parse of the same string then
            // throws a JsonParseException, which is logged there.
            MyLogger.w(TAG, String.format("Cannot convert '%s' to JSON", jsonBodyString));
        }

        return null;
    }

    public static <T> Function<String, T> jsonStringToConvertedObject(Class<T> classToCastObject) {

        return string -> gson.fromJson(string, classToCastObject);

    }

    public static <T> Function<String, List<T>> jsonStringToConvertedListObject(Class<T> classToCastObject) {

        // The List type is built once per call from the element class. A raw List.class would
        // leave Gson without the element type to build.
        Type parameterizedList = TypeToken.getParameterized(List.class, classToCastObject).getType();

        return string -> gson.fromJson(string, parameterizedList);
    }

}
