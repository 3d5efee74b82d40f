/*
 * Copies object versions from remote replicas onto local devices on one loader thread that this
 * class starts on the given executor. Public methods, called from any thread, mostly wrap their
 * arguments in tasks and enqueue them under this object's monitor. Each pass of run drains
 * completion tasks, then interface tasks, then lets each priority's token bucket start fetches. A
 * fetch reads through the store's proxy for a peer, and handleFetchedData writes the data through
 * the device's DeviceLoader. The plain maps are changed by tasks and helpers that check they run
 * on the loader thread.
 */
package com.peldavik.data.dispatch;

import com.google.common.base.Preconditions;
import com.peldavik.common.ids.DeviceTarget;
import com.peldavik.constants.IntegerConstant;
import com.peldavik.data.ResponseSink;
import com.peldavik.data.buffer.ChunkBuffer;
import com.peldavik.data.capability.ReplicatedFile;
import com.peldavik.data.metadata.DeviceProfile;
import com.peldavik.data.metadata.ObjectWrite;
import com.peldavik.data.replication4.DataPolicy;
import com.peldavik.foundation.Clock;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.concurrent.ContextScope;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.foundation.concurrent.ExecutionContext;
import com.peldavik.foundation.concurrent.ExecutionPolicy;
import com.peldavik.foundation.concurrent.Gate;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.metrics.BucketedTimer;
import com.peldavik.metrics.Counter;
import com.peldavik.metrics.CounterMetric;
import com.peldavik.metrics.GaugeMetric;
import com.peldavik.metrics.Histogram;
import com.peldavik.metrics.HistogramTimer;
import com.peldavik.metrics.LatencyHistogramMetric;
import com.peldavik.metrics.LatencyMetric;
import com.peldavik.proto.Metrics;
import com.peldavik.proto.RPC;
import com.peldavik.rpc.ErrorResponses;

import java.util.Collection;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ExecutorService;

/**
 * Queues object load requests and processes them on a single loader thread.
 * Objects are read from remote replicas and written onto the local target
 * device, after which the callback is called.
 * <p>
 * On error, the error is passed back through the callback.
 */
public class ObjectLoaderImpl implements ObjectLoader, Runnable {
    private static final LatencyHistogramMetric processingCycleDuration = new LatencyHistogramMetric(
        "/data/object_loader/processing_cycle_duration",
        "duration of performing one object loader processing loop",
        LatencyHistogramMetric.LATENCY_BOUNDS_MICROS);
    private static final LatencyHistogramMetric objectReadLatency = new LatencyHistogramMetric(
        "/data/object_loader/object_read_latency",
        "duration of remote fetching of objects",
        LatencyHistogramMetric.LATENCY_BOUNDS_MICROS);
    static final Histogram receivedObjectSize = new Histogram(
        "/data/object_loader/received_object_size",
        "sizes (bytes) of received objects", Histogram.DEFAULT_BOUNDS, Metrics.MetricDescription.Unit.BYTES);
    static final LatencyMetric objectWriteLatency = new LatencyMetric(
        "/data/object_loader/object_write_latency",
        "duration of writing remote objects to local devices",
        LatencyHistogramMetric.LATENCY_BOUNDS_MICROS);
    static final CounterMetric totalBytesWritten = new CounterMetric(
        "/data/object_loader/total_bytes_written", Metrics.MetricDescription.Unit.BYTES,
        "Number of bytes written by object loader");
    static final GaugeMetric loaderBytes = new GaugeMetric(
        "/device/object_loader_bytes", Metrics.MetricDescription.Unit.BYTES,
        "Current number of bytes as an upper bound, "
        + "to be loaded by the object loader to the target device");

    public static final CounterMetric unrecoverableObjectsMetric = new CounterMetric(
        "/data/storage/unrecoverable_objects", Metrics.MetricDescription.Unit.NO_UNIT,
        "Count of files that have unrecoverable object versions, i.e. one or " +
        "more objects could" + "not be loaded from any of the known replicas.");

