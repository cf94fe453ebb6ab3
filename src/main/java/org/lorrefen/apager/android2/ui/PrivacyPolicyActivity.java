/*
 * Shows the privacy policy page. It uses the same layout and HelpActivity.loadPage, so it differs
 * from the help screen only in its title and address. Up navigation closes it.
 */
package org.lorrefen.apager.android2.ui;

import android.os.Bundle;

import org.lorrefen.apager.android2.ApagerActivity;
import org.lorrefen.apager.android2.R;

/**
 * Shows the privacy policy in a WebView.
 */
public class PrivacyPolicyActivity extends ApagerActivity {

    private static final String PRIVACY_POLICY_URL = "https://docs.example/privacy";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_content);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(R.string.privacy_policy);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // Relies on activity_web_content having the same view ids that HelpActivity uses.
        HelpActivity.loadPage(findViewById(R.id.webViewContent), findViewById(R.id.progressBarWebContent), PRIVACY_POLICY_URL);
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }
}
