/*
 * Immutable reply a module hands to a JS callback; the host and tests turn it into JSON through
 * its getters as success, message and data.
 */
package com.pelrevex.plugin.mopria.model;

/**
 * The answer handed to a JS callback: whether the call succeeded, a message, and optional data.
 */
public class Result<T> {
    private final boolean success;
    private final String message;
    private final T data;

    /**
     * Leaves data null for answers that carry only a verdict.
     */
    public Result(boolean success, String message) {
        this(success, message, null);
    }

    public Result(boolean success, String message, T data) {
        this.success = success;
        this.message = message;
        this.data = data;
    }

    public boolean isSuccess() {
        return success;
    }

    public String getMessage() {
        return message;
    }

    public T getData() {
        return data;
    }
}
