/*
 * Holds the local device's shared services and builds one StateFetcher per state request. Each
 * fetcher is wired with a new LogApplier over the shared log store and the given replay state.
 */
package com.peldavik.replication.state;

import com.peldavik.checkpoint.BlockCache;
import com.peldavik.database2.Database;
import com.peldavik.database2.DatabaseSystem;
import com.peldavik.replication.log.LogApplier;
import com.peldavik.replication.log.LogReplayState;
import com.peldavik.b.f.replica.LogStage;
import com.peldavik.db.replication.DeviceId;
import com.peldavik.db.replication.ReplicaFactory;
import com.peldavik.db.task.CancellableTask;
import com.peldavik.foundation.concurrent.ShardLocker;
import com.peldavik.rpc.ChannelFactory;

public class ChunkFetcher {

    private final DeviceId localDevice;
    private final ReplicaFactory replicaFactory;
    private final ChannelFactory channelFactory;
    private final LogStage logStore;
    private final BlockCache checkpointCache;
    private final ShardLocker executor;

    public ChunkFetcher(DeviceId localDevice, ReplicaFactory replicaFactory,
            ChannelFactory channelFactory, DatabaseSystem databaseSystem,
            LogStage logStore, BlockCache checkpointCache, ShardLocker executor) {
        this.localDevice = localDevice;
        this.replicaFactory = replicaFactory;
        this.channelFactory = channelFactory;
        this.logStore = logStore;
        this.checkpointCache = checkpointCache;
        this.executor = executor;
    }

    /**
     * Each call creates a new fetcher and a new log applier. Only the device, factories, cache and
     * executor are shared between fetchers.
     */
    public StateFetcher createFetcher(Database database,
            ChunkRequest request, LogReplayState logSource,
            CancellableTask cancellation) {
        return new StateFetcher(localDevice, replicaFactory, channelFactory, database,
                checkpointCache, createLogSource(logSource), executor, request,
                cancellation);
    }

    public LogApplier createLogSource(LogReplayState logSource) {
        // The log applier is labelled with the local device's id string and built on the shared
        // log store.
        return new LogApplier(localDevice.getIdString(), logStore, logSource);
    }
}