    private static final CounterMetric loadRequestsMetric = new CounterMetric(
        "/data/object_loader/load_objects_requests", Metrics.MetricDescription.Unit.NO_UNIT,
        "Overall number of load objects requests qualified by request " +
        "priority.");

    /**
     * These two limits size the arrays drained per pass: by default at most 10 interface tasks and
     * 50 completion tasks run per pass, and the rest wait for the next pass.
     */
    private static final IntegerConstant interfaceBatchLimit = new IntegerConstant(
            "data.objectloader.interfaceOperationBatchLimit", 10);
    private static final IntegerConstant callbackBatchLimit = new IntegerConstant(
            "data.objectloader.callbackOperationBatchLimit", 50);
    private static final String deviceIdPrefix = "device-id=";
    private static final String priorityPrefix = "priority=";
    static final Comparator<ObjectVersionKey> requestComparator = new PendingRequestComparator();

    /**
     * Shared sink for fetches started by the token buckets, as opposed to direct fetches that
     * carry the caller's sink.
     */
    static final ResponseSink callbackListener = new BufferReleaseCallback();
    static final RPC.RPCHeader.ErrorResponse fileCloseError = ErrorResponses.retry(
            "object loading stopped on file close.");
    private static final RPC.RPCHeader.ErrorResponse noSourceError = ErrorResponses.getErrorResponse(
            RPC.ErrorType.REPLICA_SET_OUTDATED,
            "There are no remote replicas known that could be used as a source. Object loading aborted.");
    static final RPC.RPCHeader.ErrorResponse backlogError = ErrorResponses.queueFull(
            "Too many objects load requests in backlog - please retry later.");

    private final DataPolicy store;
    /**
     * setDeviceHandle changes this map directly on the caller's thread and loadObjects reads it
     * there as well, which is why it is concurrent unlike the other maps.
     */
    final ConcurrentMap<Long, DeviceLoader> deviceLoaders;

    /**
     * Per target device, the file trackers keyed by file id.
     */
    final Map<Long, Map<String, FileObjectTracker>> deviceFileLoads;
    /**
     * One bucket per priority, sized by splitRequestBudget; each added device registers its own
     * token count in every bucket.
     */
    final Map<ExecutionPriority, TokenBucket> priorityBuckets;
    final Map<ExecutionPriority, Counter> priorityMetrics;
    final Map<Long, StatsProvider> deviceCallbacks;
    /**
     * Both task queues are plain LinkedLists, accessed through enqueue and drainTo, which hold
     * this object's monitor.
     */
    final Queue<LoaderTask> pendingRequests;

    final Queue<CompletionTask> completedRequests;

    private Thread loaderThread;

    /**
     * Set to true while the loop waits for work; volatile so a thread that reads it without the
     * monitor still sees the latest value.
     */
    volatile boolean idle;
    /**
     * Optional gate awaited at the start of every pass; when it is null, passes run without
     * waiting.
     */
    private final Gate tickHook;


    public ObjectLoaderImpl(DataPolicy store, ExecutorService service, int numRequests) {
        this(store, service, numRequests, null);
    }

    public ObjectLoaderImpl(DataPolicy store, ExecutorService service, int numRequests, Gate tickHook) {
        this.store = store;
        this.tickHook = tickHook;

        deviceLoaders = new ConcurrentHashMap<>();
        pendingRequests = new LinkedList<>();
        completedRequests = new LinkedList<>();
        deviceFileLoads = new HashMap<>();
        priorityBuckets = new EnumMap<>(ExecutionPriority.class);
        // Throws IllegalArgumentException when numRequests is smaller than the number of
        // priorities.
        Map<ExecutionPriority, Integer> bucketSizes = splitRequestBudget(numRequests);
        priorityMetrics = new HashMap<>();
        for (ExecutionPriority p : ExecutionPriority.values()) {
            priorityBuckets.put(p, new TokenBucket(bucketSizes.get(p)));
            priorityMetrics.put(p, loadRequestsMetric.counter(priorityPrefix + p.name() + "(" + p.ordinal() +  ")"));
        }
        deviceCallbacks = new HashMap<>();
        // Submitting this object starts run, which occupies one executor thread until it is
        // interrupted. Tasks enqueued before the loop starts simply wait in the queue.
        service.execute(this);
    }

