package com.peldavik.foundation;

import java.io.IOException;

/** A frame of a checksummed frame channel whose header or footer is broken. */
public class FrameFormatException extends IOException {

    private static final long serialVersionUID = 1L;

    public FrameFormatException(String message) {
        super(message);
    }
}
