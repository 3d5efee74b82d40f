/*
 * Batches outgoing flease messages per recipient device and sends them as UDP batch requests from
 * one dedicated thread. Callers go through sendMessage or enqueueMessage, which append to the
 * target's PerTargetQueue and, when that queue asks for it, start an asynchronous endpoint
 * resolution. The sender thread loops in sendPending and drains every queue that has both an
 * endpoint and messages. One semaphore, created with no permits and handed to every queue, gates
 * the thread: it waits while no permit exists and consumes one permit per message it sends.
 */
package com.peldavik.data.replication2;

import com.peldavik.proto.Metrics;
import com.peldavik.proto.RPC;
import com.peldavik.proto.STORAGESERVICEFLEASE;
import com.peldavik.bridge.CpuPinning;
import com.peldavik.common.ids.DeviceTarget;
import com.peldavik.constants.BooleanConstant;
import com.peldavik.constants.IntegerConstant;
import com.peldavik.constants.TimeConstant;
import com.peldavik.flease.MessageSender;
import com.peldavik.flease.FleaseRequestFactory;
import com.peldavik.flease.Membership;
import com.peldavik.flease.message.Message2;
import com.peldavik.foundation.Clock;
import com.peldavik.foundation.CpuPinningManager;
import com.peldavik.foundation.FatalErrorHandler;
import com.peldavik.foundation.ThreadHook;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.foundation.pbrpc.ping.PingTransport;
import com.peldavik.metrics.BucketedTimer;
import com.peldavik.metrics.Counter3;
import com.peldavik.metrics.Histogram;
import com.peldavik.proto.Metrics.MetricDescription.Unit;
import com.peldavik.proto.RPC.MessageType;
import com.peldavik.proto.RPC.RPCHeader;
import com.peldavik.proto.RPC.RPCHeader.RequestHeader;
import com.peldavik.proto.STORAGESERVICEFLEASE.FleaseMessageBatchRequest;
import com.peldavik.proto.STORAGESERVICEFLEASE.FleaseMessageBatchRequest.Builder;
import com.peldavik.rpc.TargetResolver;
import com.peldavik.rpc.resolver.ResolverCache;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

/**
 * Maintains an outbound queue for each remote device and sends the
 * queued flease messages as UDP batch requests from a dedicated thread.
 */
public class FleaseUdpSender implements FleaseRequestFactory, MessageSender, Runnable {

    private final TargetResolver rpcService;
    private final PingTransport udpChannel;
    private final long timeoutMillis;
    /**
     * A sorted concurrent map, so DeviceTarget keys must be mutually comparable and sendPending
     * visits the queues in key order. Entries are created on demand and removed through
     * pruneQueue.
     */
    private final ConcurrentMap<DeviceTarget, PerTargetQueue> queues;
    /**
     * Starts at zero and is shared with every queue; sendPending blocks on it before each batch
     * and records what remains as the backlog.
     */
    private final Semaphore permits;

    static final IntegerConstant udpBatchSizeLimit = new IntegerConstant(
            "flease.udpMessageBatchSizeLimit", 10);

    private static final IntegerConstant realtimePriority = new IntegerConstant(
            "flease.udpSender.threadRealtimePriority", -1);

    private static final IntegerConstant otherPriority = new IntegerConstant(
            "flease.udpSender.threadOtherPriority", 4);

    private static final BooleanConstant pinThread = new BooleanConstant(
            "flease.udpSender.pinThread", true);

    /**
     * Defaults to the resolver cache's retention for targets that were not found.
     */
    static final TimeConstant receiverResultRetentionTime =
            new TimeConstant("flease.udpReceiverResultRetentionTime",
            ResolverCache.TARGET_NOT_FOUND_RETENTION.getInMs(), TimeUnit.MILLISECONDS);

    /**
     * Number of messages still waiting for permits after processing
     * the last message batch.
     */
    private static final Histogram backlogSizeMetric = new Histogram("/flease/udp_sender_message_backlog_size",
            "Number of UDP messages to send after processing the last message batch",
            new long[]{0, 1, 10, 50, 100, 500, 1000, 5000, 10000, 100000},
            Metrics.MetricDescription.Unit.NO_UNIT
    );

