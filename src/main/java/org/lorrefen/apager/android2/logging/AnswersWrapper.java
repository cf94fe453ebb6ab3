/*
 * Sends custom analytics events through the Answers singleton. Before each event is sent, it is
 * stamped with a fixed version code and the device's SDK level, manufacturer and model.
 */
package org.lorrefen.apager.android2.logging;

import android.os.Build;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;

public class AnswersWrapper {

    public static void logCustom(CustomEvent event) {
        addCustomEventAttributes(event);
        Answers.getInstance().logCustom(event);
    }

    /**
     * This mutates the caller's event in place, so the attributes are present before logCustom
     * hands it on.
     */
    private static void addCustomEventAttributes(CustomEvent event) {
        event.putCustomAttribute("App Version Code", Integer.toString(233));
        event.putCustomAttribute("Android Version", Integer.toString(Build.VERSION.SDK_INT));
        event.putCustomAttribute("Manufacturer", Build.MANUFACTURER);
        event.putCustomAttribute("Model", Build.MODEL);
    }

}
