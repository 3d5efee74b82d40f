package com.peldavik.foundation;

import java.io.IOException;

/** A frame whose data does not match its checksum. */
public class ChecksumMismatchException extends IOException {

    private static final long serialVersionUID = 1L;

    /**
     * An IOException, so it travels through read paths that declare IOException.
     */
    public ChecksumMismatchException(String message) {
        super(message);
    }
}
