package com.peldavik.data.replication2;

import com.peldavik.common.ids.DeviceTarget;
import com.peldavik.flease.message.Message2;
import com.peldavik.foundation.Clock;
import com.peldavik.proto.STORAGESERVICEFLEASE.FleaseMessageBatchRequest;

import java.net.InetSocketAddress;
import java.util.Iterator;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Semaphore;

/**
 * The queue of flease messages we keep per destination target, together
 * with the resolved endpoint of the target and its expiry time.
 * Messages enqueued while no endpoint is known hold back their permits
 * until the endpoint is set.
 */
class PerTargetQueue {

    /**
     * The messages waiting to be sent to the target.
     */
    final Queue<Message2> messages;

    /**
     * Released once for every message that can be sent.
     */
    final Semaphore permits;

    /**
     * Set while a refresh of the endpoint is in progress.
     */
    volatile boolean refreshing;

    /**
     * The resolved endpoint of the target, or {@code null} if none is set.
     */
    volatile InetSocketAddress endpoint;

    /**
     * The current expiry time (ms).
     */
    volatile long expiry;

    /**
     * Permits held back for messages enqueued while no endpoint was set.
     * They are released when the endpoint is set.
     */
    int pendingPermits;

    /**
     * A closed queue cannot be used for new messages any longer.
     */
    boolean closed;

    PerTargetQueue(Semaphore permits) {
        this.permits = permits;
        messages = new ConcurrentLinkedQueue<Message2>();
    }

    /**
     * Appends a message to the end of the queue, or returns {@code false}
     * if the queue is closed.
     */
    boolean enqueue(Message2 message) {
        final boolean success;
        // Fast path without the lock. Nothing in this class clears the endpoint once it is set, so
        // the permit can be released at once.
        if (hasEndpoint()) {
            permits.release();
            success = true;
        } else synchronized (this) {
            if (closed) {
                success = false;
                // close only succeeds while there is no endpoint, and setEndpoint does nothing on
                // a closed queue, so a closed queue never gets one.
                assert !hasEndpoint();
            } else {
                if (hasEndpoint()) {
                    permits.release();
                } else {
                    pendingPermits++;
                }
                success = true;
            }
        }
        // The message is added only after its permit is released or counted. A consumer woken by
        // the permit may briefly find the queue still empty.
        if (success) {
            messages.add(message);
        }
        return success;
    }

    /**
     * Returns whether the queue holds at least one message.
     */
    boolean hasMessages() {
        return !messages.isEmpty();
    }

    /**
     * Attempts to start a refresh of the endpoint. Succeeds only if the queue
     * is open, no refresh is in progress and the expiry time has passed.
     * @return {@code true} iff the caller got the permission to refresh,
     *      {@code false} otherwise.
     */
    boolean tryStartRefresh() {
        final long now = Clock.currentTimeMillis();
        // The unlocked check skips the monitor in the common case. The same conditions are checked
        // again under the lock because another thread may have started a refresh in between.
        if (!refreshing && now > expiry) synchronized (this) {
            if (closed || refreshing || (now <= expiry))
                return false;
            else return (refreshing = true);
        }
        return false;
    }

    /**
     * Sets the endpoint at the end of a refresh.
     * The expiry timer is reset, the refreshing flag is cleared,
     * the held back permits are released and the endpoint is set.
     * If the queue was closed while awaiting the endpoints, then this has
     * no effect.
     * @param activeEndpoint
     */
    synchronized void setEndpoint(InetSocketAddress activeEndpoint) {
        assert refreshing;
        assert activeEndpoint != null;
        // A closed queue keeps refreshing set and never releases its pending permits.
        if (closed) return;

        // Example: a retention time of 5000 ms set at now=1000 lets tryStartRefresh succeed only
        // once the clock passes 6000.
        expiry = Clock.currentTimeMillis() + FleaseUdpSender.receiverResultRetentionTime.getInMs();
        refreshing = false;
        // Held-back permits go out before the endpoint becomes visible. Enqueuers that still see
        // no endpoint wait on the monitor and then release their permits directly.
        permits.release(pendingPermits);
        pendingPermits = 0;

        this.endpoint = activeEndpoint;
}

    /**
     * Resets the renewal timer.
     */
    synchronized void renewEndpoint() {
        assert refreshing;
        assert hasEndpoint() : "drop the PerTargetQueue instead";

        expiry = Clock.currentTimeMillis() + FleaseUdpSender.receiverResultRetentionTime.getInMs();
        refreshing = false;
    }

    /**
     * Consumes messages from the queue. Adds at most
     * FleaseUdpSender.udpBatchSizeLimit messages to the batch.
     *
     * @param batch
     *            to fill messages into.
     * @param serverTime
     * @param expiryMs
     */
    void fillBatch(FleaseMessageBatchRequest.Builder batch, long serverTime,
            long expiryMs) {
        assert hasEndpoint();
        assert hasMessages();

        final Iterator<Message2> mi = messages.iterator();

        // The batch may already hold messages, so the limit applies to its total count and not
        // just to this queue.
        while ((batch.getFleaseMessagesCount() < FleaseUdpSender.udpBatchSizeLimit.get())
                && mi.hasNext()) {
            final Message2 m = mi.next();
            // Each message is removed as it is taken, so it is handed out at most once even when
            // later messages stay queued.
            mi.remove();

            // throw away timed out messages
            if (m.isOutdated(expiryMs, serverTime)) {
                FleaseUdpSender.timedOutMetric.increment();
                // A permit was released for this message when it was enqueued. Taking it back
                // keeps the permit count in line with the queued messages.
                final boolean released = permits.tryAcquire();
                assert released : "discarded message had no permit";
            } else {
                batch.addFleaseMessagesBuilder()
                    .setSenderDeviceId(((DeviceTarget) m.getSender()).getDeviceId())
                    .setFleaseMessage(m.toProto());
            }
        }
    }

    /**
     * If the queue has no endpoint yet, close it.
     * @return whether the queue was closed
     */
    synchronized boolean close() {
        // A queue that has an endpoint stays open and must keep being used.
        if (hasEndpoint()) return false;
        closed = true;
        return true;
    }

    /**
     * Returns {@code true} iff an endpoint has been set.
     * @return
     *          whether an endpoint has been {@link #setEndpoint(InetSocketAddress)
     *          set}
     */
    boolean hasEndpoint() {
        return endpoint != null;
    }
}
