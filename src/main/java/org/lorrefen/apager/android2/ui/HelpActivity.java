/*
 * Shows a web page inside the app, using the layout activity_web_content and a fixed help address.
 * show() starts the activity from another activity. onCreate hands the layout's WebView and
 * progress bar to loadPage. loadPage is static and package-visible, so PrivacyPolicyActivity
 * reuses the same setup with its own address.
 */
package org.lorrefen.apager.android2.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import org.lorrefen.apager.android2.ApagerActivity;
import org.lorrefen.apager.android2.R;
import org.lorrefen.apager.android2.logging.MyLogger;

/**
 * Shows the online help (FAQ) in a WebView.
 */
public class HelpActivity extends ApagerActivity {

    /**
     * Uses the fully qualified class name as the log tag.
     */
    private static final String TAG = HelpActivity.class.getName();

    private static final String HELP_URL = "https://docs.example/faq";

    public static void show(Activity activity) {
        activity.startActivity(new Intent(activity, HelpActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_content);

        // getSupportActionBar() returns null when the theme has no action bar; the check avoids a
        // NullPointerException.
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(R.string.help);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // Both views must exist in activity_web_content; findViewById infers the WebView and
        // ProgressBar types from loadPage's parameters.
        loadPage(findViewById(R.id.webViewContent), findViewById(R.id.progressBarWebContent), HELP_URL);
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    /**
     * Loads the page with JavaScript on and shows the loading progress. Links open in the same
     * WebView.
     */
    static void loadPage(WebView webView, ProgressBar progressBar, String url) {
        MyLogger.d(TAG, "Loading URL: " + url);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // Progress runs from 0 to 100.
                progressBar.setProgress(newProgress);
                // The bar hides at 100 and shows again below it, so a new navigation inside the
                // WebView brings it back.
                progressBar.setVisibility(newProgress == 100 ? View.GONE : View.VISIBLE);
            }
        });
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(url);
    }
}
