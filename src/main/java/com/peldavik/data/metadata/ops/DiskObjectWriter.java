package com.peldavik.data.metadata.ops;

import com.peldavik.data.metadata.FileLoadException;
import com.peldavik.foundation.ErrorResponseException;

import java.io.IOException;

/**
 * Writes an object that was loaded from another replica to the local disk; the replica handler
 * decides when, once the object arrived.
 */
public interface DiskObjectWriter {
    /**
     * @return false when the object was dropped as outdated or truncated away, true once it is on
     *     disk
     */
    boolean writeToDisk() throws FileLoadException, ErrorResponseException, IOException;
}
