package de.jaldavo.http;

import de.jaldavo.http.errors.ApiError;

/**
 * Outcome of a call: either the parsed result, or the service's error object, or only the status
 * code of a response without a body.
 */
public class ApiResponse<T> {

    private T result;
    private ApiError error;
    private int statusCode;

    public ApiResponse(T result) {
        this.result = result;
    }

    public ApiResponse(ApiError error) {
        this.error = error;
    }

    public ApiResponse(int statusCode) {
        this.statusCode = statusCode;
    }

    public boolean hasApiError() {
        return error != null;
    }

    public ApiError getError() {
        return error;
    }

    public boolean hasResult() {
        return result != null;
    }

    public T getResult() {
        return result;
    }

    public int getStatusCode() {
        return statusCode;
    }
}
