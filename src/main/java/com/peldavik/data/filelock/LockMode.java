package com.peldavik.data.filelock;

/**
 * The file lock an operation needs: none, a read lock (always granted) or a write lock (granted
 * to the holder of the file's EC lease, see {@link FileLockManager#canAcquireLock}).
 */
public enum LockMode {
    /**
     * The operation takes no file lock.
     */
    NONE,
    READ,
    WRITE
}
