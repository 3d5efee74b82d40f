/*
 * Turns file stubs found in a volume's change stream into background copy jobs that pull file data
 * from a remote source volume. enqueueStub records one StubCopyTask per local file id in
 * pendingStubs and registers its log position with the StubResolutionState. dispatchPendingStubs
 * claims each idle task's copy token and hands the task to the CopyScheduler. onCopyFinished and
 * onCopyError then release the token for a retry, drop the task, or replace its stub through
 * StubRefreshFunction. The source volume and registry are resolved once, from the first stub that
 * resolves successfully, and all later copies share them.
 */
package com.peldavik.metadata.filestub;

import com.peldavik.proto.COPYWORKER;
import com.peldavik.proto.GLOBALCONFIGURATION;
import com.peldavik.proto.MRCDATAMODEL;
import com.peldavik.proto.Metrics;
import com.peldavik.proto.RPC;
import com.google.common.base.Strings;
import com.google.protobuf.TextFormat;
import com.peldavik.constants.TimeConstant;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.maintenance.AccessContext;
import com.peldavik.metadata.copy.CopyScheduler;
import com.peldavik.metadata.volume.ExternalStorageLocations;
import com.peldavik.metrics.Counter2;
import com.peldavik.metrics.Metric;
import com.peldavik.proto.COPYWORKER.CopyLocation;
import com.peldavik.proto.COPYWORKER.CopyLocationPeldavik;
import com.peldavik.proto.COPYWORKER.CopyResult;
import com.peldavik.proto.GLOBALCONFIGURATION.ExternalStorageLocation;
import com.peldavik.proto.MRCDATAMODEL.AsyncReplicationSource;
import com.peldavik.proto.MRCDATAMODEL.RemoteFileStub;
import com.peldavik.proto.MRCDATAMODEL.VolumeConnection;
import com.peldavik.proto.MRCDATAMODEL.VolumeConnection.Type;
import com.peldavik.proto.Metrics.MetricDescription.Unit;
import com.peldavik.proto.RPC.ErrorType;
import com.peldavik.proto.RPC.RPCHeader.ErrorResponse;
import com.peldavik.replication.errors.ErrorChecks;
import com.peldavik.replication.log.LogSequenceNumber;
import com.peldavik.rpc.ErrorResponses;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Schedules copy from source to target
 */
public class StubCopyDispatcher {
    /**
     * Delay of the fixed-delay job started in the constructor, used both as its initial delay and
     * as the pause between runs.
     */
    public static final TimeConstant retryPeriod =
            new TimeConstant("fileStubCopyDispatcher.retryStubsRunnerPeriod", 5000L, TimeUnit.MILLISECONDS);

    /**
     * Every gauge and counter here is labelled with volumeUuidTag. queuedCopyTasks goes up on
     * enqueue or refresh and down on dispatch; dispatchedCopyTasks goes up on dispatch and down on
     * each copy result or error.
     */
    public static final Metric dispatchedCopyTasks =
            new Metric("/async_replication/volume/dispatched_copytasks", Metrics.MetricDescription.Unit.NO_UNIT,
                    "Number of currently dispatched copytasks");
    public static final Metric queuedCopyTasks =
            new Metric("/async_replication/volume/queued_copytasks", Metrics.MetricDescription.Unit.NO_UNIT,
                    "Number of currently queued copytasks");
    public static final Metric filesToFetch =
            new Metric("/async_replication/volume/files_to_fetch", Metrics.MetricDescription.Unit.NO_UNIT,
                    "Number of files to fetch");
    private static final Metric lowestSyncedMtime =
            new Metric("/async_replication/volume/lowest_synced_mtime", Metrics.MetricDescription.Unit.SECONDS,
                    "Copied bytes counter for async replication");
    private static final Counter2 copiedBytes =
            new Counter2("/async_replication/volume/copied_bytes", Metrics.MetricDescription.Unit.BYTES,
                    "Copied bytes counter for async replication");
    private static final Counter2 copiedFiles =
            new Counter2("/async_replication/volume/copied_files", Metrics.MetricDescription.Unit.NO_UNIT,
                    "Copied files counter for async replication");

    /**
     * Number of files whose source has changed while copying; such files are copied again.
     */
    static final Counter2 sourceChangedWhileCopying =
            new Counter2("/async_replication/volume/source_changed_while_copying", Metrics.MetricDescription.Unit.NO_UNIT,
                    "Number of files whose source has changed while copying, will re-copy");

