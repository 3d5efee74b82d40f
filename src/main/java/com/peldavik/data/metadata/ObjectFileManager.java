/*
 * Creates, opens, reads, probes and deletes the on-disk files of a stored object, choosing paths
 * and layout by persistent format. V1 keeps metadata in a separate file, while V2 and V3 keep it
 * in a BLOCK_SIZE header at the start of the data file, read through an OverflowMetadataStore that
 * also receives the metadata path. Paths come from the DeviceDirectory; device class, directory
 * list and bucket name are only passed on to the FileOnDiskSeparateCrc built by create. Every
 * method that switches on the format throws for a format it does not handle; delete has no such
 * switch and always works on both paths.
 */
package com.peldavik.data.metadata;

import com.peldavik.bridge.DirectIoFile;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.metrics.Counter3;
import com.peldavik.proto.FILEDATAMODEL;
import com.peldavik.proto.GlobalTypes.DeviceClass;
import com.peldavik.proto.Storage;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;

import static com.peldavik.proto.Metrics.MetricDescription.Unit.NO_UNIT;

public class ObjectFileManager {

    /**
     * Passed to FileOnDiskSeparateCrc for V1 in the position where V2 and V3 pass BLOCK_SIZE.
     */
    private static final int FLAG_NONE = 0;

    /**
     * Size of the metadata header at the start of V2/V3 data files.
     */
    public static final long BLOCK_SIZE = 4096L;

    private final DeviceDirectory paths;
    private final DeviceClass deviceClass;
    private final String bucketName;
    private final String[] directories;
    /**
     * Incremented by delete when the data file is already missing.
     */
    private final static Counter3 deleteAlreadyDeletedDataCounter = new Counter3(
            "/osd/storage/delete_already_deleted_file",
            NO_UNIT, "Deletes that encountered an already-deleted data file");
    /**
     * Incremented by delete when the metadata file is already missing.
     */
    private final static Counter3 deleteAlreadyDeletedMetadataCounter = new Counter3(
            "/osd/storage/delete_already_deleted_metadata_file",
            NO_UNIT, "Deletes that encountered an already-deleted metadata file");

    ObjectFileManager(DeviceDirectory paths,
            DeviceClass deviceClass, String[] directories, String bucketName) {
        this.paths = paths;
        this.deviceClass = deviceClass;
        this.directories = directories;
        this.bucketName = bucketName;
    }

    /**
     * Builds the file handle from the format, sizes, CRC type and extensions in the metadata
     * record.
     */
    public FileHandle create(String fileId, BlockMetadataRecord md) {
        final boolean flagged = md.isFlagged();

        switch (md.getPersistentFormat()) {
        case V1_METADATA_FILE: {
            // metadata in a separate file
            String metadataFilePath = paths.metadataPath(fileId,
                    md.getPersistentFormat());
            MetadataFile metadataFile = new SingleFileMetadataStore(
                    metadataFilePath);

            return new FileOnDiskSeparateCrc(metadataFile,
                    new DirectIoFile(paths.dataPath(fileId, md.getPersistentFormat())),
                    metadataFilePath, (int) md.getObjectSizeBytes(),
                    md.getBlockSizeBytes(), md.getCrcType(),
                    md.getExtensions(), deviceClass, directories, bucketName, flagged,
                    FLAG_NONE);
        }
        case V3_METADATA_HEADER_4K_BLOCK_LENGTH:
        case V2_METADATA_HEADER_4K: {
            // metadata in the first 4k of the data file
            DirectIoFile df = new DirectIoFile(paths.dataPath(fileId, md.getPersistentFormat()));
            String metadataFilePath = paths.metadataPath(fileId,
                    md.getPersistentFormat());
            MetadataFile metadataFile = new OverflowMetadataStore(df, BLOCK_SIZE,
                    metadataFilePath);

            return new FileOnDiskSeparateCrc(metadataFile, df,
                    metadataFilePath, (int) md.getObjectSizeBytes(),
                    md.getBlockSizeBytes(), md.getCrcType(),
                    md.getExtensions(), deviceClass, directories, bucketName, flagged,
                    BLOCK_SIZE);
        }
        default:  {
            throw new IllegalArgumentException("Unknown persistent format: "
                    + md.getPersistentFormat());
        }
        }
    }

    /**
     * Reads a metadata record of an object file and returns it to the caller.
     *
     * @return null if no metadata is available.
     * @throws IOException if loading the metadata fails
     */
    Storage.FileVersionMetadata readMetadata(String fileId,
            FILEDATAMODEL.PersistentFormat persistentFormat)
            throws IOException {
        // Both start as null so the finally block closes only what was actually created; an
        // unknown format throws before either exists.
        DirectIoFile df = null;
        MetadataFile metadataFile = null;
        try {
            switch (persistentFormat) {
            case V1_METADATA_FILE: {
                metadataFile = new SingleFileMetadataStore(
                        paths.metadataPath(fileId, persistentFormat));
                break;
            }
            case V3_METADATA_HEADER_4K_BLOCK_LENGTH:
            case V2_METADATA_HEADER_4K: {
                String metadataFilePath = paths.metadataPath(fileId,
                        persistentFormat);

                df = new DirectIoFile(paths.dataPath(fileId, persistentFormat));
                // The V2/V3 data file is opened before being wrapped, because the metadata is read
                // from its header; the V1 store is opened only by openReadOnly below.
                df.open(0);

                metadataFile = new OverflowMetadataStore(df, BLOCK_SIZE,
                        metadataFilePath);
                break;
            }
            default: {
                throw new IllegalArgumentException("Unknown persistent format: "
                        + persistentFormat);
            }
            }
            metadataFile.openReadOnly();
            // A file without metadata yields null rather than an exception.
            if (metadataFile.hasMetadata()) {
                return metadataFile.readMetadata();
            } else {
                return null;
            }
        } finally {
            // Each close has its own try, so a failure closing the metadata store does not skip
            // closing the data file, and close errors are only logged, never thrown over the
            // method's result or exception.
            try {
                if (metadataFile != null) {
                    metadataFile.close();
                }
            } catch (Throwable t) {
                Logging.logError(this, "Closing metadata file failed", t);
            }
            try {
                if (df != null && df.isOpen()) {
                    df.close();
                }
            } catch (Throwable t) {
                Logging.logError(this, "Closing main file failed", t);
            }
        }
    }

