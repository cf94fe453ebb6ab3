/*
 * Makes sure the device has a key pair and sends its public key to the server once.
 * handleKeyTransfer checks a preference flag. If the key has not been sent, it loads or generates
 * the key on the computation scheduler, chains that into transferPublicKey's HTTP PUT, and records
 * the outcome in the same flag on the main thread. Whenever the keystore fails, key handling falls
 * back to KeystoreUtil's alternative mode and saves that in pref_keystore_broken, so later calls
 * start in that mode.
 */
package org.lorrefen.apager.android2.services.helper;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.jaldavo.security.keystore.KeystoreUtil;
import com.google.gson.Gson;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.HashMap;
import java.util.Map;

import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.lorrefen.apager.android2.ApagerApp;
import org.lorrefen.apager.android2.logging.MyLogger;
import org.lorrefen.apager.android2.services.reactive.HttpRxHelper;

public class PublicKeyTransfer {

    private static final String TAG = PublicKeyTransfer.class.getName();

    private Context context;
    private SharedPreferences prefs;

    public PublicKeyTransfer(Context context) {
        this.context = context.getApplicationContext();
        this.prefs = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public void handleKeyTransfer() {
        boolean keyTransferred = prefs.getBoolean("pref_key_public_key_successfully_transferred", false);
        // Once the flag is true this method does nothing. ReRegistrationHelper removes the flag,
        // which makes it read false again.
        if (!keyTransferred) {

            final boolean keyStoreBroken = prefs.getBoolean("pref_keystore_broken", false);
            if (keyStoreBroken) {
                MyLogger.w(TAG, "KeyStore is broken on this device. Using alternative storage mechanism");
            }
            // The subscription is not returned, so the caller can neither wait for it nor cancel
            // it.
            generateKeyPairReturnPublicKeyBase64AsObservable(keyStoreBroken)
                .flatMap(this::transferPublicKey)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(r -> {
                    MyLogger.i(TAG, "Successfully sent Public Key to the Server");
                    prefs.edit().putBoolean("pref_key_public_key_successfully_transferred", true).apply();
                }, e -> {
                    // On any error, whether from key handling or the request, the flag stays false
                    // and the next call retries the whole chain.
                    prefs.edit().putBoolean("pref_key_public_key_successfully_transferred", false).apply();
                    MyLogger.e(TAG, "Error while trying to send Public Key to the Server", e);
                });
        } else {
            MyLogger.d(TAG, "No need to generate or transfer RSA Public Key. This has already be done.");
        }
    }

    /**
     * synchronized, so two callers on one instance cannot generate key pairs at the same time.
     */
    public synchronized String generateKeyPairReturnPublicKeyBase64(boolean keyStoreBroken) throws Exception {

        KeystoreUtil keystoreUtil;
        try {
            keystoreUtil = new KeystoreUtil(context, keyStoreBroken);
        } catch (Exception e) {
            MyLogger.e(TAG, "KeyStore cannot be loaded - setting KeyStore broken: " + e.getMessage(), e);
            prefs.edit().putBoolean("pref_keystore_broken", true).apply();
            // If construction fails, the code switches to the alternative mode and saves that
            // choice.
            keystoreUtil = new KeystoreUtil(context, true);
        }
        if (keystoreUtil.isKeyPairAvailable()) {
            MyLogger.i(TAG, "No need to generate KeyPair, already there");
        } else {
            long now = System.currentTimeMillis();
            try {
                keystoreUtil.generateKeyPair();
                // A generation that reports success but leaves no usable pair is treated as a
                // failure too.
                if (!keystoreUtil.isKeyPairAvailable()) {
                    throw new IllegalStateException("KeyPair cannot be loaded although generated successfully");
                }
            } catch (Exception e) {
                MyLogger.e(TAG, "KeyPair generation failed - setting KeyStore broken: "+ e.getMessage(), e);
                prefs.edit().putBoolean("pref_keystore_broken", true).apply();

                keystoreUtil = new KeystoreUtil(context, true);
                // This retry has no catch of its own; if it throws, the exception goes to the
                // caller or to the Observable's error path.
                keystoreUtil.generateKeyPair();
            }
            long now2 = System.currentTimeMillis();

            MyLogger.i(TAG, "Generating keyPair took: " + (now2 - now) + "ms");
        }

        String publicKey = keystoreUtil.getKeyPairBase64().getPublicKey();

        // The public key is stored in preferences whether it was just generated or already
        // existed.
        prefs.edit().putString("pref_key_public_key_readonly", publicKey).apply();

        return publicKey;
    }

    public Observable<String> generateKeyPairReturnPublicKeyBase64AsObservable(boolean keyStoreBroken) {
        // fromCallable defers the work until subscription and turns a thrown exception into
        // onError.
        return Observable.fromCallable( () -> generateKeyPairReturnPublicKeyBase64(keyStoreBroken))
                .subscribeOn(Schedulers.computation());
    }

    public Observable<Response> transferPublicKey(String publicKey) {
        // commit writes synchronously, so the flag is false before the request starts. This method
        // runs on the computation thread, because flatMap calls it from the upstream emission.
        prefs.edit().putBoolean("pref_key_public_key_successfully_transferred", false).commit();

        // This local variable shadows the field but reads the same default preferences.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String email = prefs.getString("user_email", "");
        String authId = prefs.getString("sensitive_pref_key_user_provided_authID", "");

        Map<String, String> data = new HashMap<>();
        data.put("email", email);
        data.put("publicKey", publicKey);
        data.put("authentificationId", authId);
        data.put("deviceType", "ANDROID");
        Gson gson = new Gson();
        String jsonData = gson.toJson(data);
        MediaType JSON = MediaType.parse("application/json; charset=utf-8");
        RequestBody body = RequestBody.create(JSON, jsonData);

        // Builds an https URL with the configured host and the path pushDeviceRegistration;
        // HttpUrl.Builder accepts only a bare host name there.
        HttpUrl url = new HttpUrl.Builder()
                .scheme("https")
                .host(ApagerApp.getAppEngineBaseURIWithoutSchemeHTTPS(context))
                .addPathSegments("pushDeviceRegistration")
                .build();

        return HttpRxHelper.httpRequest(new Request.Builder().url(url).put(body).build());
    }
}
