package com.peldavik.data.metadata;

import com.peldavik.bridge.DirectIoFile;
import com.peldavik.foundation.ChecksummedFrameChannel;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.proto.Metrics;
import com.peldavik.proto.Storage.FileVersionMetadata;
import com.peldavik.proto.Storage.FileVersionMetadata.PersistentFormat;
import com.peldavik.proto.Storage.FleaseMetadata;
import com.peldavik.metrics.Counter2;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Implementation of the MetadataFile interface that can persist file metadata
 * into a single file. All the bytes are accessed through direct file IO.
 *
 */

public class SingleFileMetadataStore implements MetadataFile {
    
    /**
     * Shared with OverflowMetadataStore, so both store types count into the same metrics.
     */
    static final Counter2 metadataUpdates = new Counter2("/osd/storage/metadata_updates",
        Metrics.MetricDescription.Unit.NO_UNIT, "File metadata update operations");
    
    static final Counter2 versionUpdates = new Counter2("/osd/storage/mversion_updates",
        Metrics.MetricDescription.Unit.NO_UNIT, "Object version update operations");
    
    /**
     * Every metadata written here is stamped with this format unless it already has one.
     */
    private static final PersistentFormat persistentFormat = PersistentFormat.V1_METADATA_FILE;
     
    /**
     * The offset in the file in bytes at which we store the flease segment.
     */
    public static final int FLEASE_OFFSET = 0;
    
    /**
     * The offset in the file in bytes at which we store the metadata.
     */
    public static final int METADATA_OFFSET = 64;
    
    /**
     * The offset in the file in bytes at which we store the object versions.
     * The space between METADATA_OFFSET and this offset is reserved for the
     * metadata.
     */
    public static final int OBJECT_VERSIONS_OFFSET = 2048;

    private static final int NO_FLAGS = 0;
    private static final int OPEN_FLAGS = 2;
    private static final int CREATE_FLAGS = 66;

    private final String path;
    private DirectIoFile file;
    private ChecksummedFrameChannel segments;
    
    private volatile boolean dirty;

    public SingleFileMetadataStore(String path) {
        this.path = path;
    }

    @Override
    public boolean openReadWrite() throws FileNotFoundException {
        assert file == null;
        assert segments == null;
        boolean created = false;
        try {
            // A FileNotFoundException leaves file null, and the file is then created with
            // CREATE_FLAGS.
            file = DirectIoFile.open(path, OPEN_FLAGS);
        } catch (FileNotFoundException ex) {
            // Create the file.
            created = true;
        }
        if (file == null) {
            assert created;
            file = DirectIoFile.open(path, CREATE_FLAGS);
        }
        
        segments = new ChecksummedFrameChannel(new DirectIoFileChannel(file));
        // Tells the caller whether a new, empty file was created.
        return created;
    }
    
    @Override
    public void openReadOnly() throws FileNotFoundException {
        assert file == null;
        assert segments == null;
        // Read-only open does not create the file; it fails if the file is missing.
        file = DirectIoFile.open(path, NO_FLAGS);
        segments = new ChecksummedFrameChannel(new DirectIoFileChannel(file));
    }
    
    @Override
    public void close() {
        if (file != null && file.exists()) {
            file.close();
        }
        segments = null;
        file = null;
    }
    
    @Override
    public boolean hasFlease() throws IOException {
        return segments.readFrameLength(FLEASE_OFFSET) > 0;
    }

    @Override
    public boolean hasMetadata() throws IOException {
        return segments.readFrameLength(METADATA_OFFSET) > 0;
    }

    @Override
    public FleaseMetadata readFlease() throws IOException {
        try {
            // read flease portion of the MetadataFile
            return FleaseMetadata.parseFrom(segments.readBlock(FLEASE_OFFSET));
        } catch (IOException ex) {
            Logging.logMessage(Logging.LEVEL_WARN, this,
                    "Reading flease segment from file %s failed.", path);
            throw ex;
        }
    }

    @Override
    public FileVersionMetadata readMetadata() throws IOException {
        try {
            return FileVersionMetadata.parseFrom(segments.readBlock(METADATA_OFFSET));
        } catch (IOException ex) {
            Logging.logMessage(Logging.LEVEL_WARN, this,
                    "Reading metadata segment from file %s failed.", path);
            throw ex;
        }
    }

    @Override
    public byte[] readObjectVersions() throws IOException {
        try {
            return segments.readBlock(OBJECT_VERSIONS_OFFSET);
        } catch (IOException exc) {
            final long[] fsstat = file.stat();
            // A file shorter than the offset never held object versions, so empty versions are
            // returned instead of an error.
            if (fsstat[0] < OBJECT_VERSIONS_OFFSET) {
                // the file is smaller than OBJECT_VERSIONS_OFFSET, so the
                // object versions were never persisted.
                Logging.logMessage(Logging.LEVEL_WARN, this, "Reading object versions from file %s failed. "
                    + "Object versions were never written. The file will be recovered automatically.", path);
                return EMPTY_OBJECT_VERSIONS;
            } else {
                Logging.logMessage(Logging.LEVEL_WARN, this, "Reading object versions from file %s failed.", path);
                throw exc;
            }
        }
    }

    @Override
    public void writeFlease(FleaseMetadata fleaseMetadata) {
        // Capped at 64 bytes, the space before METADATA_OFFSET.
        segments.writeBytes(FLEASE_OFFSET, fleaseMetadata.toByteArray(), 64);
        dirty = true;
        metadataUpdates.add(1.0);
    }

    @Override
    public void writeMetadata(FileVersionMetadata metadata) {
        
        assert (!metadata.hasPersistentFormat() ||
                    metadata.getPersistentFormat() == persistentFormat);
        
        if (!metadata.hasPersistentFormat()) {
            metadata = metadata.toBuilder().setPersistentFormat(persistentFormat).build();
        }
        
        // 2048 - 64 = 1984 bytes available for metadata.
        final int maxFrameLength = OBJECT_VERSIONS_OFFSET - METADATA_OFFSET;
        segments.writeBytes(METADATA_OFFSET, metadata.toByteArray(), maxFrameLength);
        dirty = true;
        metadataUpdates.add(1.0);
    }

    /**
     * Updates the object versions that are persisted along with the file
     * metadata.
     *
     * @param objectVersions object version metadata as serialized byte array
     */
    @Override
    public void writeObjectVersions(byte[] objectVersions) {
        // Object versions are the last segment, so the frame may grow to this limit.
        final int maxFrameLength = 268435455;
        segments.writeBytes(OBJECT_VERSIONS_OFFSET, objectVersions, maxFrameLength);
        dirty = true;
        versionUpdates.add(1.0);
    }

    @Override
    public void flush() {
        if (dirty) {
            // Cleared before flushing, so writes during the flush are not lost from the next
            // flush.
            dirty = false;
	    file.flush(false);
        }
    }
}
