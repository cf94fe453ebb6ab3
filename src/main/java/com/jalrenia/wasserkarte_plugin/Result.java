package com.jalrenia.wasserkarte_plugin;

/**
 * Outcome of a background task: its result, whether it succeeded, and an error code.
 */
public class Result<T> {
    private final T result;
    private final boolean success;
    private final int errorCode;

    public Result(T result, boolean success, int errorCode) {
        this.result = result;
        this.success = success;
        this.errorCode = errorCode;
    }

    public T getResult() {
        return result;
    }

    public boolean isSuccess() {
        return success;
    }
}
