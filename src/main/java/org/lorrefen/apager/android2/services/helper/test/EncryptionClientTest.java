/*
 * Android screen for checking decryption by hand. onCreate inflates the layout, finds a button and
 * a text view, and binds a click handler. The handler passes a fixed cipher text and password to
 * EncryptionHelper.decrypt. The text view then shows either the decrypted text or a failure string
 * resource.
 */
package org.lorrefen.apager.android2.services.helper.test;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import org.lorrefen.apager.android2.ApagerActivity;
import org.lorrefen.apager.android2.R;
import org.lorrefen.apager.android2.logging.MyLogger;
import org.lorrefen.apager.android2.services.helper.EncryptionHelper;

public class EncryptionClientTest extends ApagerActivity {

    private static final String TAG = EncryptionClientTest.class.getName();

    private Button buttonCheck;
    private TextView resultTextview;

    /**
     * Paired with decryptionPassword as the only input to the decrypt call, so what appears on
     * screen depends on both together.
     */
    private static final String cipherText = "nwx3mUR8Z5HVdWlgpsioNP2EMWlWTi/vj3EHkRsAUdjeVW09Cu7MeHVi6Ucgn7TL";
    private static final String decryptionPassword = "12346aaff\u00e4\u00f6\u00fc\u00df";

    /**
     * Decrypts a fixed cipher text on button click and shows the result, or a failure message.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_encryption_client_test);

        buttonCheck = findViewById(R.id.buttonTestEncr);
        resultTextview = findViewById(R.id.textViewEncrTestResult);

        buttonCheck.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Any exception from decrypt is caught here. A failed check is logged inside a
                // banner and shown on screen, and the activity keeps running.
                try {
                    String encrText = EncryptionHelper.decrypt(
                       cipherText, decryptionPassword);
                    resultTextview.setText(encrText);
                } catch (Exception e) {
                    MyLogger.e(TAG, "******************************************");
                    MyLogger.e(TAG, "*   Verschlüsselungstest fehlgeschlagen  *", e);
                    MyLogger.e(TAG, "******************************************");
                    resultTextview.setText(R.string.encryption_failed_message);
                }
            }
        });

    }


}
