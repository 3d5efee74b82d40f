package com.peldavik.data.metadata;

import com.peldavik.bridge.DirectIoFile;
import com.peldavik.foundation.ChecksummedFrameChannel;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.proto.Storage.FileVersionMetadata;
import com.peldavik.proto.Storage.FileVersionMetadata.PersistentFormat;
import com.peldavik.proto.Storage.FleaseMetadata;
import com.peldavik.metrics.Counter2;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Implementation of the MetadataFile interface that keeps the file metadata in
 * a main file and stores object versions that do not fit into the main file in
 * a separate overflow file. All the bytes are accessed through direct file IO.
 */
public class OverflowMetadataStore implements MetadataFile {

    /**
     * Written into metadata that has no format set; metadata with any other format trips the
     * assert in writeMetadata.
     */
    private static final PersistentFormat persistentFormat = PersistentFormat.V2_METADATA_HEADER_4K;

    /**
     * uses the same metrics as SingleFileMetadataStore.
     */
    private static final Counter2 metadataUpdates = SingleFileMetadataStore.metadataUpdates;
    private static final Counter2 versionUpdates = SingleFileMetadataStore.versionUpdates;
    
    /**
     * The number of bytes at the end of the main file that are not used for
     * object versions. It must hold at least the minimal frame size.
     */
    private static final int TRAILER_SIZE = 16;
    
    /**
     * The offset in the file in bytes at which we store the flease segment.
     */
    static final int FLEASE_OFFSET = 0;
    
    /**
     * The offset in the file in bytes at which we store the metadata.
     */
    static final int METADATA_OFFSET = 64;
    
    /**
     * The offset in the file in bytes at which we store the object versions.
     * The space between METADATA_OFFSET and this offset is reserved for the
     * metadata.
     */
    static final int OBJECT_VERSIONS_OFFSET = 2048;
    
    private static final int NO_FLAGS = 0;
    /**
     * Used only when writing, so that the overflow file is created on first need.
     */
    private static final int CREATE_FLAGS = 66;
    private static final int OPEN_FLAGS = 2;
    private static final byte[] EMPTY_BYTES = new byte[0];
    
    /**
     * The main file at which we need to access the small metadata
     */
    private final DirectIoFile mainFile;
    
    /**
     * The separate file where overflowing bytes will be stored.
     */
    private DirectIoFile overflowFile;
    private final String path;
    private final long fileSize;

    private ChecksummedFrameChannel mainSegments;
    private ChecksummedFrameChannel overflowSegments;
    private volatile boolean dirty;
    private boolean readOnly;

    /**
     * fileSize is the fixed size of the main file. Object versions fill the space from
     * OBJECT_VERSIONS_OFFSET up to fileSize minus TRAILER_SIZE.
     */
    public OverflowMetadataStore(DirectIoFile mainFile, long fileSize, String path) {
        this.mainFile = mainFile;
        this.path = path;
        this.fileSize = fileSize;
        
        assert fileSize >= OBJECT_VERSIONS_OFFSET : fileSize;
    }

    @Override
    public boolean openReadWrite() {
        assert mainSegments == null;
        readOnly = false;

        // The main file is not opened here; mainFile is passed in by the caller.
        mainSegments = new ChecksummedFrameChannel(new DirectIoFileChannel(mainFile));
        assert overflowFile == null;
        try {
            // The overflow file is optional; without it, overflowSegments stays null until a write
            // needs it.
            overflowFile = DirectIoFile.open(path, OPEN_FLAGS);
            overflowSegments = new ChecksummedFrameChannel(new DirectIoFileChannel(overflowFile));
        } catch (FileNotFoundException ex) {
            // Ignore
        }
        // Returns true when the main file does not exist yet, which tells the caller it is a new
        // file.
        return !mainFile.exists();
    }

    @Override
    public void openReadOnly() {
        assert mainSegments == null;
        readOnly = true;

        mainSegments = new ChecksummedFrameChannel(new DirectIoFileChannel(mainFile));
        assert mainFile.exists();
        
        assert overflowFile == null;
        try {
            overflowFile = DirectIoFile.open(path, OPEN_FLAGS);
            overflowSegments = new ChecksummedFrameChannel(new DirectIoFileChannel(overflowFile));
        } catch (FileNotFoundException ex) {
            // Ignore
        }
    }
    
    private void openOverflowFile() {
        assert overflowFile == null;
        overflowFile = new DirectIoFile(path);
        overflowFile.open(readOnly ? NO_FLAGS : CREATE_FLAGS);
        overflowSegments = new ChecksummedFrameChannel(new DirectIoFileChannel(overflowFile));
    }

    @Override
    public void close() {
        // The file may have been removed meanwhile; close is then skipped.
        if (overflowFile != null && overflowFile.exists()) {
	    overflowFile.close();
        }
        mainSegments = null;
        overflowFile = null;
        overflowSegments = null;
    }

    @Override
    public boolean hasFlease() throws IOException {
        return mainSegments.readFrameLength(FLEASE_OFFSET) > 0;
    }

    @Override
    public boolean hasMetadata() throws IOException {
        return mainSegments.readFrameLength(METADATA_OFFSET) > 0;
    }

