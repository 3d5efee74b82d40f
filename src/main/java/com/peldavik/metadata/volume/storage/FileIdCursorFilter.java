package com.peldavik.metadata.volume.storage;

import com.peldavik.metadata.volume.index.FileIdEntry;

/**
 * Chooses the entries of the file id index a cursor returns; the others are skipped.
 */
public interface FileIdCursorFilter {

    /**
     * Return true to keep the entry; false skips it and the cursor goes on with the next.
     */
    boolean accept(FileIdEntry entry);
}
