package com.peldavik.data.metadata;

import com.peldavik.data.EcMetadata;
import com.peldavik.data.buffer.ChunkBuffer;
import com.peldavik.data.buffer.WriteResult;
import com.peldavik.data.replication4.EcCommitOptions;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.buffer.ReusableBuffer;
import com.peldavik.metrics.MetricTimer;
import com.peldavik.rpc.ErrorResponses;
import com.peldavik.proto.GlobalTypes;
import com.peldavik.proto.RPC;
import com.peldavik.proto.STORAGESERVICE;
import com.peldavik.proto.STORAGESERVICEREPLICATION;
import com.peldavik.proto.Storage;

import com.peldavik.data.localstore.CorruptMetadataException;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.List;

/**
 * An open file replica on a device: its objects, their versions and block checksums, its file
 * metadata and its replication state (primary epoch, truncate log, frozen flag). Made by
 * {@link ObjectFileManager#create}; opened on first use.
 */
public interface FileHandle {

    /** Answer to a change of a file whose EC state only allows repairs. */
    RPC.RPCHeader.ErrorResponse repairOnlyError = ErrorResponses.getErrorResponse(
            RPC.ErrorType.INVALID_STATE, "The file only accepts repairs at the moment.");

    /** The persisted file metadata (object size, truncate epoch, EC metadata). */
    Storage.FileVersionMetadata getMetadata();

    /** Version of the object; 0 if the object does not exist. */
    long getObjectVersion(long objectNumber);

    /** Number of the last object of the file; -1 for an empty file. */
    long getLastObjectNumber();

    /** Logical size of the file in bytes. */
    long getFileSize() throws IOException;

    GlobalTypes.OSDWriteResponse getWriteResponse();

    FileSizeResponseBuilder getSizeResponse();

    /** Writes the blocks of the object write; an empty buffer is allowed for truncate writes. */
    WriteResult write(ObjectWrite objectWrite, boolean replace, boolean close, boolean truncate,
            boolean sync, long logEntryVersion, EcCommitOptions options, ReusableBuffer buffer,
            MetricTimer deviceTimer);

    /** Removes the object's data and version. */
    void deleteObject(long objectNumber, boolean repairOverwrite);

    /** Records a length shorter than the object size for the (last) object. */
    void setObjectLength(long objectNumber, int length);

    /**
     * Reads size bytes of object objectNumber from offsetInObject on, as the storage stage hands on
     * a read request's object number, offset in the object and bytes to read.
     */
    ChunkBuffer read(long objectNumber, int offsetInObject, int size, boolean updateAtime,
            boolean concurrent, boolean disableCompression, STORAGESERVICE.ReadEcOptions readOptions,
            GlobalTypes.OSDWriteResponse defaultResponse, MetricTimer deviceTimer) throws IOException;

    /** Reads part of one object, verifying the block checksums (for a scrub). */
    ChunkBuffer read(long objectNumber, long offset, int length, MetricTimer deviceTimer)
            throws ChecksumException, FileNotFoundException, CorruptMetadataException;

    GlobalTypes.OSDWriteResponse truncate(long fileSize, long truncateEpoch, long version,
            long truncatedObjectVersion, EcCommitOptions options);

    /** Truncates the file to the end of the written object, then writes it. */
    GlobalTypes.OSDWriteResponse truncateAndWrite(long truncateFileVersion, long truncateEpoch,
            ObjectWrite objectWrite, ReusableBuffer buffer, EcCommitOptions options);

    ChunkBuffer truncateExtend(long currentObjectVersion, long firstBlockOffset, long objectNumber,
            long size, EcCommitOptions options) throws IOException;

    /** Sets the truncate epoch if the given one is newer; returns whether it changed. */
    boolean advanceTruncateEpoch(long truncateEpoch);

    void saveTruncateLog(List<STORAGESERVICEREPLICATION.TruncateRecord> truncateLog);

    List<Storage.TruncateOperation> getTruncateOperations();

    int getPrimaryEpoch();

    void setPrimaryEpoch(int primaryEpoch);

    boolean isFrozen();

    /** Freezes the file against changes; returns its size in bytes. */
    long freeze();

    EcMetadata getEcState(boolean forceComputeLastObjectSize);

    void applyEcState(EcMetadata ecState, boolean flush);

    GlobalTypes.OSDWriteResponse commitEcState(long ecFileSizeInBytes, boolean logicalClose,
            boolean recardinalize);

    /** Commits the file's EC state; fails with COMMIT_ID_MISMATCH unless the commit id is the expected one. */
    GlobalTypes.OSDWriteResponse commit(long expectedCommitId, boolean flush, boolean forceWrite)
            throws ErrorResponseException;

    void updateEcObjectCommitId(long currentObjectVersion, long objectNumber, long commitId,
            long objectSize) throws ErrorResponseException;

    void updateEcCommitId(long objectNumber, long ecObjectVersion, long commitId, long commitVersion);

    STORAGESERVICEREPLICATION.ReplicaState.Builder buildReplicaState(boolean incrementPrimaryEpoch);

    GlobalTypes.OSDWriteResponse sync();

    /** Marks the file as gracefully closed. */
    GlobalTypes.OSDWriteResponse notifyClose();

    /** Writes the file metadata, creating the files. */
    void writeBlockMetadata() throws IOException;

    /** Sets the version of one block of an object, creating the object entry. */
    void storeBlock(long objectNumber, int blockNumber, long version);

    /** Stores a block entry with the object's current version. */
    void storeBlockEntry(long objectNumber, int blockNumber);

    /** Sets the version of every stored object. */
    void storeBlockWithVersion(long version);

    void close() throws IOException;

    /** Closes the handle after the file's data was lost or deleted, without writing anything back. */
    void discard() throws IOException;
}
