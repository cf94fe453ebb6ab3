/*
 * Unchecked exception for failed HTTP calls. It keeps the numeric error code and builds a fixed
 * message, so callers can branch on getErrorCode.
 */
package org.lorrefen.apager.android2.model;

import java.util.Locale;

import org.apache.commons.lang3.StringUtils;

/**
 * Is thrown when HTTPEndPoints are called and something goes wrong.
 *
 */
public class HTTPCallException extends RuntimeException
{
    private final int errorCode;

    public HTTPCallException(final int errorCode, final String msg)
    {
        // A null or blank msg is replaced by "N/A". For example, errorCode 404 with msg "" gives
        // "Call failed with errorCode 404 and message N/A". Locale.US keeps the number formatting
        // independent of the device locale.
        super(String.format(Locale.US, "Call failed with errorCode %d and message %s", errorCode, StringUtils.isBlank(msg) ? "N/A" : msg));
        this.errorCode = errorCode;
    }

    public int getErrorCode()
    {
        return errorCode;
    }

    @Override public String toString()
    {
        // Combines the stored code with the formatted message built in the constructor.
        return "HTTPCallException{" +
                "errorCode=" + errorCode +
                "message=" + this.getMessage() +
                '}';
    }
} // class HTTPCallException
