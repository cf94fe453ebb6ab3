/*
 * Activity that only inflates its layout and exposes encryptMessage and decryptMessage. Each
 * forwards its text and password straight to EncryptionHelper and passes on any exception it
 * throws.
 */
package org.lorrefen.apager.android2.services.helper.test;

import android.app.Activity;
import android.os.Bundle;

import org.lorrefen.apager.android2.R;
import org.lorrefen.apager.android2.services.helper.EncryptionHelper;

public class EncryptionTest extends Activity {
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_encryption_test);
    }
    public String encryptMessage(String plainText, String password) throws Exception {
    	return EncryptionHelper.encrypt(plainText, password);
    }
    public String decryptMessage(String encryptedText, String password) throws Exception {
    	return EncryptionHelper.decrypt(encryptedText, password);
    } 
}