    @Override
    public void loadObjects(final ReplicatedFile dest, final Callback<?, RPC.RPCHeader.ErrorResponse> cb, final ExecutionPriority execPrio, final List<ObjectVersionKey> objs) {
        // The list must be non-empty, and its object numbers must be strictly ascending; the
        // ordering is only checked when assertions are enabled.
        Preconditions.checkArgument(!objs.isEmpty());
        assert isSortedByObjectNumber(objs);
        assert cb != null;

        long now = Clock.currentTimeMillis();
        final long deviceId = dest.getDeviceTarget().getDeviceId();
        final String fileId = dest.getFileId();
        // If no DeviceLoader is registered for the device, the shared noopHandle is used.
        // onAcquired is given the object count before the request is queued.
        final ObjectHandle handle = objectHandleFor(deviceId, dest.getLockManager().getObjectSizeBytes());
        handle.onAcquired(objs.size());
        enqueue(pendingRequests, new DeviceRequest(this, deviceId, handle, objs, cb, fileId, dest, execPrio, now));
    }

    @Override
    public void fetchObject(ReplicatedFile file, long objectNumber, long objectVersion, ResponseSink responseSink, ExecutionPolicy executionPolicy) {
        // Passing -1 for start and length makes fetchObjectVersioned hand the wrapped sink on
        // unchanged, so the whole object is read.
        fetchObjectVersioned(file, objectNumber, objectVersion, -1L, -1, new ForwardingCallback(this, responseSink), executionPolicy);
    }

    @Override
    public void fetchObjectVersioned(ReplicatedFile file, long objectNumber, long objectVersion, long start, int length, ResponseSink responseSink, ExecutionPolicy executionPolicy) {
        // Both the null and the empty peer cases report an error to the sink at once without
        // queueing anything: null gets replicaSetOutdatedError and empty gets noSourceError.
        Collection<DeviceTarget> remotes = file.getPeers();
        if (remotes == null) {
            responseSink.submitError(replicaSetOutdatedError, executionPolicy);
            return;
        }
        if (remotes.isEmpty()) {
            responseSink.submitError(noSourceError, executionPolicy);
            return;
        }
        Queue<DeviceTarget> deviceHandles = store.devicesFor(remotes);
        assert deviceHandles.size() == remotes.size();
        // A direct load starts its fetch right here on the caller's thread, without going through
        // the token buckets. Its priority comes from the caller's execution context, where a
        // negative value gives BACKGROUND.
        LoadRequest request = new DirectLoad(file, ExecutionPriority.fromExecutionContext(), objectNumber, objectVersion, deviceHandles, executionPolicy);
        // If either start or length is negative, the caller's sink is used as is. For example,
        // start=0 and length=4096 wrap it in a BlockReadCallback, while start=-1 leaves it
        // unwrapped.
        ResponseSink sink = start < 0 || length < 0 ? responseSink : new BlockReadCallback(this, start, length, file, responseSink);
        startFetch(request, sink);
    }

    @Override
    public void closeFile(ReplicatedFile file) {
        final long deviceId = file.getDeviceTarget().getDeviceId();
        final String fileId = file.getFileId();
        enqueue(pendingRequests, new FileCloseTask(this, deviceId, fileId));
    }

    @Override
    public void updateFileVersion(final ReplicatedFile r, long newVersion) {
        long deviceId = r.getDeviceTarget().getDeviceId();
        String fileId = r.getFileId();

        enqueue(pendingRequests, new FileVersionUpdateTask(this, deviceId, fileId, newVersion));
    }

    @Override
    public void onDeviceRemoved(final DeviceTarget removed, Callback<Object, RPC.RPCHeader.ErrorResponse> callback) {
        long deviceId = removed.getDeviceId();
        enqueue(pendingRequests, new DeviceRemovalTask(this, deviceId, callback));
    }