    @Override
    public FleaseMetadata readFlease() throws IOException {
        try {
            // read flease portion of the MetadataFile
            return FleaseMetadata.parseFrom(mainSegments.readBlock(FLEASE_OFFSET));
        } catch (IOException ex) {
            Logging.logMessage(Logging.LEVEL_WARN, this,
                    "Reading flease segment from file %s failed.", mainFile);
            throw ex;
        }
    }

    @Override
    public FileVersionMetadata readMetadata() throws IOException {
        try {
            return FileVersionMetadata.parseFrom(mainSegments.readBlock(METADATA_OFFSET));
        } catch (IOException ex) {
            Logging.logMessage(Logging.LEVEL_WARN, this,
                    "Reading metadata segment from file %s failed.", mainFile);
            throw ex;
        }
    }

    @Override
    public void writeFlease(FleaseMetadata flease) {
        // The flease frame is capped at 64 bytes so it cannot run into METADATA_OFFSET.
        mainSegments.writeBytes(FLEASE_OFFSET, flease.toByteArray(), 64);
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
        
        // 2048 - 64 = 1984 bytes, so the metadata frame cannot reach the object versions.
        final int maxFrameLength = OBJECT_VERSIONS_OFFSET - METADATA_OFFSET;
        mainSegments.writeBytes(METADATA_OFFSET, metadata.toByteArray(), maxFrameLength);
        dirty = true;
        metadataUpdates.add(1.0);
    }

    @Override
    public void flush() {
        if (dirty) {
            // Cleared before flushing, so a write that comes in during the flush marks the store
            // dirty again.
            dirty = false;
            
	    mainFile.flush(false);
            if (overflowFile != null) {
	        overflowFile.flush(false);
            }
        }
    }

    @Override
    public byte[] readObjectVersions() throws IOException {
        
        // For example, with fileSize 4096: 4096 - 2048 - 16 = 2032 bytes held in the main file.
        final long regionSize = fileSize - OBJECT_VERSIONS_OFFSET - TRAILER_SIZE;
        assert (regionSize % 8) == 0;
        
        byte[] buffer;
        try {
            buffer = mainSegments.readBlock(OBJECT_VERSIONS_OFFSET);
        } catch (IOException exc) {
            final long[] fsstat = mainFile.stat();
            // A main file shorter than the object versions offset never had versions written, so
            // empty versions are returned instead of an error.
            if (fsstat[0] < OBJECT_VERSIONS_OFFSET) {
                // the file is smaller than OBJECT_VERSIONS_OFFSET, so the
                // object versions were never persisted.
                Logging.logMessage(Logging.LEVEL_WARN, this, "Reading object versions from main file %s failed. "
                    + "Object versions were never written. The file will be recovered automatically.",
                    mainFile);
                return EMPTY_OBJECT_VERSIONS;
            } else {
                Logging.logMessage(Logging.LEVEL_WARN, this, "Reading object versions from main file %s failed. (fsize: %d)",
                    mainFile, fsstat[0]);
                throw exc;
            }
        }
        
        // The overflow file is only read when the main region was filled completely. A shorter
        // main block means everything fit in the main file.
        if (overflowSegments != null && buffer.length == regionSize) {
            try {
                byte[] overflow = overflowSegments.readBlock(0);
                if (overflow.length > 0) {
                    byte[] tmp = new byte[buffer.length + overflow.length];
                    System.arraycopy(buffer, 0, tmp, 0, buffer.length);
                    System.arraycopy(overflow, 0, tmp, buffer.length, overflow.length);
                    buffer = tmp;
                }
            } catch (IOException exc) {
                Logging.logMessage(Logging.LEVEL_WARN, this, "Reading object versions from overflow file %s failed.", path);
                throw exc;
            }
        }
        
        return buffer;
    }

    /**
     * Updates the object versions that are persisted along with the file
     * metadata.
     *
     * @param buffer the new version metadata
     */
    @Override
    public void writeObjectVersions(byte[] buffer) {

        final long maxFrameSize = (fileSize - OBJECT_VERSIONS_OFFSET);
        final long regionSize = maxFrameSize - TRAILER_SIZE;

        assert TRAILER_SIZE >= ChecksummedFrameChannel.getMinFrameSize();
        assert (regionSize % 8) == 0;

        // If the data does not fit, the main region is filled exactly to regionSize. That full
        // length is what readObjectVersions takes as the sign to look in the overflow file.
        if (regionSize < buffer.length) {

            if (overflowSegments == null) {
                openOverflowFile();
            }

            // The first regionSize bytes go into the main file, the rest
            // into the overflow file.
            byte[] leftover = new byte[(int) regionSize];
            byte[] overflow = new byte[buffer.length - leftover.length];
            System.arraycopy(buffer, 0, leftover, 0, leftover.length);
            System.arraycopy(buffer, leftover.length, overflow, 0, overflow.length);

            mainSegments.writeBytes(OBJECT_VERSIONS_OFFSET, leftover, (int) maxFrameSize);
            // The overflow frame has no size limit other than the int range.
            overflowSegments.writeBytes(0, overflow, Integer.MAX_VALUE);

        } else {
            mainSegments.writeBytes(OBJECT_VERSIONS_OFFSET, buffer, (int) maxFrameSize);
            if (overflowSegments != null) {
                // Clears stale overflow data, so a later read that finds a full main region does
                // not append old bytes.
                overflowSegments.writeBytes(0, EMPTY_BYTES, Integer.MAX_VALUE);
            }
        }
        dirty = true;
        versionUpdates.add(1.0);
    }
}
