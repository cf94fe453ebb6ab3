/*
 * Creates and returns a single RSA key pair under a fixed alias, in one of two stores chosen by
 * the keyStoreBroken flag given to the constructor. With the flag false, the constructor loads the
 * Android KeyStore and the pair is generated there: with KeyGenParameterSpec on API 23 and up,
 * with KeyPairGeneratorSpec below. With the flag true, a 2048-bit pair is generated in software
 * and both halves are saved as Base64 strings in the "additional" SharedPreferences.
 * generateKeyPair checks isKeyPairAvailable first, so repeated calls keep an existing pair.
 * getKeyPair and getKeyPairBase64 read from the store the flag selects, so a pair written under
 * one flag value is not found under the other.
 */
package com.jaldavo.security.keystore;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.security.KeyPairGeneratorSpec;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;
import android.util.Log;

import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Calendar;

import javax.security.auth.x500.X500Principal;

public class KeystoreUtil {

    private static final String TAG = KeystoreUtil.class.getName();

    private static final String RSA_PUBLIC = "RSA_PUBLIC";
    private static final String RSA_PRIVATE = "RSA_PRIVATE";
    private static final String ALIAS = "apager_rsa_alias";
    private static final String ANDROID_KEY_STORE = "AndroidKeyStore";

    public static final String PREF_KEYSTORE_BROKEN = "pref_keystore_broken";

    private static final String PREF_ADDITIONAL = "additional";

    /**
     * Set only when keyStoreBroken is false; every path that uses it is guarded by that flag,
     * since with the flag true it stays null.
     */
    private KeyStore keyStore;
    private Context context;
    private boolean keyStoreBroken;

    /**
     * Propagates any failure from loading the Android KeyStore, so a caller learns at construction
     * whether the modern path can work.
     */
    public KeystoreUtil(Context context, boolean keyStoreBroken) throws Exception {
        this.context = context;
        this.keyStoreBroken = keyStoreBroken;
        initKeyStore();
    }

    public void generateKeyPair() throws Exception {

        if (isKeyPairAvailable()) {
            Log.i(TAG, "No need to create a new KeyPair, it already exists.");
            return;
        }

        KeyPair keyPair;
        // The flag is tested before the API level, so a broken keystore takes the software path on
        // every Android version.
        if (keyStoreBroken) {
            keyPair = generateKeyPairInternalPreJellyBean();
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            keyPair = generateKeyPairInternalMarshmallow();
        } else {
            keyPair = generateKeyPairInternalPreMarshmallow();
        }

        // The pair is used only for logging its public key; callers fetch it later with
        // getKeyPair.
        PublicKey decoded = keyPair.getPublic();

        String publicKey = Base64.encodeToString(decoded.getEncoded(), Base64.NO_WRAP);
        Log.i(TAG, "KeyPair generated. Public key:\n" + publicKey);
    }