    private final ScheduledExecutorService scheduler;
    private final ExternalStorageLocations externalStorageLocations;
    private final CopyScheduler replicator;
    /**
     * Holds the log positions (LSN plus stub index) of stubs still to be settled: addStub is
     * called on enqueue and removeStub once a stub is done.
     */
    private final StubResolutionState streamSource;
    /**
     * Package-visible so StubRefreshFunction can fetch newer stubs through it.
     */
    final RemoteStubClient volumeConnections;

    /**
     * Handle of the periodic retry job; shutdown cancels it.
     */
    private final ScheduledFuture pollFuture;

    /**
     * Keyed by local file id, with at most one task per file. Entries leave the map only on
     * CANCELLED or FINISHED_ENOENT results, or when StubRefreshFunction finds no newer stub.
     */
    private final ConcurrentMap<Long, StubCopyTask> pendingStubs;
    /**
     * Client id passed to every scheduleCopy call, e.g. "mirroring-pull-vol1" for volume vol1.
     */
    private final String pullClientId;
    final String volumeId;
    /**
     * Metric label for this volume, e.g. "volume-uuid=vol1".
     */
    final String volumeUuidTag;
    /**
     * registryTargets and remoteVolumeUuid describe the replication source. Both are null until
     * initializeFromStub succeeds and fixed afterwards.
     */
    private List registryTargets;
    private String remoteVolumeUuid;

    /**
     * Pulls in files whose updates are received in the change stream. Schedules {@link StubCopyTask} s to the
     * {@link CopyScheduler} to pull the data in the background
     */
    public StubCopyDispatcher(
            String volumeId,
            ScheduledExecutorService scheduler,
            ExternalStorageLocations externalStorageLocations,
            CopyScheduler replicator,
            StubResolutionState streamSource,
            RemoteStubClient volumeConnections) {
        this.scheduler = scheduler;
        this.replicator = replicator;
        this.externalStorageLocations = externalStorageLocations;
        this.streamSource = streamSource;
        this.volumeConnections = volumeConnections;

        pendingStubs = new ConcurrentHashMap<>();
        pullClientId = "mirroring-pull-" + volumeId;
        this.volumeId = volumeId;
        volumeUuidTag = "volume-uuid=" + volumeId;

        // The retry job first runs after one full period, then again one period after each run
        // finishes, on the shared scheduler.
        pollFuture =
                this.scheduler.scheduleWithFixedDelay(
                        new RetryStubsRunnable(this),
                        retryPeriod.getInMs(),
                        retryPeriod.getInMs(),
                        TimeUnit.MILLISECONDS);
    }

    /**
     * Stops the retry job, interrupting it if it is running, and removes this volume's labelled
     * series from the shared static metrics.
     */
    public void shutdown() {
        pollFuture.cancel(true);
        copiedBytes.removeLabels(volumeUuidTag);
        copiedFiles.removeLabels(volumeUuidTag);
        dispatchedCopyTasks.remove(new String[]{volumeUuidTag});
        queuedCopyTasks.remove(new String[]{volumeUuidTag});
        lowestSyncedMtime.remove(new String[]{volumeUuidTag});
        sourceChangedWhileCopying.removeLabels(volumeUuidTag);
    }

    /**
     * A task whose token is already held, because its copy is in flight or was given up, gets null
     * from claimCopyToken and is skipped. The ConcurrentHashMap iteration is weakly consistent, so
     * tasks added during the loop may or may not be seen.
     */
    void dispatchPendingStubs() {
        for (Map.Entry<Long, StubCopyTask> entry : pendingStubs.entrySet()) {
            final String copyToken = entry.getValue().claimCopyToken();
            if (copyToken != null) {
                dispatchStubCopy(entry.getKey(), entry.getValue(), copyToken);
            }
        }
    }

    /**
     * Access context shared by every scheduled copy.
     */
    private static AccessContext copyDispatchStub = new MirroringStubTask();

