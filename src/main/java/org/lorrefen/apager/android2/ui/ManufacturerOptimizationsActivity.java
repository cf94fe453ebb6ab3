/*
 * Looks up device-specific background-restriction workarounds from the public dontkillmyapp.com
 * JSON API and shows them in this activity. checkNeededOptimizations sends the request and
 * delivers the result on the main thread. onResponse then picks the vendor entry whose
 * manufacturer list contains Build.MANUFACTURER and writes its HTML into two static fields.
 * Finally it starts this activity, whose onCreate only renders those fields. A network error only
 * shows a Toast, while a JSON error still opens the activity with whatever the fields held before.
 */
package org.lorrefen.apager.android2.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Switch;
import android.widget.Toast;

import io.reactivex.android.schedulers.AndroidSchedulers;

import java.util.Objects;

import okhttp3.HttpUrl;
import okhttp3.Request;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.lorrefen.apager.android2.ApagerActivity;
import org.lorrefen.apager.android2.R;
import org.lorrefen.apager.android2.logging.MyLogger;
import org.lorrefen.apager.android2.services.reactive.HttpRxHelper;

public class ManufacturerOptimizationsActivity extends ApagerActivity {

    private static final String TAG = "org.lorrefen.apager.android2.ui.ManufacturerOptimizationsActivity";
    /**
     * Static so the HTML chosen in onResponse is still there when the new activity instance runs
     * onCreate; the error page remains until a successful parse replaces it.
     */
    private static String currentHTMLExplanation = "<h1>ERROR LOADING DATA</h1>" +
            "<h2>Please try again later</h2>";
    private static String currentHTMLSolution = "<h1>ERROR LOADING DATA</h1>" +
            "<h2>Please try again later</h2>";

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_manufacturer_optimizations);
        Objects.requireNonNull(this.getSupportActionBar())
               .setDisplayHomeAsUpEnabled(true);

        // Instruction WebView
        final WebView instructionWebView = findViewById(R.id.webview_manufacturer_optimization_user_solution);
        final WebSettings instructionWebViewSettings = instructionWebView.getSettings();
        instructionWebViewSettings.setJavaScriptEnabled(true);
        // The HTML comes from the string, with an empty base URL and no history URL.
        instructionWebView.loadDataWithBaseURL("", currentHTMLSolution, "text/html", "UTF-8", "");

        // Explanation WebView
        final WebView explanationWebView = findViewById(R.id.webview_manufacturer_optimization_explanation);
        final WebSettings explanationWebViewSettings = explanationWebView.getSettings();
        explanationWebViewSettings.setJavaScriptEnabled(true);
        explanationWebView.loadDataWithBaseURL("", currentHTMLExplanation, "text/html", "UTF-8", "");

        final Switch switchShowExplanation = findViewById(R.id.switchShowExplanation);
        // Shows or hides the explanation; its starting visibility comes from the layout.
        switchShowExplanation.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if(isChecked){
                explanationWebView.setVisibility(View.VISIBLE);
            }
            else {
                explanationWebView.setVisibility(View.GONE);
            }
        });

    }

    public static void checkNeededOptimizations(final Context context){

        // The device's reported manufacturer, matched later against each vendor's list without
        // regard to case.
        final String manufacturer = Build.MANUFACTURER;
        MyLogger.i(TAG, "Manufacturer: "+ manufacturer);

        final HttpUrl url = HttpUrl.parse("https://dontkillmyapp.com/api/v1/output.json");
        final Request request = new Request.Builder()
                .url(url)
                .get()
                .build();

        // The response body is turned into a string, and results are observed on the main thread
        // so the Toast and startActivity calls run there.
        HttpRxHelper.httpRequest(request)
                .map(HttpRxHelper.responseToString())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        // onSuccess
                        response -> onResponse(response, manufacturer, context),
                        // onError
                        throwable -> onError(throwable, context)
                );
    }

    private static void onError(Throwable throwable, final Context context) {

        MyLogger.e(TAG, "Error while trying to check manufacturer optimizations from API", throwable);
        // On failure the activity is not opened.
        Toast.makeText(context, "Connection error: " + throwable.getLocalizedMessage(), Toast.LENGTH_SHORT).show();

    }


    private static void onResponse(final String response, final String manufacturer, final Context context) {

        MyLogger.i(TAG, "Response:\n"+ response);

        boolean found = false;

        try {
            final JSONObject jsonRoot      = new JSONObject(response);
            final JSONArray  vendorArray   = jsonRoot.getJSONArray("vendors");
            // Fallback texts from the vendor named "Other vendors", used only if no vendor
            // matches.
            String           others_explanation = "";
            String           others_solution    = "" ;
            // Vendors are scanned in array order, and the first one whose manufacturer list
            // matches wins.
            for ( int i = 0;
                    i < vendorArray.length();
                    i++ ) {
                final JSONObject        vendor             = vendorArray.getJSONObject(i);
                final JSONArray         manufacturerArray = vendor.getJSONArray("manufacturer");
                for (int j = 0; j < manufacturerArray.length(); j++) {
                    if (manufacturer.equalsIgnoreCase(manufacturerArray.getString(j))) {
                        currentHTMLSolution = vendor.getString("user_solution");
                        currentHTMLExplanation = vendor.getString("explanation");
                        found = true;
                        // This leaves only the inner loop; the found check below then ends the
                        // vendor loop too.
                        break;
                    }
                }
                if (found) break;
                // The fallback is remembered only for vendors scanned before a match. If "Other
                // vendors" comes after the match, it is never reached.
                if ("Other vendors".equalsIgnoreCase(vendor.getString("name"))){
                    others_solution = vendor.getString("user_solution");
                    others_explanation = vendor.getString("explanation");
                }
            }
            // If no vendor matched and no non-blank fallback was seen, the static fields keep
            // their previous content.
            if (!found && StringUtils.isNotBlank(others_solution)){
                currentHTMLSolution = others_solution;
                currentHTMLExplanation = others_explanation;
            }

        } catch (JSONException e) {
            // Parsing errors are only logged, so control still reaches the code that opens the
            // activity.
            MyLogger.e(TAG, "Error parsing JSON: "+response);

        }

        final Intent intent = new Intent(context, ManufacturerOptimizationsActivity.class);
        // NO_HISTORY keeps the activity out of the back stack once the user leaves it.
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        context.startActivity(intent);
    }
}
