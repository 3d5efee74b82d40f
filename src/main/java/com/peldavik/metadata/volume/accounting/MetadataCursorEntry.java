package com.peldavik.metadata.volume.accounting;

import com.peldavik.metadata.index.table.FileIdKeys;

/**
 * One entry of the dynamic file metadata index as a cursor returns it.
 */
public class MetadataCursorEntry {

    private final byte[] key;

    public MetadataCursorEntry(byte[] key) {
        this.key = key;
    }

    public long getFileId() {
        // The file id is decoded from the key on each call.
        return FileIdKeys.fromKey(key);
    }
}
