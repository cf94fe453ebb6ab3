package org.lorrefen.apager.android2.ui.helper;

import android.content.Context;
import android.content.res.Configuration;
import android.preference.PreferenceManager;

import java.util.Locale;

/**
 * Applies the language chosen in the settings (a language code such as "de" or "en") to a context.
 * Without a choice the device's language stays.
 */
public class LocaleChanger {

    /**
     * Wraps a base context in attachBaseContext, so the resources of the wrapped application,
     * activity or service resolve in the chosen language.
     */
    public static Context onAttach(Context context) {
        return setLocale(context, getLanguage(context));
    }

    public static String getLanguage(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getString("pref_key_locale", Locale.getDefault().getLanguage());
    }

    /**
     * @return a context whose configuration carries the given language
     */
    public static Context setLocale(Context context, String language) {
        Locale locale = new Locale(language);
        Locale.setDefault(locale);

        Configuration configuration = new Configuration(context.getResources().getConfiguration());
        configuration.setLocale(locale);
        return context.createConfigurationContext(configuration);
    }
}
