/*
 * Brings a local database up to a set of remote checkpoints by walking a CheckpointFetchPlan one
 * checkpoint at a time, in the key order of its sorted map. For each checkpoint it resets the
 * shared chunk fetcher and opens a session through the sync context. It then runs each bucket
 * action: buckets without a local location are fetched remotely through the store, and the others
 * are copied by the context's chunk copier. After waiting for outstanding chunks it commits the
 * session, or aborts it if anything threw. It returns the LSN range from the plan's first to its
 * last checkpoint.
 */
package com.peldavik.replication.state;

import com.peldavik.proto.DBREPLICATION;
import com.peldavik.constants.TimeConstant;
import com.peldavik.checkpoint.BlockCache;
import com.peldavik.replication.log.LogSequenceNumber;
import com.peldavik.foundation.Clock;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.proto.DBREPLICATION.GetStateResponse.CheckpointDescriptor;
import com.peldavik.util.UnitFormatter;

import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/** Fetches databases by retrieving database checkpoints from remote replica. */
class CheckpointFetcher {
  /** Interval after which incremental progress will be logged for fetching checkpoints. */
  private static TimeConstant logInterval =
      new TimeConstant("db.checkpointFetch.logEvery", 60L, TimeUnit.SECONDS);

  /**
   * Shared by all checkpoints of one call; reset before each checkpoint so state from the previous
   * one does not carry over.
   */
  private final CheckpointChunkFetcher store;

  CheckpointFetcher(CheckpointChunkFetcher store) {
    this.store = store;
  }

  /**
   * Fetches the checkpoints of the given plan.
   *
   * @throws ErrorResponseException if anything goes wrong in fetching
   * @return The LSN range of the fetched checkpoints.
   */
  public CheckpointRange fetchCheckpoints(CheckpointSyncContext syncContext,
      CheckpointFetchPlan plan) throws ErrorResponseException {
    // An empty plan would make firstKey() throw at the end, so callers must pass at least one
    // checkpoint.
    assert !plan.isEmpty();

    for (Map.Entry<DBREPLICATION.GetStateResponse.CheckpointDescriptor, List<BucketRequest>> entry :
        plan.getFilesByCheckpoint().entrySet()) {
      DBREPLICATION.GetStateResponse.CheckpointDescriptor descriptor = entry.getKey();
      List<BucketRequest> actions = entry.getValue();
      assert !descriptor.getFilesList().isEmpty() : "Missing files: " + descriptor;
      assert !actions.isEmpty() : "Missing actions: " + descriptor;

      store.reset();

      CheckpointFetch session = syncContext.beginCheckpoint(descriptor);
      // Set only after every action ran and awaitChunks returned, so an exception or cancellation
      // anywhere in between aborts the session in the finally block.
      boolean success = false;
      try {
        Logging.logMessage(Logging.LEVEL_INFO, this,
            "(d:%s) Syncing checkpoint %s of database %s with %d actions, will fetch %d chunks " +
            "(<%s) from remote replica",
            syncContext.getSourceDevice(), new LogSequenceNumber(descriptor.getLsn()),
            syncContext.getDatabaseName(), actions.size(), plan.getChunkCount(),
                UnitFormatter.formatDecimalBytes(plan.getChunkCount() * BlockCache.CHUNK_SIZE.get()));

        // Counts remotely fetched chunks only. Locally copied buckets are not added, so the
        // progress log compares remote chunks against the plan's total.
        int chunksFetched = 0;
        long prevTimestamp = Clock.currentTimeMillis();
        for (BucketRequest action : actions) {
          // Cancellation is checked before each action, so a canceled sync is noticed between
          // buckets.
          syncContext.checkCancelled();

          // Without a local location the chunks are fetched from the remote replica.
          FileReference location = action.getLocation();
          if (location == null) {
            store.fetchFile(session, action.getBucket());
            chunksFetched += action.getBucket().getNumChunks();
          } else {
            syncContext.getChunkCopier().copy(
                session.getDirectory(), action.getBucket(), location.getSource(), location.getTarget());
          }

          long now = Clock.currentTimeMillis();
          // Logs at most about once per logInterval (default 60 seconds). For example, with 25 of
          // 100 planned chunks fetched and chunk size C, the message shows 75*C bytes to go.
          if (now - prevTimestamp > logInterval.getInMs()) {
            prevTimestamp = now;
            Logging.logMessage(Logging.LEVEL_INFO, this,
                "(d:%s) Syncing checkpoint %s of database %s is ongoing, fetched %d chunks out " +
                "of %d (<%s to go)",
                syncContext.getSourceDevice(), new LogSequenceNumber(descriptor.getLsn()),
                syncContext.getDatabaseName(),
                chunksFetched, plan.getChunkCount(),
                UnitFormatter.formatDecimalBytes(
                    (plan.getChunkCount() - chunksFetched) * BlockCache.CHUNK_SIZE.get()));
          }
        }
        // Waits for the chunks requested through fetchFile before the session can be committed.
        store.awaitChunks();
        success = true;
      } finally {
        if (success) {
          session.commit();
        } else {
          session.abort();
        }
      }
    }

    return new CheckpointRange(
        new LogSequenceNumber(plan.getFilesByCheckpoint().firstKey().getLsn()),
        new LogSequenceNumber(plan.getFilesByCheckpoint().lastKey().getLsn()));
  }
}
