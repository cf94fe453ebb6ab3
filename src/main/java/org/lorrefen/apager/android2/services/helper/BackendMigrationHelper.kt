package org.lorrefen.apager.android2.services.helper

import android.content.Context

import androidx.preference.PreferenceManager

import org.lorrefen.apager.android2.logging.MyLogger

/**
 * Helper to handle new Backend hostname value received to switch to a new GAE project
 */
object BackendMigrationHelper {
    /**
     * Hosts are stored and returned without a scheme. The "do-not-change" marker makes the stored
     * values empty so that this default applies.
     */
    val TAG: String = BackendMigrationHelper::class.java.simpleName

    // Default BackEnd /  Cloud Hosting host name
    private const val GAE_DEFAULT_HOST = "service-host.example"

    // Response Header value when nothing has changed
    private const val RESPONSE_HEADER_VALUE_DO_NOT_CHANGE = "do-not-change"

    /**
     * Check and set response header value of backend (GAE)
     * Set values to default host, if value is not available
     */
    fun checkAndSetNewUrl(context: Context, newUrl: String) {
        // nothing received
        if (newUrl.isNullOrBlank()) {
            MyLogger.d(TAG, "Backend not changed. Response Header Value is empty")
            return
        }

        val defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)

        // if not changed / header response value to standard value
        if (newUrl == RESPONSE_HEADER_VALUE_DO_NOT_CHANGE) {
            // The marker clears both stored keys instead of keeping them. After this,
            // getBackendHost returns GAE_DEFAULT_HOST until a new URL arrives.
            MyLogger.d(TAG, "Response Header Value is: $newUrl. Resetting to this version's default backend host: $GAE_DEFAULT_HOST")

            defaultSharedPreferences.edit().apply {
                putString("PREF_KEY_GAE_URL_FROM_HEADER_FULL", "")
            }.apply()

            defaultSharedPreferences.edit().apply {
                putString("PREF_KEY_GAE_URL_FROM_HEADER_NO_SCHEME", "")
            }.apply()
            return
        }

        val newUrlNoSchemeValue = newUrl.replace("https://", "")

        // Check if value is changed
        if (defaultSharedPreferences.getString("PREF_KEY_GAE_URL_FROM_HEADER_FULL", "") != newUrl) {
            // Only the full URL is compared. The no-scheme value is derived from it, so both keys
            // are rewritten together.
            defaultSharedPreferences.edit().apply {
                putString("PREF_KEY_GAE_URL_FROM_HEADER_FULL", newUrl)
            }.apply()

            defaultSharedPreferences.edit().apply {
                putString("PREF_KEY_GAE_URL_FROM_HEADER_NO_SCHEME", newUrlNoSchemeValue)
            }.apply()

            // Set new values
            MyLogger.i(TAG, "Set new values. New Backend full: '$newUrl'. New Backend without scheme: '$newUrlNoSchemeValue'")
        } else {
            MyLogger.d(TAG, "Backend URL received, but same as stored value. Do Nothing")
        }
    }

    /**
     * Gets the backend host to use without scheme
     * If no value is available, use default value backend host value
     */
    fun getBackendHost(context: Context): String {
        val state = PreferenceManager.getDefaultSharedPreferences(context)
            .getString("PREF_KEY_GAE_URL_FROM_HEADER_NO_SCHEME", "")

        // The empty string written on reset and any blank value both fall back to the default
        // host.
        return if (state.isNullOrBlank())
            GAE_DEFAULT_HOST
        else
            state
    }
}
