/*
 * Performs a plain GET on the given address and returns the response body as one string, or "" if
 * any I/O step fails.
 */
package org.lorrefen.apager.android2.services.helper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;

import org.lorrefen.apager.android2.logging.MyLogger;

public class HttpUtil {

    private static final String TAG = HttpUtil.class.getName();

    public static String getHttp(String address) {
        try {
            URL url = new URL(address);
            URLConnection uc = url.openConnection();
            uc.setDoOutput(false);

            // Process the response.
            BufferedReader reader = new BufferedReader(new InputStreamReader(uc.getInputStream()));
            StringBuilder result = new StringBuilder();
            String line = null;
            try {
                while ((line = reader.readLine()) != null) {
                    result.append(line);
                }
            } finally {
                reader.close();
            }
            MyLogger.v(TAG, result.toString());
            return result.toString();

        } catch (IOException e) {

            MyLogger.e(TAG, "Error: " + e.getMessage());
            // An empty body and a failed request both return "", so callers cannot tell them
            // apart.
            return "";
        }

    }

}
