/*
 * Drives a file-rebalance pass over one storage device. requestFiles walks the device directory
 * from a starting key and issues listing requests through a rate limiter. placeFiles hands each
 * group of a listed batch to the replica placer and merges the per-group results through a shared
 * ListingBatch. A null success from requestFiles signals that the run is closed or the listing is
 * exhausted; close stops the directory iterator and makes later requests report that end.
 */
package com.peldavik.maintenance;

import com.peldavik.proto.RPC;
import com.peldavik.data.StorageDevice;
import com.peldavik.data.metadata.ShardIterator;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.mrc.placement.ReplicaOperations;
import com.peldavik.maintenance.rpc.FileRequestSink;
import com.peldavik.maintenance.rpc.LocalRequestLimiter;
import com.peldavik.maintenance.rpc.LocalStorageTarget;
import com.peldavik.f.volumeprogress.LongRunningOperationTracker;
import com.peldavik.proto.RPC.ErrorType;
import com.peldavik.rpc.ErrorResponses;

import java.io.Closeable;
import java.io.UncheckedIOException;
import java.nio.file.DirectoryIteratorException;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.SortedMap;
import java.util.function.Function;

public class FileRebalanceRun implements FileRequestSink, Closeable {
    private static final String GET_FILES_OPERATION = "GET_FILES";

    static final Function KEY_MAPPER = new FileKeyMapper();

    private final String taskId;
    private final int taskPriority;
    final int deviceAffinity;
    private final LocalRequestLimiter limiter;
    final StorageDevice storage;
    final ShardIterator fileIterator;
    private final ReplicaOperations placer;
    private final LocalStorageTarget placementPolicy;
    private final long restrictToDevice;
    private final LongRunningOperationTracker requestFactory;

    private volatile boolean closed;

    public FileRebalanceRun(MaintenanceTask task, Integer ioPriority,
                            LocalRequestLimiter limiter, StorageDevice storage,
                            ReplicaOperations placer, LocalStorageTarget placementPolicy,
                            String startAt) {
        taskId = task.getTaskRunId();
        taskPriority = task.getTaskDescriptor().getTaskPriority();
        this.deviceAffinity = ioPriority == null ? -3 : ioPriority;
        this.limiter = limiter;
        this.storage = storage;
        this.placer = placer;
        this.placementPolicy = placementPolicy;
        // The task must target exactly one device; only the first entry is read.
        assert(task.getTaskDescriptor().getRestrictToDevicesCount() == 1);
        this.restrictToDevice = task.getTaskDescriptor().getRestrictToDevices(0);

        requestFactory = task.getProgressTracker().getLongRunningOperations();
        fileIterator = storage.getDeviceDirectory().iterateFrom(startAt);
    }

    @Override
    public void requestFiles(int authenticationToken, Callback callback) {
        try {
            // hasNext reads the directory and can throw, so the check sits inside the try and such
            // errors become an IO_ERROR response instead of escaping.
            if (closed || !fileIterator.hasNext()) {
                callback.onSuccess(null);
                return;
            }
        } catch (DirectoryIteratorException|UncheckedIOException e) {
            callback.onFailure(ErrorResponses.getErrorResponse(RPC.ErrorType.IO_ERROR,
                    e.getClass().getSimpleName() + ": " + e.getMessage()));
            return;
        }

        // Each request starts a tracked GET_FILES operation named after the device's
        // configuration.
        ListFilesRequest request
                = new ListFilesRequest(this, taskId, taskPriority,
                requestFactory.startOperation(GET_FILES_OPERATION, storage.getConfig(),
                        storage.getConfig().getPrefixedName()), authenticationToken);

        // The listing runs under the limiter; ListFilesCallback carries this run and the caller's
        // callback.
        limiter.submit(request, new ListFilesCallback(this, callback));
    }

    void placeFiles(SortedMap batch, Callback callback) {
        // An empty batch succeeds at once, since with zero groups no listener would ever complete
        // the batch.
        if (batch.isEmpty()) {
            callback.onSuccess(Collections.emptyList());
            return;
        }

        // Counts one response per group, so the downstream callback fires once, after the last
        // group reports.
        ListingBatch listingBatch = new ListingBatch(batch.size());

        Iterator iterator = batch.values().iterator();
        while (iterator.hasNext()) {
            List entries = (List) iterator.next();
            // Every group shares the same batch and the same downstream callback.
            placer.verifyPlacement(entries, restrictToDevice, placementPolicy,
                    new BatchListener(this, listingBatch, callback));
        }
    }

    @Override
    public void close() {
        // Repeated calls close the iterator only once.
        if (!closed) {
            closed = true;
            fileIterator.close();
        }
    }
}