    /**
     * Deletes the data file, then the metadata file, and returns true if at least one of them
     * existed; for example data present and metadata missing gives true, both missing gives false.
     */
    public boolean delete(String fileId,
            FILEDATAMODEL.PersistentFormat persistentFormat) throws FileDeleteException {

        String dataPath = paths.dataPath(fileId, persistentFormat);
        String metadataPath = paths.metadataPath(fileId, persistentFormat);
        boolean anyDeleted = false;

        try {
            Files.delete(new File(dataPath).toPath());
            anyDeleted = true;
        } catch (NoSuchFileException ex) {
            deleteAlreadyDeletedDataCounter.increment();
            if (Logging.isDebug()) {
                Logging.logMessage(
                        Logging.LEVEL_DEBUG,
                        this,
                        "Data file '%s' cannot be deleted, because it is already missing.",
                        dataPath);
            }
        } catch (Throwable ex) {
            // Any other failure is wrapped with the failing path; if the data file cannot be
            // deleted, the metadata file is not attempted.
            throw new FileDeleteException(this, dataPath, ex);
        }
        try {
            Files.delete(new File(metadataPath).toPath());
            anyDeleted = true;
        } catch (NoSuchFileException ex) {
            deleteAlreadyDeletedMetadataCounter.increment();
            if (Logging.isDebug()) {
                Logging.logMessage(Logging.LEVEL_DEBUG, this,
                        "Metadata file '%s' cannot be deleted, because it is already missing.", metadataPath);
            }
        } catch (Throwable ex) {
            throw new FileDeleteException(this, metadataPath, ex);
        }

        // These checks only run when assertions are enabled.
        assert !new File(metadataPath).exists();
        assert !new File(dataPath).exists();
        return anyDeleted;
    }

    /**
     * V1 existence is judged by the metadata file, V2 and V3 by the data file, since that is where
     * each keeps its metadata.
     */
    public boolean exists2(String fileId,
            FILEDATAMODEL.PersistentFormat persistentFormat) {
        switch (persistentFormat) {
        case V1_METADATA_FILE: {
            File f = new File(paths.metadataPath(fileId, persistentFormat));
            return f.exists();
        }
        case V3_METADATA_HEADER_4K_BLOCK_LENGTH:
        case V2_METADATA_HEADER_4K: {

            File f = new File(paths.dataPath(fileId, persistentFormat));
            return f.exists();
        }
        default:  {
            throw new UnsupportedOperationException(
                    "Unsupported persistent format: " + persistentFormat);
        }
        }
    }


    /**
     * Increments the single byte at the given position in the file defined by
     * fileId, or writes 1 there if the file has no byte at that position, and
     * forces the change to disk.
     */
    void bumpMarkerByte(String fileId,
            FILEDATAMODEL.PersistentFormat persistentFormat, long position)
            throws IOException {

        // The file is opened read-write at the metadata path for V1 and at the data path for V2
        // and V3.
        RandomAccessFile tmp = null;

        switch (persistentFormat) {
        case V1_METADATA_FILE:
            tmp = new RandomAccessFile(paths.metadataPath(fileId, persistentFormat), "rw");
            break;
        case V3_METADATA_HEADER_4K_BLOCK_LENGTH:
        case V2_METADATA_HEADER_4K:
            tmp = new RandomAccessFile(paths.dataPath(fileId, persistentFormat), "rw");
            break;
        default:
            throw new UnsupportedOperationException("Unsupported persistent format: " + persistentFormat);
        }

        ByteBuffer buffer = ByteBuffer.allocate(1);
        // read returns -1 when position is at or beyond the end of the file, which sends control
        // to the else branch.
        int read = tmp.getChannel().read(buffer, position);

        if (read > 0) {
            // increment marker
            buffer.flip();
            byte b = buffer.get();
            buffer.flip();
            b++;
            buffer.put(b);
            buffer.flip();
        } else {
            buffer.put((byte) 1);
            buffer.flip();
        }
        // Writing past the current end of file extends the file up to the position.
        tmp.getChannel().write(buffer, position);
        // force(true) flushes both the content and the file's metadata before the file is closed.
        tmp.getChannel().force(true);
        tmp.close();
    }

    /**
     * Nothing here closes what it opens: the returned store and, for V2 and V3, its already opened
     * data file are left to the caller to close.
     */
    MetadataFile open(String fileId,
            FILEDATAMODEL.PersistentFormat persistentFormat) {
        switch (persistentFormat) {
        case V1_METADATA_FILE: {
            return new SingleFileMetadataStore(
                    paths.metadataPath(fileId, persistentFormat));
        }
        case V3_METADATA_HEADER_4K_BLOCK_LENGTH:
        case V2_METADATA_HEADER_4K: {
            DirectIoFile dataFile = new DirectIoFile(paths.dataPath(fileId, persistentFormat));
            dataFile.open(2);
            String metadataFilePath = paths.metadataPath(fileId,
                    persistentFormat);
            return new OverflowMetadataStore(dataFile, BLOCK_SIZE, metadataFilePath);
        }
        default: {
            throw new IllegalArgumentException("Unknown persistent format: "
                    + persistentFormat);
        }
        }
    }

}
