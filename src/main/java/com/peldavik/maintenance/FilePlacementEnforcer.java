/*
 * Runs single-file placement enforcement as background maintenance tasks, keyed by the file's
 * global id. enqueue marks the key as pending and submits a PlacementRunnable. The enforcement run
 * later reports through storeResult, which caches the message in a bounded LRU map and clears the
 * pending mark. getPlacementStatus reads those two structures, and every method that touches them
 * is synchronized on this object.
 */
package com.peldavik.maintenance;

import com.google.common.base.Strings;
import com.google.protobuf.ByteString;
import com.peldavik.client.JniFileOperations;
import com.peldavik.common.CapabilityFactory;
import com.peldavik.constants.IntegerConstant;
import com.peldavik.foundation.LruCache;
import com.peldavik.maintenance.rpc.LocalStorageTarget;
import com.peldavik.f.scrub.ReplicaSetOperations;
import com.peldavik.metadata.InodeMetadata;
import com.peldavik.metadata.MetadataRequests;

import java.util.HashSet;
import java.util.Set;

/**
 * Submits file placement enforcement with degree of parallelism as
 * configured.
 */
public class FilePlacementEnforcer {
    /**
     * Registered with the executor once per instance, in the constructor, before any submit uses
     * it.
     */
    public static final String SINGLE_FILE_MAINTENANCE_NAME = MaintenanceTaskExecutor.createTaskId("SINGLE_FILE_MAINTENANCE");
    public static final int DEFAULT_VALUE = 0;

    /**
     * Upper bound on files pending at once; read on each enqueue.
     */
    private static final IntegerConstant PARALLEL_PLACEMENT_LIMIT
            = new IntegerConstant("metadata.maintenance.parallelFileEnforcePlacementLimit", 1000);
    /**
     * Capacity of the result cache, read once at construction.
     */
    private static final IntegerConstant PLACEMENT_RESULT_LIMIT
            = new IntegerConstant("metadata.maintenance.fileEnforcePlacementResultLimit", 1000);

    static final String PENDING_MESSAGE = "File enforce placement pending.";

    private final ReplicaSetOperations context;
    private final ChunkFetchDispatcher resources;
    private final JniFileOperations client;
    private final LocalStorageTarget placementPolicy;
    private final MaintenanceDispatcher scheduler;
    final MetadataRequests metadata;
    private final MaintenanceTaskExecutor maintenance;

    /**
     * Keys of files enqueued and not yet finished; a key leaves only through storeResult.
     */
    private final Set pending;
    private final LruCache results;

    FilePlacementEnforcer(MetadataRequests metadata, ReplicaSetOperations context,
            ChunkFetchDispatcher resources, JniFileOperations client,
            LocalStorageTarget placementPolicy,
            MaintenanceDispatcher scheduler, MaintenanceTaskExecutor maintenance) {
        this.metadata = metadata;
        this.context = context;
        this.resources = resources;
        this.client = client;
        this.placementPolicy = placementPolicy;
        this.scheduler = scheduler;
        this.maintenance = maintenance;
        this.pending  = new HashSet<>();
        this.results = new LruCache(PLACEMENT_RESULT_LIMIT.get());
        maintenance.registerTask(SINGLE_FILE_MAINTENANCE_NAME);
    }

    /** Schedule a task to enforce placement for a single file.
     *
     * @return true if schedule was successful. false if maximum parallelism is reached.
     */
    public synchronized boolean enqueue(InodeMetadata inodeMetadata) {
        // A full set means refusal, not queuing: with a limit of 1000 and 1000 pending files the
        // caller gets false and must try again later.
        if (pending.size() >= PARALLEL_PLACEMENT_LIMIT.get()) {
            return false;
        }

        ByteString pendingKey
                = CapabilityFactory.formatGlobalFileId(inodeMetadata.getVolumeName(), inodeMetadata.getId());

        // A key already pending is not submitted twice, yet the call still returns true.
        if (pending.add(pendingKey)) {
            submit(pendingKey, inodeMetadata.getVolumeName(), inodeMetadata.getId());
        }

        return true;
    }

    final void submit(ByteString key, ByteString volumeUuid, long fileId) {
        maintenance.executeTask(SINGLE_FILE_MAINTENANCE_NAME,
                new PlacementRunnable(this, volumeUuid, fileId, key));
    }

    /**
     * Pending wins over any cached result; with no pending entry this returns the cached message,
     * or null if none was stored or it was evicted.
     */
    public synchronized String getPlacementStatus(InodeMetadata inodeMetadata) {
        ByteString key = CapabilityFactory.formatGlobalFileId(inodeMetadata.getVolumeName(), inodeMetadata.getId());
        if (pending.contains(key)) {
            return PENDING_MESSAGE;
        }
        return (String) results.get(key);
    }

    /**
     * Builds the enforcement for one resolved volume with this instance's collaborators and a
     * callback that reports back under the same key.
     */
    void runPlacement(ByteString pendingKey, VolumeRef volumeRef) {
        com.peldavik.placement.FilePlacementEnforcer placementEnforcer
                = new com.peldavik.placement.FilePlacementEnforcer(volumeRef, metadata, context,
                resources, client, placementPolicy, scheduler, false, null,
                new PlacementResultCallback(this, pendingKey, volumeRef));

        placementEnforcer.execute();
    }

    /**
     * A null or empty message drops any older cached result, so the status reads as null rather
     * than a stale message; either way the file stops being pending.
     */
    synchronized void storeResult(ByteString pendingKey, String message) {
        if (Strings.isNullOrEmpty(message)) {
            results.remove(pendingKey);
        } else {
            results.put(pendingKey, message);
        }

        pending.remove(pendingKey);
    }
}
