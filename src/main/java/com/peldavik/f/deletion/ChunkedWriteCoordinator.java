/*
 * Writes an object's byte range in chunks through the dispatcher's startMergeUnderlayVersion and
 * reports one combined outcome to the outer callback. It passes itself as the callback of every
 * chunk. startChunks sets pendingCount from countChunks and then starts one call per chunk, and
 * handle and onError each count one chunk down under the object's lock. When the count reaches
 * zero and no error was kept, removeReadThroughLimit runs with the outer callback, so the caller
 * hears back only after that step; otherwise the outer callback receives an error.
 */
package com.peldavik.f.deletion;

import com.google.protobuf.ByteString;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.maintenance.MaintenanceDispatcher;
import com.peldavik.maintenance.rpc.LocalStorageTarget;
import com.peldavik.metadata.MetadataRequests;
import com.peldavik.proto.RPC;

class ChunkedWriteCoordinator extends Callback<Void, RPC.RPCHeader.ErrorResponse> {
  private final LocalStorageTarget options;
  private final Callback<Void, RPC.RPCHeader.ErrorResponse> callback;
  private final MetadataRequests metadataService;
  private final MaintenanceDispatcher writer;
  private final long blockSize;
  private final long totalLength;
  private final long objectId;
  private final long chunkLength;
  private final long firstChunkLength;
  private final long flags;
  private final ByteString payload;
  private int pendingCount;
  private RPC.RPCHeader.ErrorResponse error;

  ChunkedWriteCoordinator(
      MaintenanceDispatcher writer,
      MetadataRequests metadataService,
      LocalStorageTarget options,
      ByteString payload,
      long objectId,
      long flags,
      long totalLength,
      long blockSize,
      long firstChunkLength,
      long chunkLength,
      Callback<Void, RPC.RPCHeader.ErrorResponse> callback) {
    // Both chunk sizes must be whole multiples of blockSize and at least one block long, so every
    // chunk boundary past offset 0 lands on a block boundary.
    assert firstChunkLength >= blockSize;
    assert chunkLength >= blockSize;
    assert firstChunkLength % blockSize == 0;
    assert chunkLength % blockSize == 0;

    this.writer = writer;
    this.metadataService = metadataService;
    this.options = options;
    this.payload = payload;
    this.objectId = objectId;
    this.flags = flags;
    this.totalLength = totalLength;
    this.blockSize = blockSize;
    this.firstChunkLength = firstChunkLength;
    this.chunkLength = chunkLength;
    this.callback = callback;
  }

  void startChunks() {
    // Set before the first call so that a completion arriving while chunks are still being started
    // counts down from the full total.
    this.pendingCount = countChunks();
    // A range shorter than the first chunk is written as one call of totalLength bytes; an equal
    // length takes the path below, where the loop never runs, so it also makes exactly one call.
    if (totalLength < firstChunkLength) {
      writer.startMergeUnderlayVersion(
          payload,
          objectId, 0, totalLength, blockSize,
          flags,
          options, this);
      return;
    }

    writer.startMergeUnderlayVersion(
        payload,
        objectId,
        0, firstChunkLength, blockSize,
        flags,
        options,
        this);

    // The remaining bytes after the first chunk are split into chunks of chunkLength.
    long offset = firstChunkLength;
    long remainingBytes = totalLength - firstChunkLength;
    // The last chunk is cut to the bytes left, and remainingBytes may go negative after it, which
    // ends the loop.
    while (remainingBytes > 0) {
      writer.startMergeUnderlayVersion(
          payload, objectId, offset, Math.min(remainingBytes, chunkLength),
          blockSize,
          flags,
          options, this);
      offset += chunkLength;
      remainingBytes -= chunkLength;
    }
  }

  @Override
  public synchronized void handle(Void result) {
    pendingCount -= 1;
    if (pendingCount > 0) {
      return;
    }

    if (error == null) {
      metadataService.removeReadThroughLimit(payload, objectId, callback);
    } else {
      callback.onFailure(error);
    }
  }

  @Override
  public synchronized void onError(RPC.RPCHeader.ErrorResponse e) {
    // The last outstanding chunk reports its own error; before that, the first error is kept
    // unless a later one is a CONCURRENT_MODIFICATION.
    pendingCount--;
    if (pendingCount == 0) {
      callback.onFailure(e);
    } else if (error == null || e.getErrorType() == RPC.ErrorType.CONCURRENT_MODIFICATION) {
      error = e;
    }
  }

  /**
   * This ceiling count must match the number of calls startChunks makes, or pendingCount never
   * reaches zero or reaches it too early. For totalLength 10, firstChunkLength 4 and chunkLength
   * 4, remainingBytes is 6, which gives 1 + 1 + 1 = 3 chunks at offsets 0, 4 and 8, the last one 2
   * bytes long.
   */
  private int countChunks() {
    if (totalLength < firstChunkLength) {
      return 1;
    }
    long remainingBytes = totalLength - firstChunkLength;
    int count = 1;
    count += remainingBytes / chunkLength;
    if (remainingBytes % chunkLength > 0) {
      count += 1;
    }
    return count;
  }
}