    /**
     * Reports the number of individual flease messages sent in one UDP batch.
     */
    private static final Histogram batchSizeMetric = new Histogram("/flease/udp_message_batch_size",
            "Number of individual flease messages sent in one UDP batch request",
            new long[]{0, 1, 2, 4, 6, 8, 10, 11, 15, 25},
            Metrics.MetricDescription.Unit.NO_UNIT
    );

    /**
     * Counts the number of flease messages which were discarded without
     * sending because they timed out at the local sender.
     */
    static final Counter3 timedOutMetric = new Counter3("/flease/udp_timed_out_message_not_sent",
            Metrics.MetricDescription.Unit.NO_UNIT,
            "Counter for discarded flease messages, which timed out at the outbound queue");

    /**
     * Same interface as the single-message header but procedure 2, which carries a
     * FleaseMessageBatchRequest; the call id is always 0.
     */
    static final RPC.RPCHeader batchHeader = RPC.RPCHeader.newBuilder().setCallId(0)
            .setMessageType(RPC.MessageType.RPC_REQUEST)
            .setRequestHeader(RPC.RPCHeader.RequestHeader.newBuilder()
            .setInterfaceId(33001)
            // procedure 2: a batch of flease messages
            .setProcId(2))
            .build();

    public FleaseUdpSender(TargetResolver rpcService, PingTransport udpChannel,
                           long timeoutMillis) {
        this.rpcService = rpcService;
        this.udpChannel = udpChannel;
        this.timeoutMillis = timeoutMillis;
        this.queues = new ConcurrentSkipListMap<>();
        this.permits = new Semaphore(0);
    }

    public Thread startThread(String namePrefix) {
        Thread executorThread = new Thread(this, namePrefix + "udpFleaseSender");
        executorThread.start();
        return executorThread;
    }

    @Override
    public void run() {
        CpuPinning.setNativeThreadName(Thread.currentThread().getName());
        // raise the thread priority if configured
        if (realtimePriority.get() > 0) {
            // A positive realtime priority takes precedence. With the defaults of -1 and 4, the
            // thread instead gets ordinary priority 4.
            CpuPinning.trySetRTPriority(realtimePriority.get(), -19);
        } else if (otherPriority.get() > 0) {
            CpuPinning.setPriority(otherPriority.get());
        }
        if (pinThread.get()) {
            // The hook from the lowlatency pool runs beforeRun on this thread before the send loop
            // starts; isPinned reports whether pinning took effect.
            ThreadHook pinned = CpuPinningManager.getInstance()
                    .getPool("lowlatency").threadHook();
            pinned.beforeRun();
            if (pinned.isPinned()) {
                Logging.logMessage(Logging.LEVEL_INFO, this,
                        "Pinned flease message sender thread to cores %s", pinned);
            }
        }
        try {
            while (!Thread.interrupted()) {
                sendPending();
            }
        } catch (InterruptedException ex) {
            // An interrupt while the thread is blocked on the semaphore restores the flag and ends
            // the thread without an error.
            Thread.currentThread().interrupt();
        } catch (Throwable t) {
            // Any other failure ends the send loop for good, so it is logged and handed to the
            // fatal error handler.
            Logging.logError(Logging.LEVEL_ERROR, this, t);
            FatalErrorHandler.handle(t);
        }
    }

