/*
 * Carries either the water points found or an error text to show instead; the no-argument
 * constructor gives an error-free result, while the string constructor sets the error flag and
 * text.
 */
package com.jalrenia.wasserkarte_plugin;

import java.util.ArrayList;
import java.util.List;

/**
 * The water points found, or the error text shown instead of them.
 */
public class WasserentnahmestelleResult {
    /**
     * Initialised empty so callers can add to it directly.
     */
    private List<Wasserentnahmestelle> wasserentnahmestellen = new ArrayList<>();
    private boolean errorOccurred;
    private String errorString;

    public WasserentnahmestelleResult() {
    }

    public WasserentnahmestelleResult(String errorString) {
        this.errorOccurred = true;
        this.errorString = errorString;
    }

    public List<Wasserentnahmestelle> getWasserentnahmestellen() {
        return wasserentnahmestellen;
    }

    public boolean isErrorOccurred() {
        return errorOccurred;
    }

    public String getErrorString() {
        return errorString;
    }
}
