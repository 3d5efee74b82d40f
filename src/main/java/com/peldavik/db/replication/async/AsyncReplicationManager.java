package com.peldavik.db.replication.async;

import com.peldavik.proto.RPC;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.peldavik.constants.GlobalConstantsSetterForTests;
import com.peldavik.constants.IntegerConstant;
import com.peldavik.checkpoint.BlockCache;
import com.peldavik.database2.DatabaseSystem;
import com.peldavik.db.replication.DeviceId;
import com.peldavik.db.replication.ReplicaFactory;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.FatalErrorHandler;
import com.peldavik.foundation.concurrent.DynamicShardPool;
import com.peldavik.foundation.concurrent.RpcFuture;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.proto.RPC.ErrorType;

import java.util.Collection;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import lombok.SneakyThrows;

/**
 * Manages state/threads for all async replication tasks. Those tasks replicate
 * databases locally from a source database.
 */
public class AsyncReplicationManager
{
    /**
     * Threads of the subscription executor.
     */
    private static final IntegerConstant SUB_EXECUTOR_THREAD_COUNT =
        new IntegerConstant("db.replication.asyncReplicationSubExecutorThreadCount", 3);

    /**
     * Queue bound of the subscription executor, which runs the shard tasks of the replicated
     * databases.
     */
    private static final IntegerConstant SUB_QUEUE_LENGTH =
        new IntegerConstant("db.replication.maxAsyncReplicationSubQueueLength", 5000);

    /**
     * Log entry pull thread.
     */
    private static final IntegerConstant PULL_EXECUTOR_THREAD_COUNT =
        new IntegerConstant("db.replication.asyncReplicationPullExecutorThreadCount", 3);

    /**
     * Queue bound of the pull executor used by the replication runner.
     */
    private static final IntegerConstant PULL_QUEUE_LENGTH =
        new IntegerConstant("db.replication.maxAsyncReplicationPullQueueLength", 5000);
    private final CheckpointPuller replicationRunner;

    private final DynamicShardPool pullExecutor;

    private final DynamicShardPool subExecutor;

    private final ScheduledExecutorService scheduler;

    private final Map subscriptions;

    private final DbChangeStreamManager streamRegistry;

    private ReplicationStateFetcher pullSource;

    /** Device of the given replica name. */
    private final DeviceId remoteTarget;

    /** Stream ids of the added subscriptions. */
    private final Set liveSubscriptions;

    public AsyncReplicationManager(String replicaName, BlockCache blockCache,
            DatabaseSystem dbSys, ReplicaFactory replicaFactory,
            String threadNamePrefix)
    {

        // The remote target device is part of every thread name below, so threads of different
        // targets can be told apart.
        this.remoteTarget = replicaFactory.createReplica(replicaName);
        this.subscriptions = Maps.newConcurrentMap();
        this.liveSubscriptions = Sets.newConcurrentHashSet();
        // Thread names are built by plain concatenation, so the prefix must bring its own
        // separator.
        assert threadNamePrefix.endsWith("-");
        this.subExecutor = new DynamicShardPool(SUB_EXECUTOR_THREAD_COUNT.get(), SUB_QUEUE_LENGTH
                .get(), false,
                threadNamePrefix + "Dbsub-" + remoteTarget);
        this.pullExecutor = new DynamicShardPool(PULL_EXECUTOR_THREAD_COUNT.get(), PULL_QUEUE_LENGTH
                .get(), false,
                threadNamePrefix + "Dbpull-" + remoteTarget);
        // Single scheduler thread; an uncaught exception in it goes to the fatal error handler.
        this.scheduler = Executors.newScheduledThreadPool(1, new ThreadFactoryBuilder()
                .setUncaughtExceptionHandler(FatalErrorHandler.getHandler()).setNameFormat(
                        threadNamePrefix + "Dbasynctask-" + remoteTarget + "-%d").build());
        this.streamRegistry = new DbChangeStreamManager(remoteTarget, subExecutor, scheduler);
        this.replicationRunner = new CheckpointPuller(streamRegistry, pullExecutor,
                scheduler,
                replicaFactory,
                remoteTarget);

        this.pullSource = new ReplicationStateFetcher(this.remoteTarget, dbSys, blockCache);
        replicationRunner.setPullScheduler(pullSource);
    }

    /**
     * Must run before a manager is constructed, since thread counts are read only in the
     * constructor.
     */
    public static void useSingleThreadsForTests()
    {
        GlobalConstantsSetterForTests.setInteger(SUB_EXECUTOR_THREAD_COUNT.getName(), 1);
        GlobalConstantsSetterForTests.setInteger(PULL_EXECUTOR_THREAD_COUNT.getName(), 1);
    }

