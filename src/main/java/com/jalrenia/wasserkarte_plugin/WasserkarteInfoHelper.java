package com.jalrenia.wasserkarte_plugin;

import android.content.Context;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.io.IOException;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Asks the water-point service for the points around a position. load() keeps the settings that
 * the following getHydrants calls send along.
 */
public class WasserkarteInfoHelper {
    private static final String TAG = WasserkarteInfoHelper.class.getCanonicalName();

    /**
     * Answers GET ?lat=&lng=&range=&count=&source=&token= with {"wasserentnahmestellen": [{"name",
     * "latitude", "longitude", "iconUrl"}, ...]}, and with 401 or 403 for a key it refuses.
     */
    private static final String SERVICE_URL = "https://water-points.example/rest/waterpoints";

    private static WasserkarteInfoHelper instance;

    private final OkHttpClient client = new OkHttpClient();
    private int count;
    private String apiKey;
    private String sourceType;
    private double range;

    public static synchronized WasserkarteInfoHelper getInstance() {
        if (instance == null) {
            instance = new WasserkarteInfoHelper();
        }
        return instance;
    }

    /**
     * @param count       maximum number of points
     * @param apiKey      key of the water-point service
     * @param sourceType  kind of the key
     * @param range       search radius in km
     */
    public void load(int count, String apiKey, String sourceType, double range) {
        this.count = count;
        this.apiKey = apiKey;
        this.sourceType = sourceType;
        this.range = range;
    }

    /**
     * Errors come back as a result holding the text to show. Demo data are count points on a
     * circle of half the range around the position, without asking the service.
     */
    public WasserentnahmestelleResult getHydrants(double lat, double lng, Context context, boolean demo) {
        if (demo) {
            WasserentnahmestelleResult result = new WasserentnahmestelleResult();
            for (int i = 0; i < count; i++) {
                double angle = 2 * Math.PI * i / count;
                // one degree of latitude is about 111 km
                result.getWasserentnahmestellen().add(new Wasserentnahmestelle("Demo " + (i + 1),
                        lat + Math.sin(angle) * range / 2 / 111,
                        lng + Math.cos(angle) * range / 2 / (111 * Math.cos(Math.toRadians(lat)))));
            }
            return result;
        }

        HttpUrl url = HttpUrl.get(SERVICE_URL).newBuilder()
                .addQueryParameter("lat", String.valueOf(lat))
                .addQueryParameter("lng", String.valueOf(lng))
                .addQueryParameter("range", String.valueOf(range))
                .addQueryParameter("count", String.valueOf(count))
                .addQueryParameter("source", sourceType)
                .addQueryParameter("token", apiKey)
                .build();

        try (Response response = client.newCall(new Request.Builder().url(url).build()).execute()) {
            if (response.code() == 401 || response.code() == 403) {
                return new WasserentnahmestelleResult(context.getString(R.string.wasserkarte_invalid_token));
            }
            if (!response.isSuccessful() || response.body() == null) {
                Log.e(TAG, "Water point request failed with code " + response.code());
                return new WasserentnahmestelleResult(context.getString(R.string.wasserkarte_markers_not_loaded));
            }
            return new Gson().fromJson(response.body().string(), WasserentnahmestelleResult.class);
        } catch (IOException | JsonParseException e) {
            Log.e(TAG, "Water points could not be loaded", e);
            return new WasserentnahmestelleResult(context.getString(R.string.wasserkarte_markers_not_loaded));
        }
    }
}
