/*
 * Declares the operations a storage stage offers on the files of one device: reads, writes,
 * truncates, block metadata updates, open, close, remove and file iteration. Most take a
 * ResponseSink with an ExecutionPolicy and report their result through the sink. completeWrite and
 * iterateStorageFiles report through a Callback instead. The block metadata methods take neither
 * and return nothing, and some of them throw IOException. Shared error responses and sentinel
 * constants are defined here for implementations.
 */
package com.peldavik.data.metadata;

import com.peldavik.data.ResponseSink;
import com.peldavik.data.capability.ReplicatedFile;
import com.peldavik.data.replication4.EcCommitOptions;
import com.peldavik.foundation.buffer.ReusableBuffer;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.foundation.concurrent.Cancellable;
import com.peldavik.foundation.concurrent.ExecutionPolicy;
import com.peldavik.proto.FILEDATAMODEL;
import com.peldavik.proto.GlobalTypes;
import com.peldavik.proto.RPC;
import com.peldavik.proto.STORAGESERVICE;
import com.peldavik.proto.STORAGESERVICEREPLICATION;
import com.peldavik.rpc.ErrorResponses;

import java.io.IOException;
import java.util.List;

/**
 * Operations on the files stored on a device.
 */
public interface StorageOperations {
  /**
   * Interface fields are implicitly static and final, so this error response is built once and
   * shared for every request whose expected primary epoch is outdated after a failover.
   */
  RPC.RPCHeader.ErrorResponse PRIMARY_EPOCH_OUTDATED_ERROR = ErrorResponses.getErrorResponse(
      RPC.ErrorType.RETRY_OTHER_IMMEDIATELY,
      "Operation rejected. The expected primary epoch is outdated due to a primary failover.");
  /**
   * Shared DEVICE_FULL response for writes rejected for lack of free capacity.
   */
  RPC.RPCHeader.ErrorResponse DEVICE_FULL_ERROR = ErrorResponses.getErrorResponse(
      RPC.ErrorType.DEVICE_FULL,
      "Rejected write because device does not have enough free capacity");
  /**
   * -1 sentinel meaning no version.
   */
  long NO_VERSION = -1;
  /**
   * Flag value 0 for the int flags parameters.
   */
  int DEFAULT_FLAG = 0;

  /**
   * Takes the same read parameters ReadTask carries, with a sink and an execution policy in place
   * of a callback.
   */
  void readWithResponse(ReplicatedFile fileParam, long offset, long length, int flags,
      boolean fromLocal, boolean looksSequential, boolean skipChecksums,
      GlobalTypes.OSDWriteResponse expectedVersion,
      FILEDATAMODEL.FileAccessCapability.Mode accessMode, ResponseSink sink, ExecutionPolicy policy);

  /**
   * Returns a Cancellable for the pending stat, as openFileAsync does for the open.
   */
  Cancellable statFile(ReplicatedFile file, ResponseSink sink, ExecutionPolicy policy);

  void updateBlock(ReplicatedFile file, long version, boolean removeObjectRef, boolean updateVersion, int flags,
                   ResponseSink sink, ExecutionPolicy policy);

  void reserveSpace(ReplicatedFile fileP, long truncateEpoch, long truncateVersion, long offset,
                    long length, int flags, ResponseSink sink, ExecutionPolicy policy);

  Cancellable openFileAsync(ReplicatedFile file, ResponseSink sink, ExecutionPolicy policy);

  void writePersistentFormat(String fileId, FILEDATAMODEL.PersistentFormat persistentFormat, ResponseSink sink,
                             ExecutionPolicy policy);

  /**
   * This method and the store and delete methods below take no sink or callback;
   * writeBlockMetadata and deleteBlock declare IOException to report failure.
   */
  void writeBlockMetadata(final String fileId, final BlockMetadataRecord metadata) throws IOException;

  void storeBlockEntry(final String fileId, final BlockMetadataRecord metadata, long v, int mask);

  void storeBlock(final String fileId, final BlockMetadataRecord metadata, long writeBufferOffset, int mask, long i);

  void deleteBlock(String fileId, long blockNumber) throws IOException;

  void storeBlockWithVersion(final String fileId, final BlockMetadataRecord metadata, long version);

  void closeFile(ReplicatedFile fileP, ResponseSink sink, ExecutionPolicy policy);

  void writeFileMetadata(String fileId, FILEDATAMODEL.PersistentFormat persistentFormat, ResponseSink sink,
                         ExecutionPolicy policy);

  void replayTruncate(ReplicatedFile fileP, STORAGESERVICEREPLICATION.TruncateRecord truncate,
                      List replicas, EcCommitOptions callback, int flags,
                      ResponseSink sink, ExecutionPolicy policy);

  void removeFile(ReplicatedFile fileP, int flags, ResponseSink sink, ExecutionPolicy policy);

  /**
   * Reports through a plain Callback rather than a ResponseSink.
   */
  void completeWrite(ReplicatedFile fileParam, long truncateEpoch, long truncateVersion,
      long objectVersion, EcCommitOptions options, Callback callback);

  void setClosed(ReplicatedFile fileP, boolean paddingBlock, int flags, ResponseSink sink,
                 ExecutionPolicy policy);

  void truncateFile(ReplicatedFile fileP, long size, long deallocStartOffset,
                    long deallocEndOffset, long currentSize,
                    EcCommitOptions callback, int i, ResponseSink sink, ExecutionPolicy policy);

  void flushFile(ReplicatedFile fileP, ResponseSink sink, ExecutionPolicy policy);

  /**
   * The data comes as an ObjectWrite plus a separate ReusableBuffer, with EcCommitOptions
   * alongside, as in truncateAndWrite and writeBlock.
   */
  void writeBlockData(ReplicatedFile fileParam, ObjectWrite requests, boolean overwriteObject,
      boolean syncCounter, boolean dontWillNeed, ReusableBuffer syncMetadataAndData,
      EcCommitOptions callback, ResponseSink sink, ExecutionPolicy policy);

  void truncateAndWrite(ReplicatedFile fileP, long length, boolean syncedToDrive,
      long truncatedUpto, long lockVersion, List replicas,
      ObjectWrite objectWrite, ReusableBuffer dataBuffer,
      EcCommitOptions callback, boolean isSynchronise, int flags, ResponseSink sink,
      ExecutionPolicy policy);

  /**
   * Takes its flags as a long, while the other operations take an int.
   */
  void writeBlock(ReplicatedFile file, ObjectWrite objectWrite, long expectedStripeVersion,
      boolean allStripesWritten, boolean compareObjectIdOrVersion,
      boolean residentDueToStripeWrite, boolean cutWrite,
      boolean addToWalBuffer, boolean stripesWriteVersionUpdateRequired, long flags,
      ReusableBuffer syncObjectData, EcCommitOptions callback, int objectId,
      ResponseSink sink, ExecutionPolicy policy);

  void readEc(ReplicatedFile file, long minPrimaryEpoch, long size, int chunks, boolean fromLocal,
              boolean appendedData, STORAGESERVICE.ReadEcOptions readEcOptions, int flags,
              ResponseSink sink, ExecutionPolicy policy);

  /**
   * Takes the same ShardIterator, limit and Callback that FileIterationShard uses to collect one
   * batch of FileStripe records.
   */
  void iterateStorageFiles(
      ShardIterator iterator, int limit, Callback callback);
}