    private void dispatchStubCopy(long id, StubCopyTask task, String copyToken) {
        try {
            // If the source cannot be resolved, the token is released so the task stays pending
            // and is tried again on a later pass. No metric changes in that case.
            initializeFromStub(task.stub);
        } catch (ErrorResponseException e) {
            task.releaseCopyToken();
            return;
        }

        Logging.logMessage(Logging.LEVEL_DEBUG, this, "Dispatching file stub copy %s", task);

        // Stubs without an external file id fall back to the file id in the obsolete location
        // field. If both are zero, the checkState below rejects the stub.
        final long sourceObid =
                task.stub.getExternalFileId() > 0
                        ? task.stub.getExternalFileId()
                        : task.stub.getOBSOLETEPeldavikLocation().getFileId();
        // Source: the remote registry, remote volume and remote file id. Target: this volume and
        // the local file id used as the map key.
        final COPYWORKER.CopyLocation fromLocation =
                COPYWORKER.CopyLocation.newBuilder()
                        .setLocationPeldavik(COPYWORKER.CopyLocationPeldavik.newBuilder()
                                .addAllRegistry(registryTargets)
                                .setVolume(remoteVolumeUuid)
                                .setFileId(sourceObid)).build();

        final COPYWORKER.CopyLocation toLocation = COPYWORKER.CopyLocation.newBuilder()
                .setLocationPeldavik(COPYWORKER.CopyLocationPeldavik.newBuilder()
                        .setFileId(id)
                        .setVolume(volumeId)).build();

        try {
            ErrorResponses.checkState(
                    sourceObid > 0, "Invalid stub: %s", task.stub);

            // The metrics move only once the stub has passed validation.
            queuedCopyTasks.subtract(volumeUuidTag, 1.0);
            dispatchedCopyTasks.add(volumeUuidTag, 1.0);

            // The handle is kept so that cancelCopy can refer to this copy later.
            task.copyHandle = replicator
                    .scheduleCopy(null, copyDispatchStub, volumeId, pullClientId, copyToken,
                            fromLocation, toLocation, task.getFileSize(), true, null,
                            new StubCopyCallback(this, id, task, fromLocation));
        } catch (ErrorResponseException e) {
            // A rejected stub or a scheduling failure takes the same path as a failed copy, which
            // releases the token for a retry.
            onCopyError(e.getErrorResponse(), id, task, fromLocation);
        }
    }

    /**
     * Synchronized so concurrent dispatches resolve the source only once. Once registryTargets is
     * set, later calls return at once, even for stubs naming another connection. A thrown error
     * leaves registryTargets null, so the next dispatch tries again.
     */
    private synchronized void initializeFromStub(MRCDATAMODEL.RemoteFileStub stub) throws ErrorResponseException {
        if (registryTargets == null) {
            assert remoteVolumeUuid == null;

            // Old stubs have no connection ID; they carry the external location ID instead.
            int connectionId =
                    stub.getVolumeConnectionId() > 0
                            ? stub.getVolumeConnectionId()
                            : stub.getOBSOLETEPeldavikLocation().getExternalLocationId();
            MRCDATAMODEL.VolumeConnection connection =
                    volumeConnections.fetchVolumeConnection(volumeId, connectionId);
            assert connection.getConnectionType() ==
                    MRCDATAMODEL.VolumeConnection.Type.ASYNC_REPLICATION_SOURCE
                    : volumeId + ":" + connection;
            assert connection.hasAsyncReplicationSource() : volumeId + ":" + connection;
            MRCDATAMODEL.AsyncReplicationSource source = connection.getAsyncReplicationSource();
            remoteVolumeUuid = source.getRemoteVolumeUuid();
            assert !remoteVolumeUuid.equals(volumeId);

            // Registry choice: an external storage location UUID wins and must resolve to a known
            // location. Otherwise the source's own registry target list is used, and if that is
            // empty, an empty list.
            if (!Strings.isNullOrEmpty(source.getExternalStorageLocationUuid())) {
                GLOBALCONFIGURATION.ExternalStorageLocation location =
                        externalStorageLocations
                                .getExternalStorageLocationByUuid(source.getExternalStorageLocationUuidBytes());
                ErrorResponses.checkState(location != null,
                        "Volume connection %s of stub %s has unknown external storage location",
                        connection, stub);
                registryTargets = location.getPeldavik().getRegistryList();
                assert !registryTargets.isEmpty() : connection;
            } else if (!source.getRemoteRegistryTargetList().isEmpty()) {
                registryTargets = source.getRemoteRegistryTargetList();
            } else {
                registryTargets = Collections.emptyList();
            }
            Logging.logMessage(Logging.LEVEL_INFO, this,
                    "Mirroring: initialized stubs copy dispatcher for volume %s with source %d %s (%s)",
                    volumeId, connectionId, TextFormat.shortDebugString(source), registryTargets);
        }
    }

