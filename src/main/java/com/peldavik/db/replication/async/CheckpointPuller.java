/*
 * Runs a checkpoint pull for a replication subscription. It resolves the target replica, starts a
 * fetch from LSN zero through the ReplicationStateFetcher set via setPullScheduler, and finishes
 * the subscription at the LSN the fetch returns. Starting a new pull for a database cancels the
 * task it replaces, and terminatePull cancels the current one. A failure resets the subscription
 * and schedules a PullRetryTask on the pull executor after the manager's exponential backoff.
 */
package com.peldavik.db.replication.async;

import com.google.common.collect.Maps;
import com.peldavik.replication.log.LogSequenceNumber;
import com.peldavik.db.replication.DeviceId;
import com.peldavik.db.replication.ReplicaFactory;
import com.peldavik.replication.state.ChunkRequest;
import com.peldavik.replication.state.FetchResult;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.concurrent.ShardLocker;
import com.peldavik.foundation.logging.Logging;

import java.util.Map;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Helper class that cancels outstanding pulls, creates a chunk request and starts the checkpoint pull for a
 * subscription. Failed pulls are retried with backoff.
 */
public class CheckpointPuller {
    final DbChangeStreamManager manager;
    final ShardLocker rpcClient;
    /**
     * Maps a database name to the TerminableTask of its latest pull, in a concurrent map; a
     * cancelled task stays here until a new pull replaces it.
     */
    private final Map pullTasks;
    final DeviceId device;
    private final ScheduledExecutorService pullExecutor;
    private final ReplicaFactory replicaFactory;
    /**
     * Must be set before startPull, which asserts it is not null.
     */
    private ReplicationStateFetcher pullScheduler;

    public CheckpointPuller(DbChangeStreamManager manager, ShardLocker rpcClient,
            ScheduledExecutorService pullExecutor, ReplicaFactory replicaFactory, DeviceId device) {
        this.manager = manager;
        this.rpcClient = rpcClient;
        this.pullExecutor = pullExecutor;
        this.replicaFactory = replicaFactory;
        this.device = device;
        this.pullTasks = Maps.newConcurrentMap();
    }

    @SuppressWarnings("UnusedDeclaration")
    public void setPullScheduler(ReplicationStateFetcher pullScheduler) {
        this.pullScheduler = pullScheduler;
    }

    public ShardLocker getRpcClient() {
        return rpcClient;
    }

    public void startPull(ReplicationSubscription subscription) {
        assert pullScheduler != null;

        try {
            // The target device id is passed as its decimal string; failing to create the replica
            // goes to the retry path in the catch below.
            DeviceId target = replicaFactory.createReplica(Long.toString(subscription.getTargetDeviceId()));
            final TerminableTask pullTask = new TerminableTask();
            // Swapping in the new task and cancelling the old one marks any older pull for the
            // same database as cancelled, with a reason naming the database.
            TerminableTask old = (TerminableTask) pullTasks.put(subscription.getDatabaseName(), pullTask);
            if (old != null) {
                old.cancel("new pull task was started for database " + subscription.getDatabaseName());
            }
            // LSN zero asks for the state from the very beginning, so the whole checkpoint is
            // pulled.
            ChunkRequest request = new ChunkRequest(subscription.getSourceDatabaseName(), target, LogSequenceNumber.ZERO, null);
            Logging.logMessage(Logging.LEVEL_INFO, this, "(d:%s) Starting checkpoint pull for subscription %s: %s.",
                    device, subscription.getStreamId(), request);
            // pullTask is the cancellation flag of this fetch; OwnTasksFilter gets the same task
            // and subscription.
            pullScheduler.fetchMissingState(request, pullTask, subscription, rpcClient, new OwnTasksFilter(this, subscription, pullTask));
        } catch (ErrorResponseException e) {
            handlePullFailure(subscription, e.getMessage(), false);
        }
    }

    /**
     * An unknown database name does nothing; the cancelled task stays in pullTasks.
     */
    public void terminatePull(String databaseName) {
        TerminableTask pullTask = (TerminableTask) pullTasks.get(databaseName);
        if (pullTask != null) {
            pullTask.cancel("subscription terminated");
        }
    }

    /**
     * OK finishes the pull at the returned LSN. Any other state, or an error from
     * finishCheckpointPull, goes to the retry path.
     */
    void handlePullResult(final ReplicationSubscription subscription, final TerminableTask pullTask, FetchResult result) {
        switch(result.getState()) {
            case OK:
                try {
                    subscription.finishCheckpointPull(result.getLsn());
                } catch (ErrorResponseException e) {
                    handlePullFailure(subscription, e.getMessage(), false);
                }
                break;
            case FETCH_MORE:
                // With assertions disabled, FETCH_MORE falls through to default and is handled as
                // a failure.
                assert false; // should not get here
            default:
                handlePullFailure(subscription, result.toString(), false);
                break;
        }
    }

    /**
     * With abort true it only logs at error level and schedules nothing; with abort false it
     * resets the subscription and retries. Every call in this class passes false.
     */
    void handlePullFailure(ReplicationSubscription subscription, String failure, boolean abort) {
        if (abort) {
            Logging.logMessage(Logging.LEVEL_ERROR, this, "(d:%s) Aborting pull mode for subscription %s: %s",
                    device, subscription.getStreamId(), failure);
        } else {
            // For example, a sequence of 3 gives about 27440 ms with the manager's default
            // constants.
            long backoff = DbChangeStreamManager.computeBackoff(subscription.nextSequence());
            Logging.logMessage(Logging.LEVEL_INFO, this, "(d:%s) Could not pull and preprocess checkpoint for " +
                    "subscription %s: '%s', will retry after %d milliseconds.",
                    device, subscription.getStreamId(), failure, backoff);
            subscription.resetSubscription(false);
            pullExecutor.schedule(new PullRetryTask(this, subscription), backoff, TimeUnit.MILLISECONDS);
        }

    }
}