    private KeyPair generateKeyPairInternalPreJellyBean() throws Exception {

        if (keyStoreBroken) {
            Log.i(TAG, "Generating KeyPair for Device with a broken KeyStore");
        } else {
            Log.i(TAG, "Generating KeyPair for Android <= 4.2 Device");
        }

        KeyPairGenerator keyGen = KeyPairGenerator.getInstance("RSA");
        keyGen.initialize(2048);

        KeyPair generatedKeys = keyGen.genKeyPair();

        byte[] publicKeyBytes = generatedKeys.getPublic().getEncoded();
        byte[] privateKeyBytes = generatedKeys.getPrivate().getEncoded();

        // Public key goes in as X.509 SubjectPublicKeyInfo and private key as PKCS#8, the two
        // encodings getKeyPair decodes with matching specs.
        SharedPreferences pref = context.getSharedPreferences(PREF_ADDITIONAL, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();

        editor.putString(RSA_PUBLIC, Base64.encodeToString(publicKeyBytes, Base64.NO_WRAP));
        editor.putString(RSA_PRIVATE, Base64.encodeToString(privateKeyBytes, Base64.NO_WRAP));

        // apply writes to disk asynchronously, but the in-memory preferences update at once, so an
        // isKeyPairAvailable call right after sees the keys.
        editor.apply();

        return generatedKeys;
    }

    private KeyPair generateKeyPairInternalPreMarshmallow() throws Exception {

        Log.i(TAG, "Generating KeyPair for Android >= 4.3 & < 6.0 Device");

        // Self-signed certificate valid from now until 40 years later, with a fixed serial number
        // of 1.
        Calendar start = Calendar.getInstance();
        Calendar end = Calendar.getInstance();
        end.add(Calendar.YEAR, 40);

        KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA", ANDROID_KEY_STORE);
        // The pair is created inside the keystore under ALIAS, along with a certificate holding
        // the public key, which getKeyPairInternal reads back.
        kpg.initialize(new KeyPairGeneratorSpec.Builder(context).setAlias(ALIAS).setEndDate(end.getTime())
                .setStartDate(start.getTime()).setSerialNumber(BigInteger.ONE).setSubject(new X500Principal("CN = aPager PRO, O = Example Org")).build());

        return kpg.generateKeyPair();
    }

    @TargetApi(23)
    private KeyPair generateKeyPairInternalMarshmallow() throws NoSuchAlgorithmException, NoSuchProviderException, InvalidAlgorithmParameterException {

        KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA", ANDROID_KEY_STORE);
        // The keystore permits this key only to encrypt and decrypt with PKCS#1 padding.
        kpg.initialize(new KeyGenParameterSpec.Builder(
                ALIAS,
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setKeySize(2048)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_RSA_PKCS1)
                .build());

        return kpg.generateKeyPair();
    }

    private void initKeyStore() throws Exception {
        if (!keyStoreBroken) {
            keyStore = KeyStore.getInstance(ANDROID_KEY_STORE);
            // Android KeyStore takes no input stream; load must run before containsAlias or getKey
            // can be used.
            keyStore.load(null);
        }
    }

    public boolean isKeyPairAvailable() {
        if (keyStoreBroken) {
            SharedPreferences pref = context.getSharedPreferences(PREF_ADDITIONAL, Context.MODE_PRIVATE);
            String publicKey = pref.getString(RSA_PUBLIC, "");
            String privateKey = pref.getString(RSA_PRIVATE, "");

            // A missing preference reads as the empty default, so the pair counts as present only
            // when both halves are stored.
            boolean keysMissing = publicKey.equals("") || privateKey.equals("");
            if (!keysMissing) {
                Log.i(TAG, "KeyPair found (legacy mode)");
            } else {
                Log.i(TAG, "No KeyPair found.");
            }
            return !keysMissing;
        } else {
            try {
                KeyPair keyPair = getKeyPairInternal();
                return keyPair != null;
            } catch (Exception e) {
                Log.w(TAG, "Error while loading entry from Android KeyStore", e);
                return false;
            }
        }
    }

    public KeyPair getKeyPair() throws Exception {

        if (!keyStoreBroken) {

            Log.d(TAG, "getKeyPair() called - Using modern mode");

            return getKeyPairInternal();

        } else {

            Log.d(TAG, "getKeyPair() called - Using legacy mode");

            SharedPreferences pref = context.getSharedPreferences(PREF_ADDITIONAL, Context.MODE_PRIVATE);
            String publicKey = pref.getString(RSA_PUBLIC, "");
            String privateKey = pref.getString(RSA_PRIVATE, "");

            // Same both-halves test as isKeyPairAvailable, but here a missing pair returns null
            // instead of false.
            boolean keysMissing = publicKey.equals("") || privateKey.equals("");
            if (keysMissing) {
                Log.w(TAG, "No KeyPair found, returning null");
                return null;
            }

            KeyFactory keyFactory = KeyFactory.getInstance("RSA");

            PublicKey publicK = keyFactory.generatePublic(new X509EncodedKeySpec(
                    Base64.decode(publicKey, Base64.NO_WRAP)));

            PrivateKey privateK = keyFactory.generatePrivate(new PKCS8EncodedKeySpec(
                    Base64.decode(privateKey, Base64.NO_WRAP)));

            Log.i(TAG, "Legacy KeyPair found.");

            return new KeyPair(publicK, privateK);
        }
    }

    private KeyPair getKeyPairInternal() throws KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException {
        if (keyStore.containsAlias(ALIAS)) {
            // Entries in this keystore are read with a null password.
            PrivateKey privateKey = (PrivateKey)keyStore.getKey(ALIAS, null);
            Certificate cert = keyStore.getCertificate(ALIAS);
            // The public key comes from the certificate stored with the alias, not from the
            // private-key entry.
            PublicKey publicKey = cert.getPublicKey();
            if (privateKey != null && publicKey != null) {
                Log.i(TAG, "KeyPair found.");
                return new KeyPair(publicKey, privateKey);
            }
        }

        Log.w(TAG, "KeyPair NOT found.");
        return null;
    }

    public KeyPairBase64 getKeyPairBase64() throws Exception {
        KeyPair kp = getKeyPair();
        if (kp != null) {
            byte[] publicK = kp.getPublic().getEncoded();
            byte[] privateK = kp.getPrivate().getEncoded();
            // A private key held in the keystore may give no encoded form; the result then holds
            // an empty private string and a filled public one.
            if (privateK == null) {
                Log.i(TAG, "Private key is null - cannot be exported");
            }
            return new KeyPairBase64(Base64.encodeToString(publicK, Base64.NO_WRAP), privateK != null ? Base64.encodeToString(privateK, Base64.NO_WRAP): "");
        }

        // Null when the selected store holds no pair.
        return null;
    }
}
