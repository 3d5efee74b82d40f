package com.peldavik.data.localstore;

import java.io.IOException;

/** The commit id of an erasure-coded object on disk is not the one the request expects. */
public class CommitIdMismatchException extends IOException {

    /**
     * Only a message is kept; neither commit id is stored as a field.
     */
    public CommitIdMismatchException(String message) {
        super(message);
    }
}
