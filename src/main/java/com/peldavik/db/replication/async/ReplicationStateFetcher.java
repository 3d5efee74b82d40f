/*
 * Fetches the state that a mirror database is missing from a source replica and installs it
 * locally. A request goes out as a getState RPC, and StateFetchRpcCallback wraps the reply into a
 * FetchedState. Through StateFetchCallback and StateFetchRetryTask, the reply comes back to
 * applyFetchedState on the database's shard. That method pulls the newest listed checkpoint chunk
 * by chunk and reinitializes the local database from it through CheckpointPullCallback and
 * CheckpointPullTask. Without a checkpoint it reports an ok result with no LSN.
 */
package com.peldavik.db.replication.async;

import com.peldavik.proto.DBREPLICATION;
import com.peldavik.replication.log.LogSequenceNumber;
import com.peldavik.db.replication.DeviceId;
import com.peldavik.constants.BooleanConstant;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.concurrent.ShardLocker;
import com.peldavik.foundation.buffer.BufferPool;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.foundation.pbrpc.client.RpcControl;
import com.peldavik.metrics.ErrorEvent;
import com.peldavik.proto.DBREPLICATION.GetStateResponse;
import com.peldavik.proto.DBREPLICATION.GetStateResponse.CheckpointDescriptor;
import com.peldavik.rpc.ChannelFactory;
import com.peldavik.rpc.ErrorResponses;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.db.task.CancellableTask;
import com.peldavik.replication.state.ChunkRequest;
import com.peldavik.replication.state.FetchResult;
import com.peldavik.replication.state.CheckpointSyncContext;
import com.peldavik.replication.state.CheckpointChunkFetcher;
import com.peldavik.db.replication.ReplicaClientFactory;
import com.peldavik.db.replication.ReplicaSet;
import com.peldavik.database.DatabaseLogKeys;
import com.peldavik.checkpoint.BlockCache;
import com.peldavik.checkpoint.Checkpoint;
import com.peldavik.database2.Database;
import com.peldavik.database2.DatabaseState;
import com.peldavik.database2.DatabaseSystem;

import java.util.Collections;

public class ReplicationStateFetcher {

    private final static ErrorEvent lastStateRequestMetric = new ErrorEvent("/db/async_replication/last_state_request", "information on the last request for missing state");
    private final static ErrorEvent lastCheckpointLsnMetric = new ErrorEvent("/db/async_replication/last_fetched_and_processed_checkpoint_lsn", "LSN of the last fetched database checkpoint");
    /**
     * Read on each fetchMissingState call and passed on as the request's preference for logs over
     * checkpoints. It defaults to false.
     */
    public final static BooleanConstant PREFER_LOGS_OVER_CHECKPOINTS = new BooleanConstant("db.asyncReplication.preferFetchingLogsOverCheckpoints", false);

    /**
     * Local device id. It is used in log prefixes and metric keys, and as the sole member of the
     * replica set for checkpoint fetches; CheckpointPullTask also reads it through its owner.
     */
    final DeviceId device;

    private final DatabaseSystem databases;
    private final BlockCache checkpointStore;

    public ReplicationStateFetcher(DeviceId device, DatabaseSystem databases, BlockCache checkpointStore) {
        this.device = device;
        this.databases = databases;
        this.checkpointStore = checkpointStore;
    }

    /**
     * Entry point for a full fetch. The reply is routed through StateFetchCallback, so a fetched
     * state is applied on the shard queue before responseCallback hears of it.
     */
    public void fetchMissingState(ChunkRequest request, CancellableTask cancellation,
                                  ReplicationSubscription subscription, ShardLocker waitQueue,
                                  Callback responseCallback) {
        requestState(request, PREFER_LOGS_OVER_CHECKPOINTS.get(), subscription.getChannelFactory(), new StateFetchCallback(this, responseCallback, waitQueue,
                request, subscription, cancellation));
    }

