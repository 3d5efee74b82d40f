/*
 * Holds the collaborators one checkpoint sync needs and hands them to the fetch code.
 * beginCheckpoint wraps each remote checkpoint in a CheckpointFetch bound to this context, and the
 * chunk fetcher reads devices, names, cache and client back through the getters. Fields are set
 * once in the constructor and never change, so one context can serve several checkpoints of the
 * same sync in turn.
 */
package com.peldavik.replication.state;

import com.peldavik.proto.DBREPLICATION;
import com.peldavik.proto.Metrics;
import com.peldavik.proto.RPC;
import com.peldavik.database.MetricKeys;
import com.peldavik.checkpoint.BlockCache;
import com.peldavik.db.replication.DeviceId;
import com.peldavik.db.task.CancellableTask;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.metrics.Metric;
import com.peldavik.proto.DBREPLICATION.GetStateResponse.CheckpointDescriptor;
import com.peldavik.proto.DBREPLICATIONServiceClient;
import com.peldavik.proto.Metrics.MetricDescription.Unit;
import com.peldavik.proto.RPC.ErrorType;

/**
 * Per-sync state shared by all chunk fetches of one checkpoint transfer: devices, database names,
 * chunk cache, RPC client and cancellation.
 */
public class CheckpointSyncContext {
    /**
     * Static, so every context shares it; entries are keyed by database name and device through
     * MetricKeys.databaseLabels.
     */
    public static final Metric failedFetchesMetric = new Metric(
            "/db/checkpoint_fetcher/failed_checkpoint_fetches",
            Metrics.MetricDescription.Unit.NO_UNIT, "Number of checkpoint fetches that failed");

    final DeviceId sourceDevice;
    /**
     * Sent as the GetChunk target device and shown in debug logs, while sourceDevice labels
     * metrics.
     */
    private final String targetDevice;
    final String databaseName;
    /**
     * Requests are sent under this name, while databaseName is used for logging and metric labels.
     */
    final String replicatedDatabaseName;

    final BlockCache chunkCache;
    private final DBREPLICATIONServiceClient replicationClient;
    /**
     * May be null, in which case the sync cannot be cancelled.
     */
    private final CancellableTask cancellation;

    /**
     * Arguments are stored as given, with no null checks except where checkCancelled allows a null
     * cancellation.
     */
    public CheckpointSyncContext(DeviceId sourceDevice,
            String targetDevice,
            String databaseName,
            String replicatedDatabaseName,
            BlockCache chunkCache,
            DBREPLICATIONServiceClient replicationClient,
            CancellableTask cancellationIn) {
        this.sourceDevice = sourceDevice;
        this.targetDevice = targetDevice;
        this.databaseName = databaseName;
        this.replicatedDatabaseName = replicatedDatabaseName;
        this.chunkCache = chunkCache;
        this.replicationClient = replicationClient;
        this.cancellation = cancellationIn;
    }

    /**
     * Each call yields a fresh CheckpointFetch; fetchCheckpoint commits it on success or aborts it
     * on any exception.
     */
    CheckpointFetch beginCheckpoint(DBREPLICATION.GetStateResponse.CheckpointDescriptor checkpoint)
            throws ErrorResponseException {
        return new CheckpointFetch(this, checkpoint);
    }

    DeviceId getSourceDevice() {
        return sourceDevice;
    }

    String getTargetDevice() {
        return targetDevice;
    }

    String getReplicatedDatabaseName() {
        return replicatedDatabaseName;
    }

    String getDatabaseName() {
        return databaseName;
    }

    BlockCache getChunkCache() {
        return chunkCache;
    }

    /**
     * Builds a new ChunkCopier on every call, over the same cache and databaseName.
     */
    ChunkCopier getChunkCopier() {
        return new ChunkCopier(chunkCache, databaseName);
    }

    DBREPLICATIONServiceClient getReplicationClient() {
        return replicationClient;
    }

    /**
     * Checked before each chunk request, so cancellation stops new requests but not ones already
     * in flight.
     */
    void checkCancelled() throws ErrorResponseException {
        if (cancellation != null && cancellation.isCancelRequested()) {
            throw new ErrorResponseException(RPC.ErrorType.CANCELLED, "Task was canceled because "
                    + cancellation.getCancelReason() + ".");
        }
    }

    public static void clearFailureMetric(String device, String databaseName) {
        // The caller passes the device first, but databaseLabels takes the database name first,
        // matching how the labels were built.
        failedFetchesMetric.remove(MetricKeys.databaseLabels(databaseName, device));
    }

}