    @Override
    public void onDeviceAdded(final DeviceTarget added, final DeviceProfile layout, Callback<Object, RPC.RPCHeader.ErrorResponse> callback) {
        long deviceId = added.getDeviceId();
        enqueue(pendingRequests, new DeviceAddTask(this, deviceId, layout, callback));
    }

    @Override
    public void setDeviceHandle(final long deviceId, final DeviceHandle deviceHandle) {
        // A null handle removes and shuts down the device's loader, so one must be registered. A
        // non-null handle requires that none is registered yet.
        if (deviceHandle == null) {
            assert deviceLoaders.containsKey(deviceId);
            deviceLoaders.remove(deviceId).shutdown();
        } else {
            assert !deviceLoaders.containsKey(deviceId);
            deviceLoaders.put(deviceId, new DeviceLoader(deviceId, deviceHandle));
        }
    }

    @Override
    public void flushRequests(final Callback<Map<String, String>, RPC.RPCHeader.ErrorResponse> callback) {
        // The dump is queued behind every earlier task, so it reflects their effects when it runs
        // on the loader thread.
        enqueue(pendingRequests, new StateDumper(this, callback));
    }

    private ObjectHandle objectHandleFor(long deviceId, long objectSize) {
        final DeviceLoader dl = deviceLoaders.get(deviceId);
        return dl == null ? noopHandle : dl.objectHandle(objectSize);
    }

    /**
     * Rechecks at least every 500 ms, and also whenever notifyAll in enqueue wakes it, until both
     * queues and every file tracker map are empty.
     */
    synchronized void waitUntilIdle() throws InterruptedException {
        while (!isIdle()) {
            wait(500);
        }
    }

    /**
     * Runs on the waiting thread under the monitor and reads deviceFileLoads from there, not from
     * the loader thread.
     */
    private synchronized boolean isIdle() {
        if (!completedRequests.isEmpty()) {
            return false;

        }
        if (!pendingRequests.isEmpty()) {
            return false;
        }
        for (final Map<String, FileObjectTracker> m : deviceFileLoads.values()) {
            if (!m.isEmpty()) {
                return false;
            }
        }
        return true;
    }

    @Override
    public void run() {
        // run may be entered only once; the recorded thread is what isLoaderThread compares
        // against.
        assert loaderThread == null;
        loaderThread = Thread.currentThread();
        assert loaderThread == Thread.currentThread();

        Logging.logMessage(Logging.LEVEL_INFO, this, "object loader started");
        try {
            // The batch sizes are read once when the loop starts, so later changes to the
            // constants do not resize these arrays.
            LoaderTask[] buffer = new LoaderTask[interfaceBatchLimit.get()];
            CompletionTask[] callbacks = new CompletionTask[callbackBatchLimit.get()];
            // The loop ends either when the interrupt flag is seen here or when await or wait
            // throws InterruptedException.
            while (!Thread.interrupted()) {
                if (tickHook != null) {
                    tickHook.await();
                }

                BucketedTimer cycleTimer = processingCycleDuration.startTimer();

                // Completion tasks from finished fetches and writes run before the newly queued
                // interface tasks in each pass.
                int tasksRead = drainTo(completedRequests, callbacks);

                for (int idx = 0; idx < tasksRead; ++idx) {
                    callbacks[idx].run();
                }
                tasksRead = drainTo(pendingRequests, buffer);
                for (int idx = 0; idx < tasksRead; ++idx) {
                    buffer[idx].run();
                }
                // Buckets are visited in enum order, so BACKGROUND comes before DEFAULT.
                // processPriorityBucket returns true after a full pass over the ready requests,
                // which ends this bucket's turn. It returns false when a file had no source, and
                // then the bucket is tried again while it has tokens.
                for (ExecutionPriority priority : ExecutionPriority.values()) {
                    TokenBucket bucket = priorityBuckets.get(priority);
                    while (bucket.hasTokens()) {
                        boolean abort = processPriorityBucket(bucket);
                        if (abort) {
                            break;
                        }
                    }
                }
                cycleTimer.stop();
                // The loop waits while both queues are empty, with idle set, and enqueue's
                // notifyAll wakes it. Requests still undispatched in a bucket wait until the next
                // task or completion arrives.
                synchronized (this) {
                    while (pendingRequests.isEmpty() && completedRequests.isEmpty()) {
                        idle = true;
                        wait();
                    }
                    idle = false;
                }
            }

        } catch (final InterruptedException e) {
            // Restores the interrupt flag cleared by the exception so the executor can see it.
            Thread.currentThread().interrupt();
        } finally {
            Logging.logMessage(Logging.LEVEL_INFO, this, "object loader stopped");
        }
    }

