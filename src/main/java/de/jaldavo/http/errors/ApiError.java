package de.jaldavo.http.errors;

/**
 * Error body a service returns instead of the requested object: a status, the time of the error,
 * a message and an optional debug message.
 */
public class ApiError {

    private String status;
    private String timestamp;
    private String message;
    private String debugMessage;

    public String getStatus() {
        return status;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public String getMessage() {
        return message;
    }

    public String getDebugMessage() {
        return debugMessage;
    }
}
