package com.peldavik.data.metadata;

/**
 * The metadata of a file replica failed its consistency check while the file was loaded: the
 * replica is considered corrupt.
 */
public class FileLoadException extends Exception {

    /**
     * Checked and not an IOException, so a corrupt replica is handled apart from I/O failures.
     */
    public FileLoadException(String message) {
        super(message);
    }
}
