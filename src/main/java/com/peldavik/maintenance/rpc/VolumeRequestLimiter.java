/*
 * Limits concurrent RPCs per volume, with one admission queue per target name, created on demand
 * and kept in an LRU cache. submit() starts a request at once when its queue returns CAN_SEND.
 * complete() and failRequest() free its slot and drain the queue, starting any ready requests.
 * Every state-changing entry point first checks that it runs on the maintenance thread. A
 * SWITCH_TARGET result makes submit(), failRequest() or a drain throw.
 */
package com.peldavik.maintenance.rpc;

import com.peldavik.proto.RPC;
import com.peldavik.constants.IntegerConstant;
import com.peldavik.maintenance.MaintenanceTaskExecutor;
import com.peldavik.proto.RPC.ErrorType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

/**
 * A {@link ChunkSource} that limits the number of concurrent RPCs per
 * volume. A request is admitted by the queue of its volume before it is
 * sent.
 * <p>
 * This limiter does not support switching target servers and will throw an
 * exception if this is requested.
 */
public class VolumeRequestLimiter implements ChunkSource {

    static final IntegerConstant INITIAL_LIMIT =
        new IntegerConstant("task.volume.initialRequestLimit", 1);

    static final IntegerConstant MAX_LIMIT =
        new IntegerConstant("task.volume.maxRequestLimit", 1000);

    static final Function volumeQueueFactory = new VolumeQueueFactory();

    /**
     * Capacity of the volume queue cache; eviction runs only once this many queues are cached and
     * removes only entries that report themselves evictable.
     */
    private static final IntegerConstant HIGH_WATERMARK =
        new IntegerConstant("task.volume.requestLimiter.highWatermark", 10);

    /**
     * Not synchronized; nextSequence() reads and increments it only after the maintenance thread
     * check.
     */
    private long sequenceNumber;

    // Request queues per volume. Only some of these are memoized at any
    // given point in time.
    final LruCache queues;

    public VolumeRequestLimiter() {
        queues = new LruCache(HIGH_WATERMARK.get());
    }

    @Override
    public long nextSequence() {
        MaintenanceTaskExecutor.checkMaintenanceThread();
        return sequenceNumber++;
    }

    @Override
    public void submit(AbstractRpcRequest request) {
        MaintenanceTaskExecutor.checkMaintenanceThread();
        request.registerLimiter(this);
        // getOrCreate() may first evict least recently used evictable queues, for example when 10
        // volumes already have one.
        AdmissionResult admitted = ((RequestQueue)queues.getOrCreate(
            request.targetName(), volumeQueueFactory)).admit(request);
        // For other results the request is not started here; drainQueue() starts it later, once
        // its queue releases it.
        if (admitted == AdmissionResult.CAN_SEND) {
            request.start();
        } else if (admitted == AdmissionResult.SWITCH_TARGET) {
            throw new UnsupportedOperationException(
                "target switching is not supported by this limiter");
        }
    }

    @Override
    public void failRequest(
        AbstractRpcRequest request, RPC.ErrorType errorType) {
        MaintenanceTaskExecutor.checkMaintenanceThread();
        RequestQueue queue = (RequestQueue) queues.get(request.targetName());
        // A true result asks for a target switch, which this limiter rejects; otherwise the freed
        // slot is handed out by draining.
        if (queue.failRequest(request, errorType)) {
            throw new UnsupportedOperationException(
                "target switching is not supported by this limiter");
        } else {
            drainQueue(queue);
        }
    }

    @Override
    public void complete(AbstractRpcRequest request) {
        MaintenanceTaskExecutor.checkMaintenanceThread();
        RequestQueue queue = (RequestQueue) queues.get(request.targetName());
        // Removing first frees the slot, so drainReady() can release requests waiting on the same
        // volume.
        queue.remove(request);
        drainQueue(queue);
    }

    /**
     * Loops until drainReady() returns an empty batch; cancelled requests are removed, freeing
     * slots that later passes hand out.
     */
    private void drainQueue(RequestQueue queue) {
        while (true) {
            Collection batch = queue.drainReady();
            for (AbstractRpcRequest request : (Collection<AbstractRpcRequest>) batch) {
                if (request.isCancelled()) {
                    // Request was cancelled, skip it
                    queue.remove(request);
                } else {
                    request.start();
                }
            }
            if (batch.isEmpty()) {
                break;
            }
        }
    }

    @Override
    public List describe() {
        List result = new ArrayList();
        for (Map.Entry volumeEntry : (Collection<Map.Entry>) queues.snapshot()) {
            for (List volumeRow : (List<List>)
                ((RequestQueue) volumeEntry.getValue()).describe()) {
                List volumeDescription = new ArrayList();
                // Each queue row gets a volume label in front; snapshot() lets the loop run
                // without holding the cache lock.
                volumeDescription.add(
                    "volume (" + volumeEntry.getKey() + ")");
                volumeDescription.addAll(volumeRow);
                result.add(volumeDescription);
            }
        }
        return Collections.unmodifiableList(result);
    }

    @Override
    public String toString() {
        return queues.toString();
    }
}
