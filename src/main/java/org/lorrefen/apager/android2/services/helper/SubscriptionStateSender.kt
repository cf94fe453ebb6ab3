/*
 * Stores the smart home purchase flag and reports it. The new flag is compared with the stored
 * preference and written first. Only on a change, or when forced, is a license-state request built
 * from stored account preferences, serialised with Gson and sent as an HTTPS PUT through
 * HttpRxHelper.
 */
package org.lorrefen.apager.android2.services.helper

import android.content.Context

import androidx.preference.PreferenceManager

import com.google.gson.Gson

import de.jaldavo.cloud.services.legacy_gae.requests.SmartHomeLicenseStateRequestBuilder
import de.jaldavo.firemergency.push.data.enums.EDeviceType

import java.time.Instant

import okhttp3.HttpUrl
import okhttp3.MediaType
import okhttp3.Request
import okhttp3.RequestBody

import org.lorrefen.apager.android2.ApagerApp
import org.lorrefen.apager.android2.logging.MyLogger
import org.lorrefen.apager.android2.services.reactive.HttpRxHelper
import org.lorrefen.apager.android2.ui.SettingsActivity

/**
 * Keeps the purchase state of the smart home (webhooks) extension: stored in
 * pref_key_extension_smarthome_purchased, which gates the webhooks, and reported to the backend.
 */
object SubscriptionStateSender {
    private val TAG: String = SubscriptionStateSender::class.java.simpleName

    /**
     * The backend is told when the state changed, and always when forceBackendUpdate is set (a
     * purchase made by the user). The request runs in the background; its result is only logged.
     */
    fun updateLocallyAndOnBackend(context: Context, purchased: Boolean, forceBackendUpdate: Boolean) {
        val prefs = PreferenceManager.getDefaultSharedPreferences(context)
        // Compared before the write below, with a missing preference read as false. A first call
        // with purchased=false therefore counts as no change.
        val changed = prefs.getBoolean(SettingsActivity.PREF_KEY_EXTENSION_SMARTHOME_PURCHASED, false) != purchased
        MyLogger.i(TAG, "Smart home extension purchased: $purchased (changed: $changed)")
        // apply() writes to disk asynchronously but updates the in-memory value at once, so later
        // reads in this process see the new flag.
        prefs.edit().putBoolean(SettingsActivity.PREF_KEY_EXTENSION_SMARTHOME_PURCHASED, purchased).apply()

        if (!changed && !forceBackendUpdate) {
            return
        }

        // A missing email or authentication id is sent as an empty string. The detection time is
        // the current Instant in ISO-8601 form.
        val licenseStateRequest = SmartHomeLicenseStateRequestBuilder.aSmartHomeLicenseStateRequest()
            .withApagerPro(prefs.getString("user_email", ""))
            .withAuthenticationId(prefs.getString("sensitive_pref_key_user_provided_authID", ""))
            .withLicensed(purchased)
            .withDetectionDateTimeString(Instant.now().toString())
            .withDeviceType(EDeviceType.ANDROID)
            .build()

        val body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), Gson().toJson(licenseStateRequest))
        // The host is the app's backend base without a scheme. The scheme is fixed to https here,
        // and smartHomeLicenseState becomes the path.
        val url = HttpUrl.Builder()
            .scheme("https")
            .host(ApagerApp.getAppEngineBaseURIWithoutSchemeHTTPS(context))
            .addPathSegments("smartHomeLicenseState")
            .build()

        // response.use closes the response on both status paths, and network errors reach the
        // second handler instead.
        HttpRxHelper.httpRequest(Request.Builder().url(url).put(body).build())
            .subscribe({ response ->
                response.use {
                    if (it.isSuccessful) {
                        MyLogger.i(TAG, "Smart home license state sent to backend")
                    } else {
                        // A status outside 200–299 is only logged with its code. The local
                        // preference keeps the value already written.
                        MyLogger.w(TAG, "Backend refused smart home license state: ${it.code()}")
                    }
                }
            }, { throwable ->
                MyLogger.e(TAG, "Error while sending smart home license state", throwable)
            })
    }
}
