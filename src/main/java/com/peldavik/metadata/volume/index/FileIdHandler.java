package com.peldavik.metadata.volume.index;

import com.peldavik.metadata.volume.AccessSession;
import com.peldavik.metadata.volume.storage.FileIdCursorFilter;

/**
 * A filter of the file id entries of a session that is first handed the session it works in.
 */
public interface FileIdHandler extends FileIdCursorFilter {

    /**
     * Called with the session before any entries are filtered.
     */
    void accept(AccessSession session);
}
