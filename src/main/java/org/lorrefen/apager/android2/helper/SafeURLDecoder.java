package org.lorrefen.apager.android2.helper;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import org.apache.commons.lang3.StringUtils;
import org.lorrefen.apager.android2.logging.CrashlyticsWrapper;
import org.lorrefen.apager.android2.logging.MyLogger;

public class SafeURLDecoder {

    private static final String TAG = SafeURLDecoder.class.getName();

    /**
     * Never throws. It returns the decoded string, the input unchanged, or null for a null input.
     */
    public static String decode(String stringToDecode) {
        try {
            return URLDecoder.decode(stringToDecode, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // Thrown if the named encoding is not supported - return the string unchanged
        } catch (Exception e) {
            MyLogger.e(TAG,"Error while URL decoding string: " + stringToDecode);
            CrashlyticsWrapper.log("Error while URL decoding string: " + (StringUtils.isNotBlank(e.getMessage())?e.getMessage():""));
            // As workaround escape all % chars that do not start a valid escape sequence and decode again.
            if (e instanceof IllegalArgumentException) {
                try {
                    // Escapes only the % signs not followed by two hex digits. For example, "50%"
                    // becomes "50%25" and decodes back to "50%", while "%41" still decodes to "A".
                    String stringAfterReplacing = stringToDecode.replaceAll("%(?![0-9a-fA-F]{2})", "%25");
                    stringToDecode = URLDecoder.decode(stringAfterReplacing, "UTF-8");
                    MyLogger.i(TAG, "Successfully URL decoded string after replacing illegal chars: " + stringToDecode);
                } catch (Exception ex) {
                    // give up and return the string as it is
                }
            }
        }
        return stringToDecode;
    }
}