    /**
     * Every result, whatever its status, decrements the dispatched gauge and adds its bytes and
     * one file to the counters.
     */
    void onCopyFinished(long id, StubCopyTask task, COPYWORKER.CopyResult copyResult) {
        copiedBytes.add(volumeUuidTag, copyResult.getBytesCopied());
        copiedFiles.add(volumeUuidTag, 1.0);
        dispatchedCopyTasks.add(volumeUuidTag, -1.0);

        if (Logging.isDebug()) {
            Logging.logMessage(Logging.LEVEL_DEBUG, this,
                    "Finished file stub copy of %s, result: %s", task,
                    TextFormat.shortDebugString(copyResult));
        }

        switch (copyResult.getCopyStatus()) {
            case FINISHED_COPIED:
                // StubRefreshFunction decides atomically, for this file id, whether the task is
                // replaced or removed.
                replaceStub(id, task);
                break;
            case CANCELLED:
            case FINISHED_ENOENT:
                // The two-argument remove drops the entry only if it still maps to this task, so
                // filesToFetch is decremented at most once per task.
                if (pendingStubs.remove(id, task)) {
                    filesToFetch.subtract(volumeUuidTag, 1.0);
                }
                removeStub(task);
                break;
            case FAILED_DO_NOT_RETRY:
                Logging.logMessage(Logging.LEVEL_WARN, this,
                        "Mirroring: Copy error while pulling mirrored file data from source file %s:%d, "
                                + "giving up and keeping stub in volume %s: %s (%d bytes copied)",
                        remoteVolumeUuid, id, volumeId, copyResult.getFailureReason(),
                        copyResult.getBytesCopied());
                // The task stays in pendingStubs with its token still held, so later dispatch
                // passes skip it. Only its log position is released.
                removeStub(task);
                break;
            case FAILED_RETRY:
                // Releasing the token makes the task eligible again on the next dispatch pass.
                task.releaseCopyToken();
                break;
            case QUEUED: // Fall through
            case RUNNING:
                // We are not interested
                break;
            default:
                assert false : "Unexpected result: " + copyResult;
                break;
        }
    }

    /**
     * Called from dispatchStubCopy when validation or scheduling fails. The task always stays in
     * pendingStubs and becomes eligible again because its token is released. ENTITY_IN_USE is
     * asserted never to arrive here.
     */
    final void onCopyError(
            RPC.RPCHeader.ErrorResponse error,
            long id,
            StubCopyTask task,
            COPYWORKER.CopyLocation fromLocation) {
        assert error.getErrorType() != RPC.ErrorType.ENTITY_IN_USE : task + " " + error;

        dispatchedCopyTasks.add(volumeUuidTag, -1.0);
        task.releaseCopyToken();
        // Expected errors are retried silently; other errors are logged at info level and retried
        // the same way.
        if (ErrorChecks.isExpected(error)) {
            return;
        }

        Logging.logMessage(Logging.LEVEL_INFO, this,
                "Unexpected error during file stub copy volume %s, fileId %d, LSN %s: \"%s\". Will be retried.",
                volumeId, id, task.logSequenceNumber, TextFormat.shortDebugString(error));
    }

    /**
     * Only the first stub for a file id creates a task, updates the metrics and registers its
     * stream position. A later stub for a file that is already pending is only logged;
     * StubRefreshFunction looks for newer stubs after the current copy finishes.
     */
    void enqueueStub(long fileId, String volumeName, LogSequenceNumber logSequenceNumber,
            long stubIndex, MRCDATAMODEL.RemoteFileStub stub) {
        StubCopyTask task = new StubCopyTask(logSequenceNumber, stubIndex, stub);
        final StubCopyTask prev = pendingStubs.putIfAbsent(fileId, task);
        if (prev == null) {
            queuedCopyTasks.add(volumeUuidTag, 1.0);
            filesToFetch.add(volumeUuidTag, 1.0);
            streamSource.addStub(logSequenceNumber, stubIndex);
            Logging.logMessage(Logging.LEVEL_DEBUG, this, "Enqueued file stub copy of %s", task);
        } else {
            Logging.logMessage(Logging.LEVEL_DEBUG, this, "Ignoring updated stub for %s: %s. Already a "
                            + "file pull is in progress, will pull file again after current copy is finished, if necessary.",
                    prev, TextFormat.shortDebugString(stub));
        }
    }

    /**
     * compute runs StubRefreshFunction atomically for this key. Returning null removes the entry,
     * and returning a task keeps it.
     */
    private void replaceStub(long fileId, StubCopyTask task) {
        pendingStubs.compute(fileId, new StubRefreshFunction(this, fileId, task));
    }

    /**
     * Only a dispatched task has a copyHandle. Its handle is passed to the replicator, and the
     * task itself stays in pendingStubs.
     */
    public void cancelCopy(long fileId) {
        StubCopyTask task = pendingStubs.get(fileId);
        if (task != null && task.copyHandle != null) {
            replicator.onVolumeAvailable(task.copyHandle);
        }
    }

    /**
     * Releases the task's LSN and stub index from the resolution state and leaves pendingStubs
     * untouched.
     */
    final void removeStub(StubCopyTask task) {
        streamSource.removeStub(task.logSequenceNumber, task.stubIndex);
    }
}
