package com.peldavik.metadata.lucene;

import com.peldavik.constants.BooleanConstant;

import java.io.IOException;

/**
 * Opens the Lucene file indexes of the volume databases of one device, each in its own folder under
 * the device's index directory.
 */
public class LuceneIndexManager {

    /**
     * Off unless the setting is turned on.
     */
    public static final BooleanConstant ENABLED = new BooleanConstant("metadata.lucene.enabled", false);

    private final String indexDirectory;

    public LuceneIndexManager(String indexDirectory) {
        this.indexDirectory = indexDirectory;
    }

    /** Opens (or creates) the index of the volume database of the given id. */
    public LuceneIndexer openIndexer(String volumeUuid) throws IOException {
        // Opens anew on every call; the volume id picks the folder under indexDirectory.
        return LuceneIndexer.openOnDisk(indexDirectory, volumeUuid);
    }
}
