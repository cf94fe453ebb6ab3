/*
 * Shows a feedback page in a WebView, taking the URI from the "fbURI" intent extra. When the "FE2"
 * extra is false, a Timer started in onResume reloads the page every 45 seconds by posting
 * runnable to the UI thread, which also shows a toast. onPause cancels and drops the timer, so
 * each resume builds a fresh one. The page may read file URLs only when its URI is a file: path
 * under /android_asset/ containing no "..".
 */
package org.lorrefen.apager.android2.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.Toast;

import java.util.Timer;
import java.util.TimerTask;

import org.lorrefen.apager.android2.ApagerActivity;
import org.lorrefen.apager.android2.R;
import org.lorrefen.apager.android2.logging.MyLogger;

public class FeedbackOverviewActivity extends ApagerActivity {

	private final String TAG = FeedbackOverviewActivity.class.getName();

	private WebView webview;
	private Uri fbURI;
	private Timer timer;
	private ProgressBar progressBar;
	/**
	 * The runnable touches the WebView and shows a Toast, so it must run on the UI thread; the
	 * TimerTask posts it with runOnUiThread.
	 */
	private Runnable runnable = new Runnable() {

		@Override
		public void run() {
			webview.reload();
			Toast.makeText(FeedbackOverviewActivity.this, R.string.toast_website_refreshed, Toast.LENGTH_SHORT).show();
		}
	};

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		final Intent intent = getIntent();
		// This extra must be present, because initializeWebView calls fbURI.toString() without a
		// null check.
		fbURI = intent.getParcelableExtra("fbURI");
		getSupportActionBar().setTitle(getString(R.string.feedback_overview));

		setContentView(R.layout.feedback_overview);

		webview = (WebView) findViewById(R.id.webview_fb_overview);
		progressBar = (ProgressBar) findViewById(R.id.progressBar_fb_overview);
		MyLogger.d(TAG, "Loading URL: " + fbURI);

		initializeWebView();
		MyLogger.i(TAG, "Feedback URL geladen");
	}

	@Override
	protected void onPause() {
		super.onPause();
		MyLogger.d(TAG, "onPause()");
		// The timer is created in onResume, so cancelling it here only stops periodic refresh
		// while the activity is paused.
		if (null != timer) {
			// A cancelled Timer cannot be scheduled again, so the field is cleared and onResume
			// creates a new one.
			timer.cancel();
			timer = null;
			MyLogger.d(TAG, "Website Timer beendet");
		}
		if (webview != null) {
			webview.onPause();
			webview.pauseTimers();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		MyLogger.d(TAG, "onResume()");

		webview.onResume();
		webview.resumeTimers();

		// the periodic refresh only runs on FE1; a missing extra counts as FE2, so no refresh timer
		// is started
		if (!getIntent().getBooleanExtra("FE2", true)) {
			timer = new Timer();
			timer.schedule(new TimerTask() {

				@Override
				public void run() {

					FeedbackOverviewActivity.this.runOnUiThread(runnable);
					MyLogger.d(TAG, "Feedback URL refreshed by timer task");
				}
			}, 45 * 1000, 45 * 1000);
		}
	}

	private void initializeWebView() {
		WebSettings webSettings = webview.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setDomStorageEnabled(true);
		webSettings.setBuiltInZoomControls(false);
		webSettings.setSupportZoom(false);
		webSettings.setDefaultTextEncodingName("utf-8");
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			final boolean isAssetPage = isAndroidAssetUri(fbURI);
			webSettings.setAllowFileAccessFromFileURLs(isAssetPage);
			webSettings.setAllowUniversalAccessFromFileURLs(isAssetPage);
		}

		webview.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int newProgress) {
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
				Toast.makeText(FeedbackOverviewActivity.this, getString(R.string.error) + " " + description, Toast.LENGTH_SHORT).show();
			}
		});
		webview.loadUrl(fbURI.toString());
	}

	private static boolean isAndroidAssetUri(final Uri uri) {
		if (uri == null || !"file".equalsIgnoreCase(uri.getScheme())) {
			return false;
		}
		final String path = uri.getPath();
		// The ".." test rejects paths such as /android_asset/../data that would step out of the
		// asset folder.
		return path != null && path.startsWith("/android_asset/") && !path.contains("..");
	}
}
