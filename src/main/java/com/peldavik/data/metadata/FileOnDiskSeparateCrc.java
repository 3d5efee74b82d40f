/*
 * Keeps one file replica as a data file plus a metadata store, loading the store's state into
 * memory on the first call and writing each change straight back. Objects sit at fixed strides of
 * objectSizeBytes after dataOffset. For each object the handle tracks version, commit id, stored
 * length and block metadata in a sorted map that is serialized whole into the object-versions
 * segment after every change. Writes, truncates and EC commits adjust the in-memory fileSize and
 * object map, then persist; sync and calls such as notifyClose, freeze, setPrimaryEpoch and
 * commitEcState also flush the store. The public methods other than getMetadata and toString are
 * synchronized on the handle, as is load; close or discard drops the loaded state, and the next
 * call reloads it.
 */
package com.peldavik.data.metadata;

import com.peldavik.bridge.DirectIoFile;
import com.peldavik.bridge.NativeCrc;
import com.peldavik.data.EcMetadata;
import com.peldavik.data.buffer.ChunkBuffer;
import com.peldavik.data.buffer.WriteResult;
import com.peldavik.data.replication4.EcCommitOptions;
import com.peldavik.data.localstore.CorruptMetadataException;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.FrameFormatException;
import com.peldavik.foundation.buffer.BufferPool;
import com.peldavik.foundation.buffer.ReusableBuffer;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.metrics.MetricTimer;
import com.peldavik.proto.FILEDATAMODEL;
import com.peldavik.proto.GlobalTypes;
import com.peldavik.proto.GlobalTypes.DeviceClass;
import com.peldavik.proto.RPC;
import com.peldavik.proto.STORAGESERVICE;
import com.peldavik.proto.STORAGESERVICEREPLICATION;
import com.peldavik.proto.Storage;
import com.peldavik.proto.Storage.FileVersionMetadata;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * A file replica on disk: the objects lie one after the other in the data file (after the 4 KiB
 * metadata header for V2/V3), while their versions, commit ids and block checksums are kept apart
 * from the data in the metadata store's object-versions segment. The file metadata and the
 * replication state (primary epoch, truncate log, frozen flag) are the store's metadata and flease
 * segments. The handle is opened on first use and keeps that state in memory; every change is
 * written through to the store.
 */
public class FileOnDiskSeparateCrc implements FileHandle {

    /** O_RDWR | O_CREAT */
    private static final int OPEN_FLAGS = 66;

    /**
     * The store with the metadata, flease and object-versions segments; opened in load, closed in
     * discard.
     */
    private final MetadataFile metadataFile;
    /**
     * Holds the object bytes; its physical length minus dataOffset becomes fileSize on load.
     */
    private final DirectIoFile dataFile;
    private final String metadataFilePath;
    /**
     * Fixed stride of objects in the data file: with a 4096 byte offset and 131072 byte objects,
     * object 2 starts at 266240.
     */
    private final int objectSizeBytes;
    /**
     * Unit of checksummed blocks inside an object; block b starts b * blockSizeBytes into its
     * object.
     */
    private final int blockSizeBytes;
    private final FileVersionMetadata.CrcType crcType;
    private final FILEDATAMODEL.OnDiskFormat.Extensions extensions;
    private final DeviceClass deviceClass;
    private final String[] metricTags;
    private final String metricInfix;
    /**
     * When set, block entries carry their real length and checksums cover only those bytes;
     * otherwise a block is checked over its full size.
     */
    private final boolean persistBlockLength;
    /**
     * Bytes before object 0 in the data file; 0 means the objects start at the beginning of the
     * file.
     */
    private final long dataOffset;

    /**
     * Set last in load, so a failed load is tried again by the next call; cleared by discard.
     */
    private boolean loaded;
    private FileVersionMetadata metadata;
    private Storage.FleaseMetadata replicationState;
    /**
     * Keyed by object number; the sorted map lets tailMap and subMap drop or pick ranges and keeps
     * the serialized segment in ascending order.
     */
    private final TreeMap<Long, StoredObject> objects = new TreeMap<>();
    /**
     * Logical file size in bytes without the header; getLastObjectNumber and the read bounds
     * derive from it.
     */
    private long fileSize;

    /** Version, commit id, stored length and block checksums of one object. */
    private static final class StoredObject {
        /**
         * Writes and truncates take the maximum, so they never lower it; storeBlockWithVersion
         * sets it outright.
         */
        long version;
        long commitId = ChunkBuffer.NO_COMMIT_ID;
        /**
         * Highest end offset written within the object, in bytes.
         */
        int length;
        /**
         * Block metadata by block number within the object; an entry without a crc is not verified
         * on reads.
         */
        final TreeMap<Integer, STORAGESERVICE.BlockMetadata> blocks = new TreeMap<>();
    }

