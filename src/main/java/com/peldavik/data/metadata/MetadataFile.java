package com.peldavik.data.metadata;

import com.peldavik.proto.Storage.FileVersionMetadata;
import com.peldavik.proto.Storage.FleaseMetadata;

import java.io.IOException;

/**
 * The persisted metadata of one file replica: its flease state, its file metadata and its object
 * versions, each kept in a checksummed segment.
 */
public interface MetadataFile {

    /** Object versions of a file whose versions were never written. */
    byte[] EMPTY_OBJECT_VERSIONS = new byte[0];

    /**
     * Opens the store for reading and writing, creating it if needed.
     *
     * @return whether a new, empty store was created.
     */
    boolean openReadWrite() throws IOException;

    /** Opens an existing store for reading; fails if it does not exist. */
    void openReadOnly() throws IOException;

    void close();

    boolean hasFlease() throws IOException;

    /**
     * Lets a caller check before readMetadata() on a store that may lack that segment.
     */
    boolean hasMetadata() throws IOException;

    FleaseMetadata readFlease() throws IOException;

    FileVersionMetadata readMetadata() throws IOException;

    /** The serialized object versions; {@link #EMPTY_OBJECT_VERSIONS} if none were written. */
    byte[] readObjectVersions() throws IOException;

    /**
     * Writes declare no IOException, unlike the reads.
     */
    void writeFlease(FleaseMetadata fleaseMetadata);

    void writeMetadata(FileVersionMetadata metadata);

    /**
     * flush() only forces the flease and metadata segments, so object versions are not covered by
     * it.
     */
    void writeObjectVersions(byte[] objectVersions);

    /** Forces written flease and metadata segments to disk. */
    void flush();
}
