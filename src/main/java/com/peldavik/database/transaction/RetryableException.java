/*
 * Checked exception for failures a caller may retry, such as latch timeouts.
 */
package com.peldavik.database.transaction;

public class RetryableException extends Exception {
    private static final long serialVersionUID = 1L;

    public RetryableException() {
        super();
    }

    public RetryableException(String message) {
        super(message);
    }
}
