/*
 * Welcome screen with two choices: Register opens RegistrationActivity, and Exit sends
 * StartActivity the finish extra with FLAG_ACTIVITY_CLEAR_TOP and then finishes itself so the app
 * shuts down.
 */
package org.lorrefen.apager.android2.ui;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;

import org.lorrefen.apager.android2.ApagerActivity;
import org.lorrefen.apager.android2.R;

public class WelcomeActivity extends ApagerActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome);
        getSupportActionBar().setTitle(R.string.Welcome);

        setupView();
    }

    private void setupView() {
        Button buttonExit = (Button) findViewById(R.id.buttonExit);
        Button buttonRegister = (Button) findViewById(R.id.buttonRegister);

        // StartActivity launches this screen with NO_HISTORY, so it is dropped once registration
        // covers it.
        buttonRegister.setOnClickListener(v -> startActivity(new Intent(WelcomeActivity.this, RegistrationActivity.class)));

        buttonExit.setOnClickListener(v -> {
            Intent intent = new Intent(WelcomeActivity.this, StartActivity.class);
            intent.putExtra("finish", true);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
        });
    }
}
