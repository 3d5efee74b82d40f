/*
 * Builds a text report of one stripe by deriving its storage file id from the volume, file id,
 * segment start offset and stripe number, then probing every persistent format for a data or
 * metadata file under that id. Each format found gets a header line and a dump of its store opened
 * read-only: file metadata and replication state as short protobuf text or "none", then the object
 * versions as described by FileOnDiskSeparateCrc. Output goes only into the caller's
 * StringBuilder.
 */
package com.peldavik.data.metadata;

import com.peldavik.bridge.DirectIoFile;
import com.peldavik.common.GlobalFileId;
import com.peldavik.maintenance.FileStripe;
import com.peldavik.proto.FILEDATAMODEL;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Writes what a device stores for one stripe of a file (for the management API's stripe metadata
 * dump): the files in each persistent format, the persisted file metadata, the replication state
 * and the object versions, with their block entries if asked.
 */
public final class StripeMetadataDumper {

    private StripeMetadataDumper() {
    }

    /**
     * @param tolerateMissing whether a stripe with no files on the device is reported as such
     *     instead of failing with FileNotFoundException
     */
    public static void dump(String volumeUuid, long fileId, long segmentStartOffset,
            int stripeNumber, long deviceId, DeviceDirectory directory, StringBuilder out,
            boolean tolerateMissing, boolean includeObjectBlockDumps) throws IOException {
        String storageFileId = FileStripe.buildStorageId(
                GlobalFileId.formatGlobalFileId(volumeUuid, fileId), segmentStartOffset,
                stripeNumber);
        out.append("storage file ").append(storageFileId).append(" on device ").append(deviceId)
                .append('\n');
        boolean found = false;
        for (FILEDATAMODEL.PersistentFormat format : FILEDATAMODEL.PersistentFormat.values()) {
            File dataFile = new File(directory.dataPath(storageFileId, format));
            String metadataPath = directory.metadataPath(storageFileId, format);
            // A format is skipped only when both its data file and its metadata file are absent;
            // either one is enough to list and dump it.
            if (!dataFile.exists() && !new File(metadataPath).exists()) {
                continue;
            }
            found = true;
            out.append("format ").append(format).append(": data file ").append(dataFile)
                    .append(" (").append(dataFile.length()).append(" bytes), metadata ")
                    .append(metadataPath).append('\n');
            dumpStore(format, dataFile.getPath(), metadataPath, out, includeObjectBlockDumps);
        }
        // Reached when no format had either file; with tolerateMissing the report says so,
        // otherwise a FileNotFoundException naming the storage id and device is thrown after the
        // header line has already been appended to out.
        if (!found) {
            if (!tolerateMissing) {
                throw new FileNotFoundException("no files of " + storageFileId + " on device "
                        + deviceId);
            }
            out.append("no files stored\n");
        }
    }

    private static void dumpStore(FILEDATAMODEL.PersistentFormat format, String dataPath,
            String metadataPath, StringBuilder out, boolean includeBlocks) throws IOException {
        DirectIoFile df = null;
        MetadataFile store;
        // V1_METADATA_FILE reads everything from the metadata file; every other format opens the
        // data file with DirectIoFile, calling open(0), and layers an OverflowMetadataStore over
        // it with the object block size and the metadata path.
        if (format == FILEDATAMODEL.PersistentFormat.V1_METADATA_FILE) {
            store = new SingleFileMetadataStore(metadataPath);
        } else {
            df = new DirectIoFile(dataPath);
            df.open(0);
            store = new OverflowMetadataStore(df, ObjectFileManager.BLOCK_SIZE, metadataPath);
        }
        try {
            store.openReadOnly();
            out.append("file metadata: ").append(store.hasMetadata()
                    ? com.google.protobuf.TextFormat.shortDebugString(store.readMetadata()) : "none")
                    .append('\n');
            out.append("replication state: ").append(store.hasFlease()
                    ? com.google.protobuf.TextFormat.shortDebugString(store.readFlease()) : "none")
                    .append('\n');
            out.append(FileOnDiskSeparateCrc.describeObjects(store.readObjectVersions(),
                    includeBlocks));
        } finally {
            store.close();
            if (df != null && df.isOpen()) {
                df.close();
            }
        }
    }
}