    void sendPending() throws InterruptedException {
        // sleep until next job is available
        permits.acquire();
        // Together with the acquire above, this waits until at least one permit exists without
        // consuming it; permits are taken later, per batch.
        permits.release();

        // One timestamp serves the whole pass, so every queue judges message timeouts against the
        // same time.
        long time = Clock.currentTimeMillis();
        for (Map.Entry<DeviceTarget, PerTargetQueue> entry : queues.entrySet()) {
            PerTargetQueue queue = entry.getValue();
            if (!queue.hasEndpoint()) {
                continue;
            }
            if (!queue.hasMessages()) {
                continue;
            }
            // fillBatch dequeues into this fresh builder using the pass time and timeoutMillis, so
            // the builder can come back empty.
            STORAGESERVICEFLEASE.FleaseMessageBatchRequest.Builder batchBuilder =
                    STORAGESERVICEFLEASE.FleaseMessageBatchRequest.newBuilder();

            // dequeue messages and fill into batch
            queue.fillBatch(batchBuilder, time, timeoutMillis);

            // Don't send empty messages if all messages timed out
            if (batchBuilder.getFleaseMessagesOrBuilderList().isEmpty()) {
                continue;
            }

            // Block until enough permits are available
            permits.acquire(batchBuilder.getFleaseMessagesCount());

            // The acquire just above blocks until there is one permit per batched message; a batch
            // of 3 needs 3 permits, so the thread can stall mid-pass.
            try {
                batchBuilder.setDeviceId(entry.getKey().getDeviceId());
                STORAGESERVICEFLEASE.FleaseMessageBatchRequest batchRequest =
                        batchBuilder.build();
                // Sent to the queue's resolved endpoint. A failed send is only logged, and neither
                // the dequeued messages nor their permits are restored.
                udpChannel.send(batchHeader, batchRequest, queue.endpoint);
                batchSizeMetric.record(batchRequest.getFleaseMessagesCount());
            } catch (IOException e) {
                Logging.logError(this, "Sending flease message via UDP failed", e);
            }
        }
        backlogSizeMetric.record(permits.availablePermits());
    }


    /**
     * Returns this sender for any replica; the recipient is supplied later, through sendMessage.
     */
    public MessageSender createRequest(DeviceTarget replica) {
        return this;
    }

    /**
     * The message is queued before any resolution starts. A resolution is started only when
     * tryStartRefresh returns true, and its TargetResolveCallback receives the queue together with
     * the lookup timer.
     */
    public void enqueueMessage(Message2 p, DeviceTarget adapter) {
        PerTargetQueue queue = submitToQueue(p, adapter);

        if (queue.tryStartRefresh()) {
            BucketedTimer deviceLookup = FleaseSenderFactory.startLookupTimer();
            rpcService.resolve(
                    adapter.getPrefixedName(),
                    new TargetResolveCallback(this, deviceLookup, adapter, queue)
            );
        }
    }

    int availablePermits() {
        return permits.availablePermits();
    }

    int queueCount() {
        return queues.size();
    }

    /**
     * Adds a flease message to the queue of the given target, retrying
     * with a fresh queue while the message is not accepted.
     */
    private PerTargetQueue submitToQueue(Message2 message, DeviceTarget replicaRPC) {
        // Each retry reads the map again, so a queue that refused the message and has since been
        // removed is replaced by a new one.
        for (;;) {
            PerTargetQueue queue = getOrCreateQueue(replicaRPC);
            if (queue.enqueue(message)) {
                return queue;
            }
        }
    }

    /**
     * putIfAbsent settles races between threads that create the same target's queue: the losing
     * thread drops its new queue and uses the stored one, so all callers share one queue per
     * target.
     */
    private PerTargetQueue getOrCreateQueue(DeviceTarget replicaRPC) {
        // Try to get from cache
        PerTargetQueue queue = queues.get(replicaRPC);

        if (queue == null) {
            PerTargetQueue newQueue = new PerTargetQueue(permits);
            // No queue in cache, try to put the new queue
            PerTargetQueue previous = queues.putIfAbsent(replicaRPC, newQueue);
            if (previous == null) {
                // Put was successful, use the new queue
                queue = newQueue;
            } else {
                queue = previous;
            }
        }
        return queue;
    }

    final void pruneQueue(DeviceTarget adapter) {
        // QueuePruner decides what happens to the entry. Under computeIfPresent a null result
        // removes the mapping, and an absent key is left untouched.
        queues.computeIfPresent(adapter, new QueuePruner(this));
    }

    @Override
    public MessageSender createRequest(Membership m) {
        // Throws ClassCastException unless the membership is a DeviceTarget; sendMessage casts the
        // same way.
        return createRequest((DeviceTarget) m);
    }

    @Override
    public void sendMessage(Message2 p, Membership m) {
        enqueueMessage(p, (DeviceTarget) m);
    }
}
