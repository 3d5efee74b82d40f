package com.peldavik.metadata.index;

import com.peldavik.metadata.volume.MetadataLayout;

/**
 * Tells the indexes of a volume database apart by their index id, as {@link MetadataLayout} numbers
 * them for the supported layouts.
 */
public final class IndexIds {

    private IndexIds() {
    }

    /** The directory tree index (records of DirectoryTreeIndexEntry, keyed by parent id and name). */
    public static boolean isFirstLayoutKind(int indexId) {
        // Only the layout-7 number identifies the tree index here.
        return indexId == MetadataLayout.toDbLayoutVersion(MetadataLayout.LAYOUT_VERSION_7);
    }

    /** The file id index (records of FileIdIndexEntry, keyed by file id), in either layout. */
    public static boolean isSecondLayoutKind(int indexId) {
        // Both layouts' file index numbers match, so volumes of either layout are recognized.
        return indexId == MetadataLayout.getFileIndexVersion(MetadataLayout.LAYOUT_VERSION_6)
                || indexId == MetadataLayout.getFileIndexVersion(MetadataLayout.LAYOUT_VERSION_7);
    }
}
