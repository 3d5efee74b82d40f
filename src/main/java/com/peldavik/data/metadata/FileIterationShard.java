/*
 * Runs as an RPC task that collects one batch of files from a ShardIterator and hands it to its
 * callback as FileStripe records. Each directory entry is combined with the file descriptor looked
 * up in the owner's file registry. The device busy timer runs for the whole batch. Iteration I/O
 * failures are recorded as device corruption and reported as IO_ERROR.
 */
package com.peldavik.data.metadata;

import com.google.common.collect.Lists;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.concurrent.AbstractRpcTask;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.maintenance.FileStripe;
import com.peldavik.proto.RPC;
import com.peldavik.rpc.ErrorResponses;

import java.io.UncheckedIOException;
import java.nio.file.DirectoryIteratorException;
import java.util.Collection;

/** Iterates files on a device. */
class FileIterationShard extends AbstractRpcTask {
  final int shardLimit;
  final ShardIterator iterator;
  final StorageStage owner;

  FileIterationShard(
      StorageStage owner,
      Callback callback,
      int shardLimit,
      ShardIterator iterator) {
    super(callback);
    this.owner = owner;
    this.shardLimit = shardLimit;
    this.iterator = iterator;
  }

  @Override
  public void run() {

    // The batch is the smaller of the shard limit and the StorageStage constant; with a shard
    // limit of 500 and a constant of 100, one run returns at most 100 files.
    final int batchLimit = Math.min(shardLimit, StorageStage.batchLimitConstant.get());
    try {
      owner.deviceHandle.startBusyTimer();

      final Collection<FileStripe> resources = Lists.newArrayList();
      while (resources.size() < batchLimit && iterator.hasNext()) {
        final DirectoryEntry entry = iterator.nextEntry();
        // A null entry ends the batch early and reports the files gathered so far.
        if (entry == null) {
          getCallback().onSuccess(resources);
          return;
        }
        FileStripe resource =
            new FileStripe(
                entry.getFileId(),
                owner.fileRegistry.lookupFileDescriptor(
                    entry.getFileId(), entry.getPersistentFormat()),
                entry.getPath().toString(),
                entry.getPersistentFormat());

        resources.add(resource);
      }

      getCallback().onSuccess(resources);
    } catch (ErrorResponseException e) {
      // An ErrorResponseException, for example from the descriptor lookup, is passed on with its
      // own error response.
      getCallback().onFailure(e.getErrorResponse());
    } catch (DirectoryIteratorException | UncheckedIOException e) {
      owner.deviceHandle.recordIoErrorCorruption();
      getCallback()
          .onFailure(
              ErrorResponses.getErrorResponse(RPC.ErrorType.IO_ERROR,
                  e.getClass().getSimpleName() + ": " + e.getMessage()));
    } finally {
      // Runs on every path, including the early return, so the busy timer is always stopped.
      owner.deviceHandle.stopBusyTimer();
    }
  }

  @Override
  public String getKey() {
    return "(FileIterationShard)";
  }

  @Override
  public long getSchedulingPriority() {
    return 0;
  }

  @Override
  public boolean isRejected() {
    return false;
  }

  @Override
  public boolean isStarted() {
    return false;
  }

  @Override
  public String getDescription() {
    return "getStorageFiles";
  }

  @Override
  public long getSchedulingDeadline() {
    // The deadline is the owner's start time, the same for every shard of that owner.
    return owner.startTime;
  }
}
