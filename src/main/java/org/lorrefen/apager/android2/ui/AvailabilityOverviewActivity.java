/*
 * Shows a read-only availability overview by loading a bundled HTML page from the app's assets
 * into a WebView, with the stored API key passed in the URL fragment. onCreate reads the
 * preferences and builds the URL before the layout is set, then configures the WebView and loads
 * the page. The progress bar follows page loading, and load errors appear as a toast. onResume and
 * onPause resume and pause the WebView together with the activity.
 */
package org.lorrefen.apager.android2.ui;

import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.Toast;

import org.lorrefen.apager.android2.ApagerActivity;
import org.lorrefen.apager.android2.R;
import org.lorrefen.apager.android2.logging.MyLogger;

public class AvailabilityOverviewActivity extends ApagerActivity {

    private final String TAG = AvailabilityOverviewActivity.class.getName();
    private WebView webview;
    private String availabilityURL;
    private ProgressBar progressBar;
    private SharedPreferences prefs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // loadPrefs touches no views, so it can run before setContentView.
        loadPrefs();
        getSupportActionBar().setTitle(getString(R.string.availability_overview));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        setContentView(R.layout.availability_overview);

        webview = (WebView) findViewById(R.id.webview_fb_overview);
        progressBar = (ProgressBar) findViewById(R.id.progressBar_av_overview);

        initializeWebView();
    }

    private void loadPrefs() {
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // The key sits after the '#', inside the fragment, where the page's scripts read it. With
        // key abc the URL ends in #/main/fosReadOnly?apiKeyReadOnly=abc.
        availabilityURL = String.format("file:///android_asset/html_availability_overview/index.html#/main" +
                "/fosReadOnly?apiKeyReadOnly=%s", prefs.getString("pref_key_os_api_key", ""));
        // the API key is masked in the log output
        MyLogger.i(TAG, "Final URL for availability overview: "
                + availabilityURL.replaceFirst("apiKeyReadOnly=.*$", "apiKeyReadOnly=***"));
    }

    private void initializeWebView() {
        WebSettings webSettings = webview.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setBuiltInZoomControls(false);
        webSettings.setSupportZoom(false);
        webSettings.setDefaultTextEncodingName("utf-8");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            webSettings.setAllowFileAccessFromFileURLs(true);
            webSettings.setAllowUniversalAccessFromFileURLs(true);
        }

        webview.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // Each progress callback shows the bar first, and it is hidden again only at 100.
                progressBar.setVisibility(View.VISIBLE);
                progressBar.setProgress(newProgress);
                if (newProgress == 100) {
                    progressBar.setVisibility(View.GONE);
                }
                MyLogger.v(TAG, "progress: " + newProgress);
            }
        });

        webview.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                Toast.makeText(AvailabilityOverviewActivity.this, getString(R.string.error) + " " + description, Toast.LENGTH_SHORT).show();
            }
        });
        webview.loadUrl(availabilityURL);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // pauseTimers in onPause stops JavaScript timers for every WebView in the process, so they
        // must be resumed here.
        webview.onResume();
        webview.resumeTimers();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (webview != null) {
            webview.onPause();
            webview.pauseTimers();
        }
    }
}