    public FileOnDiskSeparateCrc(MetadataFile metadataFile, DirectIoFile dataFile,
            String metadataFilePath, int objectSizeBytes, int blockSizeBytes,
            FileVersionMetadata.CrcType crcType, FILEDATAMODEL.OnDiskFormat.Extensions extensions,
            DeviceClass deviceClass, String[] metricTags, String metricInfix,
            boolean persistBlockLength, long dataOffset) {
        this.metadataFile = metadataFile;
        this.dataFile = dataFile;
        this.metadataFilePath = metadataFilePath;
        this.objectSizeBytes = objectSizeBytes;
        this.blockSizeBytes = blockSizeBytes;
        this.crcType = crcType;
        this.extensions = extensions;
        this.deviceClass = deviceClass;
        this.metricTags = metricTags;
        this.metricInfix = metricInfix;
        this.persistBlockLength = persistBlockLength;
        this.dataOffset = dataOffset;
    }

    private synchronized void load() throws IOException {
        if (loaded) {
            return;
        }
        // V2/V3 keep the metadata header in the data file, so it must be open before the store.
        if (dataOffset > 0 && !dataFile.isOpen()) {
            dataFile.open(OPEN_FLAGS);
        }
        metadataFile.openReadWrite();
        if (!dataFile.isOpen()) {
            dataFile.open(OPEN_FLAGS);
        }
        // A new store gets metadata holding only the object size, read back so the in-memory copy
        // matches what the store keeps.
        if (metadataFile.hasMetadata()) {
            metadata = metadataFile.readMetadata();
        } else {
            // The store records its own persistent format.
            metadataFile.writeMetadata(FileVersionMetadata.newBuilder()
                    .setObjectSizeBytes(objectSizeBytes)
                    .build());
            metadata = metadataFile.readMetadata();
        }
        // Without a stored flease segment the protobuf default is used: primary epoch 0, not
        // frozen, empty truncate log.
        replicationState = metadataFile.hasFlease()
                ? metadataFile.readFlease() : Storage.FleaseMetadata.getDefaultInstance();
        readObjects(metadataFile.readObjectVersions());
        // A data file shorter than the header yields 0 rather than a negative size.
        fileSize = Math.max(0, dataFile.size() - dataOffset);
        loaded = true;
    }