    /**
     * For each ready request, countDispatchable gives how many of its objects may start now. Each
     * object gets a CachedLoad from selectSource, which is registered with the file's tracker. A
     * cancelled load is skipped without taking a token; any other load takes a token and its fetch
     * starts with callbackListener as the sink.
     */
    private boolean processPriorityBucket(TokenBucket bucket) {
        for (PendingRequest req : bucket.takeReady()) {
            int usableTokens = bucket.countDispatchable(req);
            for (int i = 0; i < usableTokens; i++) {
                ObjectVersionKey object = req.takeNext();

                CachedLoad cl = selectSource(req, object);
                if (cl == null) {
                    // selectSource has already failed, completed and dequeued every request of
                    // this file, so the remaining ready requests are left for a later call.
                    return false;
                }
                assert deviceFileLoads.get(cl.getTargetDeviceId()).get(cl.getFileId()) == cl.getFile();
                req.file.registerLoading(cl);
                if (cl.isCancelled()) {
                    /* skip immediately */
                    continue;
                }
                bucket.acquireToken(cl);
                startFetch(cl, callbackListener);
            }
            if (req.getPendingCount() == 0) {
                // A request with no objects left is removed from the bucket of its own priority.
                priorityBuckets.get(req.kind).dequeue(req);
            }
        }
        return true;
    }

    /**
     * Used both by bucket dispatch and by direct fetches. peekTarget picks the first peer without
     * removing it, and the timer started here is handed to FetchCallback to record the remote read
     * latency.
     */
    void startFetch(LoadRequest request, ResponseSink responseSink) {
        BucketedTimer timer = objectReadLatency.startTimer();
        final long deviceId = request.getTargetDeviceId();
        final String fileId = request.getFileId();

        DeviceTarget target = request.peekTarget();
        readFromDevice(request.getSource(), request.getObjectNumber(), request.getObjectVersion(), request.getKind(), target, new FetchCallback(this, timer, fileId, request, target, responseSink, deviceId));
    }

    private void readFromDevice(final ReplicatedFile source, final long object, final long objectVersion, final ExecutionPriority priority, DeviceTarget remote, final Callback<ChunkBuffer, RPC.RPCHeader.ErrorResponse> callback) {
        assert remote != null;
        assert source != null;
        assert object >= 0;
        assert objectVersion > 0;
        assert callback != null;
        // The remote read runs with the priority's minimum share: -2 for BACKGROUND and 0 for
        // DEFAULT.
        try (ContextScope scope = ExecutionContext.enterWithPriority(priority.getMinShare())) {
            store.getProxy(remote).readObject(source, object, objectVersion, callback);
        }
    }

