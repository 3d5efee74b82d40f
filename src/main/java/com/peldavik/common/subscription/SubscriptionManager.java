package com.peldavik.common.subscription;

import com.peldavik.common.streaming.UpdateSender;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.metrics.Counter2;
import com.peldavik.proto.Metrics;
import com.peldavik.proto.RPC;
import com.peldavik.rpc.RpcContext;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;

/**
 * Server side of a streaming RPC: keeps the open streams of subscribers by stream id and sends
 * events to them, each as an interim response on the subscriber's stream.
 */
public class SubscriptionManager {
    static final Counter2 sentMessages = new Counter2("/subscription/sent_messages",
            Metrics.MetricDescription.Unit.NO_UNIT, "Messages sent to stream subscribers");

    final String name;
    final String metricLabel;
    private final Executor executor;
    /**
     * Iteration order is the order sends reach subscribers. Accessed only while holding this.
     */
    private final Map<String, Subscription> subscriptions = new LinkedHashMap<>();

    public SubscriptionManager(String name, Executor executor) {
        this.name = name;
        this.metricLabel = "stream=" + name;
        this.executor = executor;
    }

    /**
     * Registers the stream of a subscriber. A subscription under the same stream id is canceled:
     * a client that subscribes again replaces its old stream.
     */
    public synchronized void subscribe(String streamId, Collection targets, RpcContext stream,
                                       StreamErrorSource errorSource, Object lock) {
        // Removing first moves a replacing subscription to the end of the send order.
        Subscription old = subscriptions.remove(streamId);
        if (old != null) {
            old.cancelWithError(RPC.ErrorType.CANCELLED);
        }
        subscriptions.put(streamId,
                new Subscription(this, streamId, targets, stream, errorSource, lock));
    }

    /** Removes a subscription, e.g. after its stream failed. */
    synchronized void unregister(Subscription subscription) {
        // The two-argument remove leaves the entry unless it is still this instance, so a failing
        // old stream cannot evict its replacement.
        subscriptions.remove(subscription.getStreamId(), subscription);
    }

    /** Ends the stream of the given id with an error. */
    public synchronized void closeWithError(String streamId, RPC.ErrorType error) {
        Subscription subscription = subscriptions.remove(streamId);
        if (subscription != null) {
            subscription.cancelWithError(error);
        }
    }

    /** Ends all streams with the message of their error source. */
    public synchronized void clear() {
        for (Subscription subscription : subscriptions.values()) {
            // A null error type ends each stream with its error source's message, such as
            // UpdateSender's empty response.
            subscription.cancelWithError(null);
        }
        // Cleared after the loop; removing while iterating values() would throw
        // ConcurrentModificationException.
        subscriptions.clear();
    }

    /**
     * Registers the stream of a subscriber that receives the sender's full state first, then the
     * updates the sender sends.
     */
    public void publish(String streamId, RpcContext stream, UpdateSender sender, Object lock) {
        // Empty targets: this subscriber receives only sends with a null target.
        Subscription subscription = new Subscription(this, streamId, Collections.emptyList(), stream, sender, lock);
        synchronized (this) {
            // put keeps a replaced id in its old position, unlike subscribe, which moves it to the
            // end.
            Subscription old = subscriptions.put(streamId, subscription);
            if (old != null) {
                old.cancelWithError(RPC.ErrorType.CANCELLED);
            }
        }
        // The full state is built and sent on the executor, so publish returns without waiting for
        // it.
        executor.execute(() -> {
            try {
                subscription.sendEvent(new SubscriptionEvent(sender.buildDefaultMessage(), false));
            } catch (ErrorResponseException e) {
                // The full state could not be built or sent: the subscriber gets the error (and
                // subscribes again) instead of waiting for an answer that never comes.
                unregister(subscription);
                // Unregistered first, so no later send reaches a stream that is being cancelled.
                subscription.cancelWithResponse(e.getErrorResponse());
            }
        });
    }

    /**
     * Sends the event on the executor to every subscriber whose targets contain the target, or to
     * every subscriber for a null target.
     */
    public void send(Object target, SubscriptionEvent event) {
        executor.execute(() -> {
            try {
                // Failures are logged only; the sender of a non-priority event never sees them.
                sendNow(target, event);
            } catch (ErrorResponseException e) {
                Logging.logMessage(Logging.LEVEL_INFO, this, "Could not send to a subscriber of %s: %s", name, e);
            }
        });
    }

    /**
     * Sends the event on the caller's thread. A subscriber whose stream fails is dropped; the first
     * failure is thrown after all subscribers were tried.
     */
    public void sendNow(Object target, SubscriptionEvent event) throws ErrorResponseException {
        ErrorResponseException failure = null;
        // A snapshot taken under the lock. Sending happens outside it, so subscribers added
        // meanwhile miss this event.
        for (Subscription subscription : getSubscriptions(target)) {
            try {
                subscription.sendEvent(event);
            } catch (ErrorResponseException e) {
                // A failing subscriber is dropped, and the rest still get the event.
                unregister(subscription);
                if (failure == null) {
                    failure = e;
                }
            }
        }
        if (failure != null) {
            throw failure;
        }
    }

    private synchronized List<Subscription> getSubscriptions(Object target) {
        List<Subscription> result = new ArrayList<>();
        for (Subscription subscription : subscriptions.values()) {
            // A null target reaches every subscriber, including those from publish with empty
            // targets.
            if (target == null || subscription.getTargets().contains(target)) {
                result.add(subscription);
            }
        }
        return result;
    }

    @Override
    public String toString() {
        return name + " subscriptions";
    }
}