    /**
     * Wraps load's IOException in UncheckedIOException for interface methods that declare no
     * checked exception.
     */
    private void loaded() {
        try {
            load();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private void readObjects(byte[] serialized) throws IOException {
        // The whole map is replaced, so entries missing from the segment do not survive a reload.
        objects.clear();
        objects.putAll(parseObjects(serialized));
    }

    /** One line per stored object: number, version, commit id, length and its block entries. */
    static String describeObjects(byte[] serialized, boolean includeBlocks) throws IOException {
        StringBuilder out = new StringBuilder();
        for (Map.Entry<Long, StoredObject> e : parseObjects(serialized).entrySet()) {
            StoredObject o = e.getValue();
            out.append("object ").append(e.getKey()).append(" version ").append(o.version)
                    .append(" commit id ").append(o.commitId).append(" length ").append(o.length)
                    .append(" blocks ").append(o.blocks.size()).append('\n');
            if (includeBlocks) {
                for (STORAGESERVICE.BlockMetadata bmd : o.blocks.values()) {
                    out.append("  ").append(com.google.protobuf.TextFormat.shortDebugString(bmd))
                            .append('\n');
                }
            }
        }
        return out.toString();
    }

    /**
     * Segment layout: an int count, then per object its long number, long version, long commit id,
     * int length and int block count, and each block as an int byte length followed by the
     * serialized block message. An empty segment, as in a new store, gives an empty map.
     */
    private static TreeMap<Long, StoredObject> parseObjects(byte[] serialized) throws IOException {
        TreeMap<Long, StoredObject> objects = new TreeMap<>();
        if (serialized.length == 0) {
            return objects;
        }
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(serialized));
        int count = in.readInt();
        for (int i = 0; i < count; i++) {
            long number = in.readLong();
            StoredObject o = new StoredObject();
            o.version = in.readLong();
            o.commitId = in.readLong();
            o.length = in.readInt();
            int blockCount = in.readInt();
            for (int b = 0; b < blockCount; b++) {
                byte[] block = new byte[in.readInt()];
                in.readFully(block);
                STORAGESERVICE.BlockMetadata bmd = STORAGESERVICE.BlockMetadata.parseFrom(block);
                // Blocks are keyed by the number inside the message, so a repeated number keeps
                // the last one read.
                o.blocks.put(bmd.getBlockNumber(), bmd);
            }
            objects.put(number, o);
        }
        return objects;
    }

    /**
     * Rewrites the whole segment from the map on every change, in the layout parseObjects reads;
     * an IOException becomes unchecked.
     */
    private void writeObjects() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeInt(objects.size());
            for (Map.Entry<Long, StoredObject> e : objects.entrySet()) {
                StoredObject o = e.getValue();
                out.writeLong(e.getKey());
                out.writeLong(o.version);
                out.writeLong(o.commitId);
                out.writeInt(o.length);
                out.writeInt(o.blocks.size());
                for (STORAGESERVICE.BlockMetadata bmd : o.blocks.values()) {
                    byte[] block = bmd.toByteArray();
                    out.writeInt(block.length);
                    out.write(block);
                }
            }
            out.flush();
            metadataFile.writeObjectVersions(bytes.toByteArray());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private void writeMetadata(FileVersionMetadata newMetadata) {
        // The in-memory copy is updated before the store; no flush is called here.
        metadata = newMetadata;
        metadataFile.writeMetadata(newMetadata);
    }

    private void writeReplicationState(Storage.FleaseMetadata newState) {
        // The in-memory copy is updated before the store; no flush is called here.
        replicationState = newState;
        metadataFile.writeFlease(newState);
    }

    private StoredObject objectFor(long objectNumber) {
        // Creates an empty entry (version 0, no commit id, length 0) if the object is missing, so
        // callers also add the object to the map.
        return objects.computeIfAbsent(objectNumber, n -> new StoredObject());
    }

    private long objectStart(long objectNumber) {
        return dataOffset + objectNumber * objectSizeBytes;
    }

    /** Cuts or extends the data to the new logical size and drops the objects beyond it. */
    private void resizeData(long newSize) {
        // The physical length follows the new logical size plus the header.
        dataFile.truncate(dataOffset + newSize);
        // Example with 131072 byte objects: a new size of 200000 gives last object 1, so objects 2
        // and up are dropped and object 1 is cut to 68928 bytes if it was longer; a new size of 0
        // gives -1 and drops every object.
        long lastObject = newSize == 0 ? -1 : (newSize - 1) / objectSizeBytes;
        objects.tailMap(lastObject, false).clear();
        StoredObject last = objects.get(lastObject);
        if (last != null) {
            int newLength = (int) (newSize - lastObject * objectSizeBytes);
            // Only a shrink of the last object touches its blocks; a longer size leaves its length
            // as it is.
            if (newLength < last.length) {
                last.length = newLength;
                cutBlocks(lastObject, last, newLength);
            }
        }
        fileSize = newSize;
    }

    /** Drops the block entries beyond the new object length and checksums the block it cuts. */
    private void cutBlocks(long objectNumber, StoredObject o, int newLength) {
        // With 4096 byte blocks, a new length of 68928 gives last block 16 and a cut length of
        // 3392, so block 16 is rewritten; a length of 65536 ends on a block edge (cut length
        // 4096), so only blocks after 15 are dropped.
        int lastBlock = newLength == 0 ? -1 : (newLength - 1) / blockSizeBytes;
        o.blocks.tailMap(lastBlock, false).clear();
        STORAGESERVICE.BlockMetadata cut = o.blocks.get(lastBlock);
        int cutLength = newLength - lastBlock * blockSizeBytes;
        // A missing entry for the cut block, or a cut on a block edge, leaves the remaining
        // entries untouched.
        if (cut != null && cutLength < blockSizeBytes) {
            STORAGESERVICE.BlockMetadata.Builder block = cut.toBuilder();
            if (crcType != FileVersionMetadata.CrcType.CHECKSUMS_DISABLED) {
                ByteBuffer data = ByteBuffer.allocate(cutLength);
                // Reads only the cutLength bytes that remain of the block, from its place in the
                // object.
                dataFile.read(data, objectStart(objectNumber) + (long) lastBlock * blockSizeBytes);
                data.flip();
                // With persisted block lengths the checksum covers the remaining bytes, else the
                // whole block with its cut-off part as zeros (as the block was written).
                block.setCrc(NativeCrc.a(0, persistBlockLength ? cutLength : blockSizeBytes,
                        blockSizeBytes, data));
            }
            if (persistBlockLength) {
                block.setBlockLength(cutLength);
            }
            o.blocks.put(lastBlock, block.build());
        }
    }

    private void markWritten() {
        // Any change clears the close condition, so the file counts as not gracefully closed until
        // notifyClose or a closing write; metadata is written only when a condition is set.
        if (metadata.hasFileCloseCondition()) {
            writeMetadata(metadata.toBuilder().clearFileCloseCondition().build());
        }
    }

    @Override
    public FileVersionMetadata getMetadata() {
        loaded();
        return metadata;
    }

    @Override
    public synchronized long getObjectVersion(long objectNumber) {
        loaded();
        StoredObject o = objects.get(objectNumber);
        return o == null ? 0 : o.version;
    }

    @Override
    public synchronized long getLastObjectNumber() {
        loaded();
        // With 131072 byte objects, sizes 1 to 131072 give 0, 131073 gives 1, and 0 gives -1.
        return fileSize == 0 ? -1 : (fileSize - 1) / objectSizeBytes;
    }

    @Override
    public synchronized long getFileSize() throws IOException {
        load();
        return fileSize;
    }

    @Override
    public synchronized GlobalTypes.OSDWriteResponse getWriteResponse() {
        loaded();
        // Size is the logical fileSize, while the allocated size is read from the data file's
        // current physical length.
        return GlobalTypes.OSDWriteResponse.newBuilder()
                .setSizeInBytes(fileSize)
                .setTruncateEpoch(metadata.getTruncateEpoch())
                .setAllocatedSizeInBytes(Math.max(0, dataFile.size() - dataOffset))
                .setDeviceClass(deviceClass)
                .build();
    }

    @Override
    public synchronized FileSizeResponseBuilder getSizeResponse() {
        // Combines the write response with the EC state (last object size not forced) and adds the
        // frozen flag.
        FileSizeResponseBuilder response = new FileSizeResponseBuilder(getWriteResponse(), getEcState(false));
        response.setFrozen(isFrozen());
        return response;
    }

    @Override
    public synchronized WriteResult write(ObjectWrite objectWrite, boolean replace, boolean close,
            boolean truncate, boolean sync, long logEntryVersion, EcCommitOptions options,
            ReusableBuffer buffer, MetricTimer deviceTimer) {
        loaded();
        long objectNumber = objectWrite.getObjectNumber();
        // Replace drops the old entry with its blocks, version and commit id before this write is
        // recorded.
        if (replace) {
            objects.remove(objectNumber);
        }
        StoredObject o = objectFor(objectNumber);
        BlockState first = objectWrite.getFirstBlock();
        // Byte offset of the write in the object: first block 3 with offset 100 and 4096 byte
        // blocks gives 12388.
        int start = first.getNumber() * blockSizeBytes + (first.hasOffset() ? first.getOffset() : 0);
        // A null or empty buffer writes no data but still records block metadata and version, as
        // truncate writes do.
        int length = buffer == null ? 0 : buffer.remaining();
        if (length > 0) {
            if (deviceTimer != null) {
                deviceTimer.start();
            }
            // A duplicate with the buffer's bounds is written, so the caller's buffer keeps its
            // position and limit.
            ByteBuffer data = buffer.getBuffer().duplicate();
            data.position(buffer.position()).limit(buffer.limit());
            dataFile.write(data, objectStart(objectNumber) + start);
            if (deviceTimer != null) {
                deviceTimer.stop();
            }
        }
        // Entries replace those with the same block number; blocks not in this write keep theirs.
        for (STORAGESERVICE.BlockMetadata bmd : objectWrite.getBlockMetadata(persistBlockLength)) {
            o.blocks.put(bmd.getBlockNumber(), bmd);
        }
        // The object version only rises; a write with an older version keeps the stored one.
        o.version = Math.max(o.version, objectWrite.getObjectVersion());
        // No options, or a negative commit id, keeps the object's commit id.
        if (options != null && options.getCommitId() >= 0) {
            o.commitId = options.getCommitId();
        }
        // Logical end of the write in the file: object 2, start 12388 and 1000 bytes with 131072
        // byte objects gives 275532.
        long end = objectNumber * objectSizeBytes + start + length;
        if (truncate) {
            // The write marks the new end of the file.
            resizeData(end);
            // resizeData may drop this object: an empty write at offset 0 of object 5 ends at 5 *
            // objectSizeBytes, which makes object 4 the last, so the entry is fetched again and
            // re-created if gone.
            o = objectFor(objectNumber);
            o.length = start + length;
        } else {
            // Without truncate, a write only grows the object length and the file size.
            o.length = Math.max(o.length, start + length);
            fileSize = Math.max(fileSize, end);
        }
        writeObjects();
        // A closing write marks a graceful close; any other write clears the condition through
        // markWritten.
        if (close) {
            writeMetadata(metadata.toBuilder()
                    .setFileCloseCondition(FileVersionMetadata.Condition.GRACEFUL_CLOSE).build());
        } else {
            markWritten();
        }
        if (sync) {
            sync();
        }
        // The result carries the write's own object version, not the stored maximum.
        return new WriteResult(getWriteResponse(), objectWrite.getObjectVersion());
    }

    @Override
    public synchronized void deleteObject(long objectNumber, boolean repairOverwrite) {
        loaded();
        // Only the map entry goes; the bytes in the data file and fileSize stay, and the segment
        // is rewritten only when an entry was removed.
        if (objects.remove(objectNumber) != null) {
            writeObjects();
        }
    }

    @Override
    public synchronized void setObjectLength(long objectNumber, int length) {
        loaded();
        // Sets the length outright, creating the entry if absent, so the length may shrink or
        // grow.
        objectFor(objectNumber).length = length;
        writeObjects();
    }

    @Override
    public synchronized ChunkBuffer read(long objectNumber, int inObject, int size,
            boolean updateAtime, boolean concurrent, boolean disableCompression,
            STORAGESERVICE.ReadEcOptions readOptions, GlobalTypes.OSDWriteResponse defaultResponse,
            MetricTimer deviceTimer) throws IOException {
        load();
        StoredObject o = objects.get(objectNumber);
        // Whole blocks are read so their checksums can be verified.
        int firstBlock = inObject / blockSizeBytes;
        int readStart = firstBlock * blockSizeBytes;
        // Bytes of this object inside the file, capped at one object; negative when the object
        // lies past the end of the file.
        long available = Math.min(fileSize - objectNumber * objectSizeBytes, objectSizeBytes);
        // end is where the requested bytes stop, clamped to the data; readEnd rounds it up to a
        // block edge but not past the data. With 4096 byte blocks, 131072 byte objects, fileSize
        // 140000, object 1, offset 5000 and size 10000: readStart 4096, available 8928, end 8928,
        // readEnd 8928, so 4832 bytes are read.
        int end = (int) Math.max(readStart, Math.min(available, (long) inObject + size));
        int readEnd = (int) Math.min(available,
                ((long) (end + blockSizeBytes - 1) / blockSizeBytes) * blockSizeBytes);
        // Past the end of the file, end and readEnd both fall back to readStart and an empty
        // buffer is read.
        readEnd = Math.max(readEnd, readStart);

        ReusableBuffer data = BufferPool.allocate(readEnd - readStart);
        if (deviceTimer != null) {
            deviceTimer.start();
        }
        ByteBuffer target = data.getBuffer().duplicate();
        target.position(data.position()).limit(data.limit());
        dataFile.read(target, objectStart(objectNumber) + readStart);
        if (deviceTimer != null) {
            deviceTimer.stop();
        }

        List<STORAGESERVICE.BlockMetadata> blocks = new ArrayList<>();
        if (o != null) {
            // An empty read makes lastBlock fall below firstBlock, so the subMap is empty; in the
            // example above blocks 1 and 2 are taken.
            int lastBlock = readEnd == readStart ? firstBlock - 1 : (readEnd - 1) / blockSizeBytes;
            blocks.addAll(o.blocks.subMap(firstBlock, lastBlock + 1).values());
            verifyBlocks(objectNumber, o, firstBlock, blocks, data);
        }
        // Narrows the buffer to the requested bytes: in the example, position 904 and limit 4832
        // leave the 3928 bytes from offset 5000.
        data.position(Math.min(inObject, end) - readStart);
        data.limit(end - readStart);
        // A missing object reads as version 0 with no commit id and no blocks, and its data goes
        // unchecked.
        ChunkBuffer chunk = new ChunkBuffer(o == null ? 0 : o.version,
                o == null ? ChunkBuffer.NO_COMMIT_ID : o.commitId, blocks, data);
        // Only whether defaultResponse is given matters; the size set on the chunk is the handle's
        // own current response.
        if (defaultResponse != null) {
            chunk.setFileSize(getWriteResponse());
        }
        return chunk;
    }

    @Override
    public synchronized ChunkBuffer read(long objectNumber, long offset, int length,
            MetricTimer deviceTimer)
            throws ChecksumException, FileNotFoundException, CorruptMetadataException {
        // A handle opened for this read alone is closed again after it.
        boolean wasLoaded = loaded;
        try {
            return read(objectNumber, (int) offset, length, false, false, false,
                    null, null, deviceTimer);
        } catch (ChecksumException | FileNotFoundException e) {
            throw e;
        } catch (FrameFormatException e) {
            // A malformed frame is reported as corrupt metadata of this file, with -1 for both
            // numeric arguments.
            throw new CorruptMetadataException(metadataFilePath + ": " + e.getMessage(), -1, -1);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } finally {
            if (!wasLoaded) {
                discard();
            }
        }
    }

    private void verifyBlocks(long objectNumber, StoredObject o, int firstBlock,
            List<STORAGESERVICE.BlockMetadata> blocks, ReusableBuffer data) throws ChecksumException {
        // With checksums disabled no block is checked.
        if (crcType == FileVersionMetadata.CrcType.CHECKSUMS_DISABLED) {
            return;
        }
        for (STORAGESERVICE.BlockMetadata bmd : blocks) {
            // Blocks without a crc (such as entries made by storeBlock), deallocated blocks and
            // padding blocks are skipped.
            if (!bmd.hasCrc() || bmd.getDeallocated() || bmd.getPaddingBlock()) {
                continue;
            }
            // Index of the block within the buffer, which starts at the first block read.
            int slot = bmd.getBlockNumber() - firstBlock;
            // The stored block length is used only when lengths are persisted and it is positive;
            // otherwise the full block size.
            int length = persistBlockLength && bmd.getBlockLength() > 0 ? bmd.getBlockLength() : blockSizeBytes;
            int actual = NativeCrc.a(slot, length, blockSizeBytes, data.getBuffer());
            // The computed value must equal the stored crc, else the read fails with the object,
            // its version, the block and both values.
            if (actual != bmd.getCrc()) {
                throw new ChecksumException(String.format(
                        "Checksum mismatch in %s object %d block %d", metadataFilePath,
                        objectNumber, bmd.getBlockNumber()),
                        objectNumber, o.version, bmd.getBlockNumber(), bmd.getCrc(), actual);
            }
        }
    }

    @Override
    public synchronized GlobalTypes.OSDWriteResponse truncate(long newFileSize, long truncateEpoch,
            long version, long truncatedObjectVersion, EcCommitOptions options) {
        loaded();
        // resizeData drops objects past the new size and cuts the last one; the last object's
        // version and commit id are then updated.
        resizeData(newFileSize);
        if (newFileSize > 0) {
            long lastObject = (newFileSize - 1) / objectSizeBytes;
            StoredObject last = objects.get(lastObject);
            // A truncated object version of 0 or less leaves the version; a higher one raises it,
            // never lowers.
            if (last != null && truncatedObjectVersion > 0) {
                last.version = Math.max(last.version, truncatedObjectVersion);
            }
            if (last != null && options != null && options.getCommitId() >= 0) {
                last.commitId = options.getCommitId();
            }
        }
        writeObjects();
        // The epoch only moves forward; an older or equal one is ignored.
        advanceTruncateEpoch(truncateEpoch);
        markWritten();
        return getWriteResponse();
    }

    @Override
    public synchronized GlobalTypes.OSDWriteResponse truncateAndWrite(long truncateFileVersion,
            long truncateEpoch, ObjectWrite objectWrite, ReusableBuffer buffer,
            EcCommitOptions options) {
        loaded();
        // Cuts the file to the start of the written object when it reaches that far: writing
        // object 3 of a 1000000 byte file with 131072 byte objects cuts it to 393216. A shorter
        // file is not extended here.
        resizeData(Math.min(fileSize, objectWrite.getObjectNumber() * objectSizeBytes));
        advanceTruncateEpoch(truncateEpoch);
        // Replace and truncate make the written object new and its end the end of the file;
        // truncateFileVersion goes in as the log entry version, with no device timer.
        return write(objectWrite, true, false, true, false, truncateFileVersion, options, buffer,
                null).getResponse();
    }

    @Override
    public synchronized ChunkBuffer truncateExtend(long oldEofObjectVersion, long truncateVersion,
            long truncateEpoch, long size, EcCommitOptions options) throws IOException {
        // As the replication sender hands them on: the new end of file object takes the
        // truncate's version.
        load();
        // Shrinking drops objects and cuts blocks; growing only sets the physical length and
        // logical size, adding no object entries for the new range.
        if (size < fileSize) {
            resizeData(size);
        } else {
            dataFile.truncate(dataOffset + size);
            fileSize = size;
        }
        long lastObject = size == 0 ? -1 : (size - 1) / objectSizeBytes;
        // For size 0 a detached entry is used, so its version and commit id reach only the
        // returned chunk and not the map.
        StoredObject o = lastObject < 0 ? new StoredObject() : objectFor(lastObject);
        // The last object takes the highest of its own version and the two given ones.
        o.version = Math.max(o.version, Math.max(oldEofObjectVersion, truncateVersion));
        // Length of the last object: size 200000 with 131072 byte objects gives object 1 with
        // 68928 bytes.
        o.length = (int) Math.max(0, Math.min(objectSizeBytes, size - lastObject * objectSizeBytes));
        if (options != null && options.getCommitId() >= 0) {
            o.commitId = options.getCommitId();
        }
        writeObjects();
        advanceTruncateEpoch(truncateEpoch);
        markWritten();
        return new ChunkBuffer(o.version, o.commitId);
    }

    @Override
    public synchronized boolean advanceTruncateEpoch(long truncateEpoch) {
        loaded();
        // Equal epochs count as not newer: nothing is written and false is returned.
        if (truncateEpoch <= metadata.getTruncateEpoch()) {
            return false;
        }
        writeMetadata(metadata.toBuilder().setTruncateEpoch(truncateEpoch).build());
        return true;
    }

    @Override
    public synchronized void saveTruncateLog(List<STORAGESERVICEREPLICATION.TruncateRecord> truncateLog) {
        loaded();
        // The whole truncate log is replaced by the given records in their order; the state is
        // written but not flushed.
        Storage.FleaseMetadata.Builder state = replicationState.toBuilder().clearTruncateLog();
        for (STORAGESERVICEREPLICATION.TruncateRecord record : truncateLog) {
            state.addTruncateLog(Storage.TruncateOperation.newBuilder()
                    .setVersion(record.getVersion())
                    .setTruncateEpoch(record.getTruncateEpoch())
                    .setFileSizeInBytes(record.getFileSizeInBytes())
                    .setLastObjectNumber(record.getLastObjectNumber())
                    .setTruncatedObjectVersion(record.getTruncatedObjectVersion())
                    .setEcCommitId(record.getEcCommitId()));
        }
        writeReplicationState(state.build());
    }

    @Override
    public synchronized List<Storage.TruncateOperation> getTruncateOperations() {
        loaded();
        return replicationState.getTruncateLogList();
    }

    @Override
    public synchronized int getPrimaryEpoch() {
        loaded();
        return replicationState.getPrimaryEpoch();
    }

    @Override
    public synchronized void setPrimaryEpoch(int primaryEpoch) {
        loaded();
        writeReplicationState(replicationState.toBuilder().setPrimaryEpoch(primaryEpoch).build());
        // The new primary epoch is flushed at once, unlike the truncate log.
        metadataFile.flush();
    }

    @Override
    public synchronized boolean isFrozen() {
        loaded();
        return replicationState.getFrozen();
    }

    @Override
    public synchronized long freeze() {
        loaded();
        // Freezing again writes nothing; in both cases the current logical size is returned.
        if (!replicationState.getFrozen()) {
            writeReplicationState(replicationState.toBuilder().setFrozen(true).build());
            metadataFile.flush();
        }
        return fileSize;
    }

    @Override
    public synchronized EcMetadata getEcState(boolean forceComputeLastObjectSize) {
        loaded();
        List<Long> commitIds = new ArrayList<>();
        // One commit id per object from 0 to the last, with NO_COMMIT_ID for gaps: a 300000 byte
        // file of 131072 byte objects gives three entries.
        for (long n = 0; n <= getLastObjectNumber(); n++) {
            StoredObject o = objects.get(n);
            commitIds.add(o == null ? ChunkBuffer.NO_COMMIT_ID : o.commitId);
        }
        // An empty file never counts as ungracefully closed; a non-empty one does unless its close
        // condition is graceful.
        boolean ungracefullyClosed = fileSize > 0 && metadata.getFileCloseCondition()
                != FileVersionMetadata.Condition.GRACEFUL_CLOSE;
        return new EcMetadata(metadata.getEcMetadata(), commitIds, ungracefullyClosed, false);
    }

    @Override
    public synchronized void applyEcState(EcMetadata ecState, boolean flush) {
        loaded();
        // The stored EC metadata is replaced by a new message holding only the commit id and the
        // dirty flag.
        writeMetadata(metadata.toBuilder().setEcMetadata(Storage.EcMetadata.newBuilder()
                .setCommitId(ecState.getCommitId()).setDirty(ecState.isDirty())).build());
        if (flush) {
            metadataFile.flush();
        }
    }

    @Override
    public synchronized GlobalTypes.OSDWriteResponse commitEcState(long ecFileSizeInBytes,
            boolean logicalClose, boolean recardinalize) {
        loaded();
        // A smaller EC size drops objects and cuts the last one; a larger one only grows the data
        // file, adding no entries.
        if (ecFileSizeInBytes < fileSize) {
            resizeData(ecFileSizeInBytes);
            writeObjects();
        } else if (ecFileSizeInBytes > fileSize) {
            dataFile.truncate(dataOffset + ecFileSizeInBytes);
            fileSize = ecFileSizeInBytes;
        }
        // Recardinalizing clears the commit id of every stored object.
        if (recardinalize) {
            for (StoredObject o : objects.values()) {
                o.commitId = ChunkBuffer.NO_COMMIT_ID;
            }
            writeObjects();
        }
        // Keeps the stored commit id but clears the dirty flag; the store is always flushed
        // afterwards.
        FileVersionMetadata.Builder updated = metadata.toBuilder()
                .setEcMetadata(metadata.getEcMetadata().toBuilder().setDirty(false));
        if (logicalClose) {
            updated.setFileCloseCondition(FileVersionMetadata.Condition.GRACEFUL_CLOSE);
        }
        writeMetadata(updated.build());
        metadataFile.flush();
        return getWriteResponse();
    }

    @Override
    public synchronized GlobalTypes.OSDWriteResponse commit(long expectedCommitId, boolean flush,
            boolean forceWrite) throws ErrorResponseException {
        loaded();
        long commitId = metadata.getEcMetadata().getCommitId();
        // The check runs only when not forced and a commit id is stored, so the first commit
        // accepts any expected id; a stored 7 with expected 8, not forced, fails with
        // COMMIT_ID_MISMATCH.
        if (!forceWrite && metadata.getEcMetadata().hasCommitId() && commitId != expectedCommitId) {
            throw new ErrorResponseException(RPC.ErrorType.COMMIT_ID_MISMATCH,
                    "Commit id %d of %s does not match the expected %d", commitId,
                    metadataFilePath, expectedCommitId);
        }
        // Like applyEcState, this replaces the EC metadata with only the commit id and a cleared
        // dirty flag.
        writeMetadata(metadata.toBuilder().setEcMetadata(Storage.EcMetadata.newBuilder()
                .setCommitId(expectedCommitId).setDirty(false)).build());
        if (flush) {
            // With flush, sync also flushes the data file before the response is built.
            return sync();
        }
        return getWriteResponse();
    }

    @Override
    public synchronized void updateEcObjectCommitId(long currentObjectVersion, long objectNumber,
            long commitId, long objectSize) throws ErrorResponseException {
        loaded();
        StoredObject o = objects.get(objectNumber);
        // A missing object counts as version 0, so an expected version of 0 lets the entry be
        // created below.
        long version = o == null ? 0 : o.version;
        if (version != currentObjectVersion) {
            throw new ErrorResponseException(RPC.ErrorType.OBJECT_VERSION_MISMATCH,
                    "o#:%d expected:%d actual:%d", objectNumber, currentObjectVersion, version);
        }
        o = objectFor(objectNumber);
        o.commitId = commitId;
        // A size outside 0 to objectSizeBytes leaves the stored length unchanged.
        if (objectSize >= 0 && objectSize <= objectSizeBytes) {
            o.length = (int) objectSize;
        }
        writeObjects();
    }

    @Override
    public synchronized void updateEcCommitId(long objectNumber, long ecObjectVersion, long commitId,
            long commitVersion) {
        loaded();
        StoredObject o = objectFor(objectNumber);
        // The version only rises, while the commit id is set unconditionally.
        o.version = Math.max(o.version, ecObjectVersion);
        o.commitId = commitId;
        writeObjects();
    }

    @Override
    public synchronized STORAGESERVICEREPLICATION.ReplicaState.Builder buildReplicaState(
            boolean incrementPrimaryEpoch) {
        loaded();
        if (incrementPrimaryEpoch) {
            // The incremented epoch is written and flushed through setPrimaryEpoch before the
            // state is built from it.
            setPrimaryEpoch(replicationState.getPrimaryEpoch() + 1);
        }
        STORAGESERVICEREPLICATION.ReplicaState.Builder state =
                STORAGESERVICEREPLICATION.ReplicaState.newBuilder()
                        .setPrimaryEpoch(replicationState.getPrimaryEpoch())
                        .setTruncateEpoch(metadata.getTruncateEpoch())
                        .setFileSize(getWriteResponse())
                        .setAllocatedSizeBytes(Math.max(0, dataFile.size() - dataOffset))
                        .setFrozen(replicationState.getFrozen())
                        .setReplicatedEcState(STORAGESERVICEREPLICATION.ReplicatedEcState.newBuilder()
                                .setCommitId(metadata.getEcMetadata().getCommitId())
                                .setDirty(metadata.getEcMetadata().getDirty()));
        // The truncate log and object versions are copied field by field; objects come in
        // ascending number.
        for (Storage.TruncateOperation op : replicationState.getTruncateLogList()) {
            state.addTruncateLog(STORAGESERVICEREPLICATION.TruncateRecord.newBuilder()
                    .setVersion(op.getVersion())
                    .setTruncateEpoch(op.getTruncateEpoch())
                    .setFileSizeInBytes(op.getFileSizeInBytes())
                    .setLastObjectNumber(op.getLastObjectNumber())
                    .setTruncatedObjectVersion(op.getTruncatedObjectVersion())
                    .setEcCommitId(op.getEcCommitId()));
        }
        for (Map.Entry<Long, StoredObject> e : objects.entrySet()) {
            state.addObjectVersions(STORAGESERVICEREPLICATION.ObjectVersion.newBuilder()
                    .setObjectNumber(e.getKey())
                    .setObjectVersion(e.getValue().version)
                    .setObjectCommitId(e.getValue().commitId));
        }
        return state;
    }

    @Override
    public synchronized GlobalTypes.OSDWriteResponse sync() {
        loaded();
        // Data first, then the store; the response reflects the sizes after the flush.
        dataFile.flush(true);
        metadataFile.flush();
        return getWriteResponse();
    }

    @Override
    public synchronized GlobalTypes.OSDWriteResponse notifyClose() {
        loaded();
        // The next change clears this mark again through markWritten.
        writeMetadata(metadata.toBuilder()
                .setFileCloseCondition(FileVersionMetadata.Condition.GRACEFUL_CLOSE).build());
        metadataFile.flush();
        return getWriteResponse();
    }

    @Override
    public synchronized void writeBlockMetadata() throws IOException {
        load();
        // Rewrites the in-memory metadata, which load created if the store had none, and flushes
        // it to disk.
        writeMetadata(metadata);
        metadataFile.flush();
    }

    @Override
    public synchronized void storeBlock(long objectNumber, int blockNumber, long version) {
        loaded();
        StoredObject o = objectFor(objectNumber);
        // The entry holds only the block number and version, no crc, so reads do not verify that
        // block.
        o.blocks.put(blockNumber, STORAGESERVICE.BlockMetadata.newBuilder()
                .setBlockNumber(blockNumber).setBlockVersion(version).build());
        o.version = Math.max(o.version, version);
        writeObjects();
    }

    @Override
    public synchronized void storeBlockEntry(long objectNumber, int blockNumber) {
        loaded();
        StoredObject o = objectFor(objectNumber);
        o.blocks.put(blockNumber, STORAGESERVICE.BlockMetadata.newBuilder()
                .setBlockNumber(blockNumber).setBlockVersion(o.version).build());
        writeObjects();
    }

    @Override
    public synchronized void storeBlockWithVersion(long version) {
        loaded();
        for (StoredObject o : objects.values()) {
            // Sets the version outright, so it may also lower it.
            o.version = version;
        }
        writeObjects();
    }

    @Override
    public synchronized void close() {
        // Only a loaded handle has an open store to flush; discard then closes the files.
        if (loaded) {
            metadataFile.flush();
        }
        discard();
    }

    @Override
    public synchronized void discard() {
        try {
            // A failing store close is logged, so the data file is still closed and the handle
            // reset.
            if (loaded) {
                metadataFile.close();
            }
        } catch (RuntimeException e) {
            Logging.logMessage(Logging.LEVEL_WARN, this, "closing metadata of %s failed: %s", metadataFilePath, e);
        }
        if (dataFile.isOpen()) {
            dataFile.close();
        }
        // The next call reloads everything from the store.
        loaded = false;
    }

    @Override
    public String toString() {
        return metadataFilePath + " (" + metricInfix + ")";
    }
}
