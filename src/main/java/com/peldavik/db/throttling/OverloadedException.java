package com.peldavik.db.throttling;

/**
 * Raised when a database refuses a request because it is overloaded; the caller answers with an
 * overload response so the client retries later.
 */
public class OverloadedException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    /**
     * Unchecked, so it can leave methods that declare no exceptions.
     */
    public OverloadedException(String message) {
        super(message);
    }
}
