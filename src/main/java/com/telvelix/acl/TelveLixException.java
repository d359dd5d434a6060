package com.telvelix.acl;

/**
 * Error answered by the TelveLix API: the server's error code and description, with the failed
 * call as the cause.
 */
public class TelveLixException extends RuntimeException {
    private final String error;
    private final String description;

    public TelveLixException(Throwable cause, String error, String description) {
        // The description doubles as the message, so getMessage and getDescription return the same
        // text.
        super(description, cause);
        this.error = error;
        this.description = description;
    }

    public String getError() {
        return error;
    }

    public String getDescription() {
        return description;
    }
}
