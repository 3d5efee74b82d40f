package com.peldavik.data.metadata;

import java.io.IOException;

/** A data or metadata file of a replica could not be deleted. */
public class FileDeleteException extends IOException {

    public FileDeleteException(Object source, String path, Throwable cause) {
        // The message names the class of the deleting object, not the object itself.
        super(source.getClass().getSimpleName() + ": cannot delete " + path, cause);
    }
}