    /**
     * Builds an ObjectWrite from the chunk's block metadata and writes it to the target device. If
     * validation fails or the device has no loader, the chunk is freed, an ErrorTask is queued for
     * the loader thread, and the error goes to the sink with a deferred policy.
     */
    void handleFetchedData(final LoadRequest load, final ChunkBuffer chunk, final ExecutionPriority priority, final ResponseSink responseSink) {
        assert chunk.getBuffer() != null;
        assert chunk.getBuffer().remaining() > 0;
        final long deviceId = load.getTargetDeviceId();
        final String fileId = load.getFileId();
        final long objectNumber = load.getObjectNumber();

        final int writeSize = chunk.getBuffer().remaining();
        final ReplicatedFile source = load.getSource();

        final ObjectWrite write;
        try {
            write = new ObjectWrite(objectNumber, chunk.getBlockMetadata(), source.getLockManager(), chunk.getBuffer());
            // The chunk's object version must equal the version computed for the write; otherwise
            // an ErrorResponseException is thrown and handled in the catch block.
            ErrorResponses.checkArgument(write.getObjectVersion() == chunk.getObjectVersion(), "Object version (%d) and max block version (%d) differ", chunk.getObjectVersion(), write.getObjectVersion());
        } catch (ErrorResponseException e1) {
            // The chunk is freed on each error path because no write will take it.
            chunk.free();
            enqueue(completedRequests, new ErrorTask(this, load, e1.getErrorResponse()));
            responseSink.submitError(e1.getErrorResponse(), ExecutionPolicy.deferred());
            return;
        }

        final DeviceLoader dl = deviceLoaders.get(deviceId);
        if (dl == null) {
            chunk.free();
            RPC.RPCHeader.ErrorResponse err  = ErrorResponses.deviceNotAvailable("device " + deviceId + " is not available");
            enqueue(completedRequests, new ErrorTask(this, load, err));
            responseSink.submitError(err, ExecutionPolicy.deferred());
            return;
        }
        final HistogramTimer sw = dl.writeLatency.start();
        // The local write runs with the priority's maximum share: -1 for BACKGROUND and 1 for
        // DEFAULT.
        try (ContextScope scope = ExecutionContext.enterWithPriority(priority.getMaxShare())) {
            // The write receives a view of the chunk's buffer. The chunk, writeSize and timer go
            // to ReadCallback, which handles the result.
            dl.handle.writeLoadedObject(source, write, chunk.getObjectCommitId(), chunk.getBuffer().createViewBuffer(), load.isUrgent(),
                    new ReadCallback(this, sw, dl, writeSize, load, chunk, responseSink, fileId, objectNumber, deviceId));
        }
    }

    /**
     * Select a load source.
     * @return null if no source is known; all pending requests of the file are then failed.
     */
    private CachedLoad selectSource(PendingRequest req, ObjectVersionKey object) {
        // With known peers, a CachedLoad is returned that targets them in the order devicesFor
        // gives and is tagged with the device's current bucket generation. With no peers, every
        // pending request of the file is failed, completed and dequeued, and the tracker is
        // removed and detached.
        Preconditions.checkState(isLoaderThread());
        FileObjectTracker fileLoad = req.file;
        Collection<DeviceTarget> sources = fileLoad.getFile().getPeers();
        if (sources != null && !sources.isEmpty()) {
            Queue<DeviceTarget> deviceHandles = store.devicesFor(sources);
            assert deviceHandles.size() == sources.size();
            return new CachedLoad(fileLoad, req.kind, object.getObjectNumber(), deviceHandles, priorityBuckets.get(req.kind).getGeneration(fileLoad.getDeviceId()));
        }
        final long deviceId = fileLoad.getDeviceId();
        final String fileId = fileLoad.getFileId();
        assert fileLoad == getFileLoad(deviceId, fileId);
        // A null peer collection means the local replica is out of the replica set; an empty one
        // means no source is known.
        RPC.RPCHeader.ErrorResponse error = sources == null ? replicaSetOutdatedError : noSourceError;

        Collection<PendingRequest> unanswered = fileLoad.abort();
        assert unanswered.contains(req);
        for (PendingRequest r : unanswered) {
            r.setFailure(error);
            r.complete();
            priorityBuckets.get(r.kind).dequeue(r);
        }
        FileObjectTracker fileLoadOnDevice = deviceFileLoads.get(deviceId).remove(fileId);
        assert fileLoadOnDevice == fileLoad;
        fileLoadOnDevice.detach();
        return null;
    }

    FileObjectTracker findFileLoad(final LoadRequest load) {
        return getFileLoad(load.getTargetDeviceId(), load.getFileId());
    }

