package com.peldavik.bridge;

/**
 * Stand-in for the error the native library (see {@link Bridge}) raises when a system call fails:
 * it carries the call's errno. The Java stand-ins map the I/O errors they see onto errno values.
 */
public class PlatformException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    private final int errno;

    public PlatformException(int errno, String message, Throwable cause) {
        super(message + " (errno " + errno + ")", cause);
        this.errno = errno;
    }

    public int getErrno() {
        return errno;
    }

    /** The errno a failed Java I/O call stands for: ENOENT, EACCES, EEXIST or else EIO. */
    static PlatformException of(String what, java.io.IOException e) {
        // Other failures all give EIO here, not the call's own errno.
        int errno = 5; // EIO
        if (e instanceof java.nio.file.NoSuchFileException || e instanceof java.io.FileNotFoundException) {
            errno = 2; // ENOENT
        } else if (e instanceof java.nio.file.AccessDeniedException) {
            errno = 13; // EACCES
        } else if (e instanceof java.nio.file.FileAlreadyExistsException) {
            errno = 17; // EEXIST
        }
        return new PlatformException(errno, what + ": " + e.getMessage(), e);
    }
}
