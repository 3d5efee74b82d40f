package com.peldavik.foundation.json;

/** A text that is no valid JSON, or a value that cannot be written as JSON. */
public class JSONException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * Carries the library's exception as cause; the message says what failed.
     */
    public JSONException(String message, Throwable cause) {
        super(message, cause);
    }
}