    /**
     * Returns null when the device has no tracker map or the file has no tracker.
     */
    FileObjectTracker getFileLoad(final long deviceId, final String fileId) {
        Preconditions.checkState(isLoaderThread());
        final Map<String, FileObjectTracker> m = deviceFileLoads.get(deviceId);
        if (m == null) {
            return null;
        }
        return m.get(fileId);
    }

    /**
     * Removes and detaches a file's tracker only when it has no outstanding requests; an unknown
     * device or file, or a tracker that still has requests, leaves everything as it is.
     */
    final void cancelFileLoad(final long deviceId, final String fileId) {
        Preconditions.checkState(isLoaderThread());
        final Map<String, FileObjectTracker> m = deviceFileLoads.get(deviceId);
        if (m == null) {
            return;
        }
        final FileObjectTracker fileLoadOnDevice = m.get(fileId);
        if (fileLoadOnDevice == null) {
            return;
        }
        if (fileLoadOnDevice.hasRequests()) {
            return;
        }
        FileObjectTracker removed = m.remove(fileId);
        assert removed == fileLoadOnDevice;
        Collection<PendingRequest> reqs = removed.abort();
        assert reqs.isEmpty() : "Unanswered RQs cleared: " + reqs;
        removed.detach();
    }

    /**
     * Notifies only when the queue goes from empty to one element. The loop waits only when both
     * queues are empty, under this same monitor, so a larger size means it is not waiting.
     */
    synchronized <T> void enqueue(Queue<T> queue, T val) {
        queue.add(val);
        if (queue.size() == 1) {
            notifyAll();
        }
    }

    /**
     * Takes at most buffer.length items and leaves the rest queued. Slots past the returned count
     * keep stale entries, so callers read only the first count slots.
     */
    private synchronized int drainTo(Queue<?> q, Object[] buffer) {
        int size = 0;
        Object o;
        while (size < buffer.length && (o = q.poll()) != null) {
            buffer[size++] = o;
        }
        return size;
    }

    final boolean isLoaderThread() {
        assert loaderThread != null;
        return loaderThread == Thread.currentThread();
    }

    /**
     * Requires strictly ascending order: [1, 3, 3] fails on the second 3, while [1, 3, 4] passes.
     */
    private static boolean isSortedByObjectNumber(List<ObjectVersionKey> objs) {
        long last = objs.get(0).getObjectNumber();
        for (int i = 1; i < objs.size(); i++) {
            if (last >= objs.get(i).getObjectNumber()) {
                return false;
            }
            last = objs.get(i).getObjectNumber();
        }
        return true;
    }

    /**
     * Gives priorities later in the enum larger shares. With numRequests=10 and two priorities,
     * count is 8. DEFAULT gets ceil(8/2)=4 and BACKGROUND gets ceil(8/3)=3, so 3 are left over and
     * go to DEFAULT, giving DEFAULT 7 and BACKGROUND 3. With numRequests=2, each priority gets 1.
     */
    static Map<ExecutionPriority, Integer> splitRequestBudget(int numRequests) {
        int n = ExecutionPriority.values().length;
        Preconditions.checkArgument(numRequests >= n);
        Map<ExecutionPriority, Integer> perUrgency = new EnumMap<>(ExecutionPriority.class);
        int count = numRequests - n;
        int budget = 0;
        for (int i = 1; i <= n; i++) {
            double urgencyJ = 1.0/(i + 1.0);
            int loadsPerPrio = Math.max(1, (int) Math.ceil(count * urgencyJ));
            perUrgency.put(ExecutionPriority.values()[n - i], loadsPerPrio);
            budget += loadsPerPrio;
        }
        int overhead = numRequests - budget;
        assert overhead >= 0;
        if (overhead > 0) {
            perUrgency.put(ExecutionPriority.DEFAULT, perUrgency.get(ExecutionPriority.DEFAULT) + overhead);
        }
        return perUrgency;
    }

    /**
     * Both registration and removal with the stalled-thread detector build the name here, so the
     * two must stay equal.
     */
    static String deviceLoaderName(long deviceId) {
        return "device-" + deviceId + "-objectloader";
    }
}