    /**
     * Runs as a StateFetchRetryTask for the request's database. The response buffer goes back to
     * the pool before any other step, so every exit path below leaves it freed.
     */
    void applyFetchedState(ChunkRequest request, FetchedState state, ReplicationSubscription subscription, ShardLocker queue, Callback responseCallback, CancellableTask cancellation) {
        boolean done = false;

        BufferPool.free(state.buffer);

        try {
            // A cancelled task still completes with success, as an aborted result that carries the
            // cancel reason.
            if (cancellation.isCancelRequested()) {
                responseCallback.onSuccess(FetchResult.abortedResult("Task was canceled because " + cancellation.getCancelReason() + "."));
                return;
            }

            final String fromDbName = subscription.getSourceDatabaseName();
            final String databaseName = subscription.getDatabaseName();

            DbChangeStreamManager.connectedMetric.set(subscription.getMetricQualifier(), 1.0);
            final DBREPLICATION.GetStateResponse response = state.response;
            // Only the last listed descriptor is used. For example, with three checkpoints listed,
            // index 2 is taken; an empty list gives null.
            final DBREPLICATION.GetStateResponse.CheckpointDescriptor lastCheckpoint = response.getCheckpointsCount() > 0 ? response.getCheckpoints(response.getCheckpointsCount() - 1) : null;

            Checkpoint checkpoint = checkpointStore.getLatestCheckpoint(databaseName);
            // The mirror must start empty. A local checkpoint with a non-ZERO LSN fails the fetch
            // instead of being overwritten.
            if (checkpoint.getLsn() != LogSequenceNumber.ZERO) {
                responseCallback.onFailure(ErrorResponses.storageError("Found existing checkpoint when creating mirror with LSN " + checkpoint.getLsn()));
                return;
            }

            LogSequenceNumber lsn = lastCheckpoint != null ? new LogSequenceNumber(lastCheckpoint.getLsn()) : null;
            if (lastCheckpoint != null) {
                CheckpointSyncContext ctx = new CheckpointSyncContext(device, request.getTargetDevice(),
                        databaseName, fromDbName, checkpointStore, new ReplicaClientFactory(
                        subscription.getChannelFactory()).createClient(request.getDevice()), cancellation);
                // override the last source LSN stored in the checkpoint descriptor with the checkpoint's LSN
                DBREPLICATION.GetStateResponse.CheckpointDescriptor fetch = lastCheckpoint.toBuilder().setHeader(
                        lastCheckpoint.getHeader().toBuilder().setLastSourceLsn(lsn.toProto())
                ).build();
                // The chunk fetcher writes into checkpointStore, using a client for the request's
                // device, and receives a replica set that holds only this device. Its boolean
                // result decides which branch follows.
                done = new CheckpointChunkFetcher().fetchCheckpoint(ctx, fetch, new ReplicaSet(Collections.singletonList(device), 1L).toProto());
            }

            // done is true only when a checkpoint was listed and the fetcher reported success, so
            // lsn is non-null here.
            if (done) {
                lastCheckpointLsnMetric.record(DatabaseLogKeys.forDatabase(databaseName, device.toString()), lsn.toString());

                Database handle = databases.getEntry(databaseName);

                // Reinitialization finishes asynchronously; CheckpointPullCallback then completes
                // responseCallback with this lsn.
                handle.reinitializeFromCheckpoint(null, new CheckpointPullCallback(this, queue, request, handle,
                        subscription, responseCallback, lsn));
            } else {
                // Reached when no checkpoint was listed or the fetcher returned false. The
                // assertions expect that the local database does not exist yet and has only ZERO
                // LSNs.
                Database handle = databases.getEntry(databaseName);
                assert DatabaseState.NOT_EXISTING == handle.getState() : handle;
                assert handle.getLsn() == LogSequenceNumber.ZERO : handle.getLsn();
                assert handle.getCurrentLsn() == LogSequenceNumber.ZERO : handle.getCurrentLsn();

                Logging.logMessage(Logging.LEVEL_INFO, this,
                        "(d:%s) Source of subscription %s has not been checkpointed yet",
                        device, subscription.getStreamId());
                // An ok result with a null LSN tells the caller that there was nothing to install.
                responseCallback.onSuccess(FetchResult.okResult(null));
            }
        } catch (ErrorResponseException e) {
            Logging.logMessage(Logging.LEVEL_INFO, this, "(d:%s) Could not fetch missing state %s from replica %s: %s",
                    device, request, request.getTargetDevice(), e);
            responseCallback.onFailure(e.getErrorResponse());
        }
    }

    /**
     * Always asks for logs over checkpoints and hands the RPC outcome straight to callback. That
     * callback therefore receives the FetchedState itself rather than an applied result.
     */
    public void fetchMissingStateWithPreference(ChunkRequest request, CancellableTask cancellation, ReplicationSubscription replicationSubscription, Callback callback) {
        requestState(request, true, replicationSubscription.getChannelFactory(), callback);
    }

    private void requestState(ChunkRequest request, final boolean preferLog, ChannelFactory factory, Callback responseCallback) {
        if (Logging.isDebug()) {
            Logging.logMessage(Logging.LEVEL_DEBUG, this,
                    "(d:%s) attempting to fetch missing state: %s from replica %s for async replication checkpoint fetching",
                    device, request, request.getTargetDevice());
        }

        lastStateRequestMetric.record(
                DatabaseLogKeys.forDatabase(request.getDatabaseName(),
                device.toString()),
                request.toString());

        // The default response instance tells the RPC layer which message type to decode.
        // StateFetchRpcCallback turns the reply into a FetchedState or an error response for
        // responseCallback.
        RpcControl control = new RpcControl(DBREPLICATION.GetStateResponse.getDefaultInstance());
        control.setDefaultExecutorListener(new StateFetchRpcCallback(this, responseCallback));
        new ReplicaClientFactory(factory).createClient(
                request.getDevice()).getState(request.toRequest(preferLog), control);
    }

}