    public void start()
    {
        subExecutor.start();
        pullExecutor.start();
    }

    public void shutdown() throws ErrorResponseException
    {
        try {
            // Pulls stop first so that no pulled results are queued into the subscription executor
            // while it shuts down.
            pullExecutor.shutdown();
            subExecutor.shutdown();
            streamRegistry.shutdown();
            scheduler.shutdown();
        } catch (Exception ex) {
            // Any failure during shutdown is wrapped and leaves the remaining steps unexecuted.
            throw new ErrorResponseException(RPC.ErrorType.INTERNAL_SERVER_ERROR, ex);
        }
    }

    public DbChangeStreamManager getStreamRegistry()
    {
        return streamRegistry;
    }

    /**
     * @return true if the subscription for the given stream ID is active
     */
    public boolean isOpen(String streamId)
    {
        ReplicationSubscription sub = (ReplicationSubscription) subscriptions.get(streamId);
        if (sub != null) {
            return !sub.isTerminated();
        } else {
            return false;
        }
    }

    /**
     * @return true if the subscription for the given stream ID has been terminated
     */
    public boolean isClosed(String streamId)
    {
        ReplicationSubscription sub = (ReplicationSubscription) subscriptions.get(streamId);
        return sub != null && sub.isTerminated();
    }

    /**
     * @return true if the stream ID is a live log subscription. False if it is
     *         pull based.
     */
    public boolean isLiveSubscription(String streamId)
    {
        return liveSubscriptions.contains(streamId);
    }

    /**
     * Remove the subscription with the given stream ID and unregister it
     * from the stream registry.
     * <p>
     * An error while unregistering is rethrown unless it is recoverable and
     * the subscription was not terminated; then the subscription is marked
     * active and its timeout is reset.
     *
     * @param streamId Id of the stream for which to remove the registration
     * @param recoverableError when true indicates whether we tolerate
     *   exceptions thrown when trying to unregister the stream
     */
    @SneakyThrows
    public void removeSubscription(String streamId, boolean recoverableError)
    {
        ReplicationSubscription subscription = (ReplicationSubscription) subscriptions.get(streamId);
        if (subscription == null) {
            Logging.logMessage(Logging.LEVEL_ERROR, this,
                    "Could not find async repl subscription for %s", streamId);
            return;
        }

        RpcFuture future = RpcFuture.create();
        streamRegistry.unsubscribe(subscription.getStreamId(), recoverableError, future);
        try {
            // Blocks the caller until unregistration finishes; @SneakyThrows lets the checked
            // exception pass without a throws clause.
            future.get();
        } catch (ErrorResponseException ex) {
            // A recoverable error on a subscription that is not terminated keeps it running
            // instead of removing it.
            if (!recoverableError || subscription.isTerminated()) {
                throw ex;
            }
            // Reactivated and given a fresh timeout, and kept in the map.
            subscription.resetSubscription(true);
            subscription.resetIfIdle();
            return;
        }

        subscriptions.remove(streamId);
        // Stays listed as a live subscription unless the error was marked recoverable.
        if (recoverableError) {
            liveSubscriptions.remove(streamId);
        }
    }

    public void addSubscription(String streamId, ReplicationSubscription subscription)
    {
        // A replaced subscription for the same stream id is deactivated so only the newest one
        // remains active.
        ReplicationSubscription old = (ReplicationSubscription) subscriptions.put(streamId, subscription);
        if (old != null) {
            old.terminate();
        }
        liveSubscriptions.add(streamId);
        subscription.start(replicationRunner, streamRegistry);
    }

    public CheckpointPuller getReplicationRunner()
    {
        return replicationRunner;
    }

    public ReplicationStateFetcher getPullSource()
    {
        return this.pullSource;
    }

    public void onDatabaseCreated(String streamId)
    {
        // Only live subscriptions are refreshed; pull-based stream ids are ignored.
        if (isLiveSubscription(streamId)) {
            ReplicationSubscription subscription = (ReplicationSubscription) subscriptions.get(streamId);
            if (subscription != null) {
                subscription.resetSubscription(false);
            }
        }
    }

    public void appendStatus(StringBuilder builder)
    {
        // Reports every subscription known to the stream registry, which may differ from this
        // manager's map.
        for (ReplicationSubscription sub : (Collection<ReplicationSubscription>) streamRegistry.getSubscriptions().values()) {
            sub.appendStatusRow(builder);
        }
    }
}
