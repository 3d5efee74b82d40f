/*
 * Keeps incoming change stream subscriptions keyed by stream id and lets only one subscription at
 * a time hold the reservation of a database name in activeDatabases. That reservation is taken
 * before subscribing and released on removal or failure. subscribe stores a subscription and
 * connects it, first unsubscribing a different one under the same id. handleResponse forwards
 * LSNs, hands change buffers to the subscription, or ends the stream on the source's final
 * response. Failures go to handleFailure, which either schedules a resubscribe after an
 * exponential backoff or removes the connected metric, which reads 0 while connecting and 1 once
 * an LSN arrives.
 */
package com.peldavik.db.replication.async;

import com.peldavik.proto.DBREPLICATION;
import com.peldavik.proto.Metrics;
import com.peldavik.proto.RPC;
import com.google.common.collect.Maps;
import com.peldavik.constants.DoubleConstant;
import com.peldavik.constants.TimeConstant;
import com.peldavik.replication.log.LogSequenceNumber;
import com.peldavik.db.replication.DeviceId;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.PBRPCException;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.foundation.concurrent.ShardLocker;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.foundation.pbrpc.client.RpcControl;
import com.peldavik.foundation.pbrpc.client.RpcResponse;
import com.peldavik.metrics.Metric;
import com.peldavik.proto.DBREPLICATION.StreamDatabaseChangesResponse;
import com.peldavik.proto.Metrics.MetricDescription.Unit;
import com.peldavik.proto.RPC.ErrorType;
import com.peldavik.proto.RPC.RPCHeader.ErrorResponse;
import com.peldavik.rpc.ErrorResponses;

import java.util.Collection;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Holds active incoming database change stream subscriptions and resubscribes with backoff after
 * recoverable failures.
 */
public class DbChangeStreamManager {
    /**
     * These three constants feed computeBackoff: the initial delay, the growth per retry, and the
     * cap.
     */
    private static final TimeConstant INITIAL_BACKOFF = new TimeConstant("db.pubsub.initialBackoff", 10, TimeUnit.SECONDS);
    private static final DoubleConstant BACKOFF_FACTOR = new DoubleConstant("db.pubsub.backoffFactor", 1.4);
    private static final TimeConstant MAX_BACKOFF = new TimeConstant("db.pubsub.maxBackoff", 120, TimeUnit.SECONDS);

    /**
     * Shared by all subscriptions; each subscription sets it under its own metric qualifier.
     */
    public static final Metric connectedMetric = new Metric("/async_replication/volume/connected",
            Metrics.MetricDescription.Unit.NO_UNIT, "Boolean if replication is currently connected to stream data");



    /**
     * Maps a stream id to its ReplicationSubscription in a TreeMap; being a raw map, values are
     * cast back on reads.
     */
    private final Map subscriptions;
    private final DeviceId sourceDevice;
    final ShardLocker shardLocker;
    private final ScheduledExecutorService scheduler;

    // Tracks all databases for which a replication stream is connected or connecting.
    private final Set activeDatabases;

    public DbChangeStreamManager(DeviceId sourceDevice, ShardLocker shardLocker, ScheduledExecutorService scheduler) {
        this.sourceDevice = sourceDevice;
        this.shardLocker = shardLocker;
        this.scheduler = scheduler;
        this.subscriptions = new TreeMap();
        this.activeDatabases = new TreeSet();
    }

    public synchronized void shutdown() {
        for (ReplicationSubscription subscription : (Collection<ReplicationSubscription>) subscriptions.values()) {
            subscription.resetAck();
        }
        subscriptions.clear();
    }

    /**
     * The metric goes to 0 first, so it reads as not connected while the stream is being set up.
     */
    public synchronized void subscribe(ReplicationSubscription subscription) {
        connectedMetric.set(subscription.getMetricQualifier(), 0);

        ReplicationSubscription old = (ReplicationSubscription) subscriptions.put(subscription.getStreamId(), subscription);
        // A new id, or the same object registered again, connects directly.
        if (old == null || old == subscription) {
            connectSubscription(subscription, null);
        } else {
            // Another subscription was registered under this stream id: unsubscribe first, then resubscribe.
            subscriptions.put(subscription.getStreamId(), old);
            // The old subscription was just put back so that unsubscribe finds it, removes it and
            // frees its database. The callback then schedules the new subscription's resubscribe
            // once the old stream is closed or failed to close.
            unsubscribe(subscription.getStreamId(), false, new ReSubscribeCallback(this, subscription));
            // Stored again after unsubscribe removed the entry, so the map ends up holding the new
            // subscription. It is connected later by the scheduled resubscribe, not here.
            subscriptions.put(subscription.getStreamId(), subscription);
        }
    }

    /**
     * prevFailure is the error that led to this attempt, or null when called from subscribe.
     */
    void connectSubscription(ReplicationSubscription subscription, RPC.RPCHeader.ErrorResponse prevFailure) {
        if (subscription.isTerminated()) {
            Logging.logMessage(Logging.LEVEL_INFO, this, "Aborting subscription because subscription on source " +
                    "database %s with stream %s has already been closed", subscription.getSourceDatabaseName(),
                    subscription.getStreamId());
            return;
        }
        // If another subscription already holds this database name, this returns without
        // subscribing or reporting anything. The name is freed by removeSubscription or
        // handleFailure.
        if (!reserveDatabase(subscription)) {
            return;
        }
        try {
            subscription.subscribe(sourceDevice.toString(), prevFailure, new StreamStartHandler(this, subscription));
        } catch (ErrorResponseException e) {
            // connectFailure is true because the stream RPC could not be started; handleFailure
            // also frees the reservation just taken.
            handleFailure(subscription, e.getErrorResponse(), true);
        }
    }

    /**
     * Set.add returns false when the name is already present, so of two callers for the same
     * database only the first gets true.
     */
    private synchronized boolean reserveDatabase(final ReplicationSubscription subscription) {
        return activeDatabases.add(subscription.getDatabaseName());
    }

    /**
     * For an unknown id this returns null and leaves activeDatabases unchanged.
     */
    private synchronized ReplicationSubscription removeSubscription(String streamId) {
        ReplicationSubscription subscription = (ReplicationSubscription) subscriptions.remove(streamId);
        if (subscription != null) {
            activeDatabases.remove(subscription.getDatabaseName());
        }
        return subscription;
    }

    /**
     * Tries to terminate a change stream subscription.
     *
     * @param streamId the id of the subscription that will be closed.
     * @param restartStream passed on to the subscription when it is unsubscribed.
     * @param callback fails if no subscription with this id exists.
     */
    public void unsubscribe(String streamId, boolean restartStream, Callback callback) {
        // Removal comes first, so the database can be reserved again while the close at the source
        // is still in flight.
        ReplicationSubscription subscription = removeSubscription(streamId);
        if (subscription != null) {
            subscription.unsubscribe(sourceDevice.toString(), restartStream, callback);
        } else {
            Logging.logMessage(Logging.LEVEL_INFO, this, "Trying to stop non-existing database change stream subscription %s",
                    streamId);
            callback.onFailure(ErrorResponses.getErrorResponse(RPC.ErrorType.INVALID_ARGUMENTS,
                    "Unable to unsubscribe unknown stream %s", streamId));
        }
    }

    void scheduleResubscribe(final ReplicationSubscription subscription, RPC.RPCHeader.ErrorResponse prevFailure) {
        // The delay comes from subscription.nextSequence() through computeBackoff.
        final long backoff = computeBackoff(subscription.nextSequence());
        try {
            scheduler.schedule(new ResubscribeTask(this, subscription, prevFailure), backoff, TimeUnit.MILLISECONDS);
        } catch (RejectedExecutionException e) {
            Logging.logMessage(Logging.LEVEL_INFO, this,
                    "(d:%s) Not resubscribing to transaction stream for %s as the executor is shutting down",
                    sourceDevice, subscription.getDatabaseName());
        }
    }

    void handleResponse(ReplicationSubscription subscription, String databaseName, RpcControl rpcControl) {
        // Responses that arrive for a subscription already terminated are dropped.
        if (subscription.isTerminated()) {
            return;
        }
        try {
            RpcResponse rpcResponse = rpcControl.getResponseObject();
            DBREPLICATION.StreamDatabaseChangesResponse response =
                    (DBREPLICATION.StreamDatabaseChangesResponse) rpcResponse.getMessage();
            if (rpcResponse.isReuse()) {
                assert response.getDatabaseName().equals(databaseName) : "received log buffer for unexpected database " + response.getDatabaseName() + ", expected database: " + databaseName;
                // An intermediate message is either an LSN with no buffer, which also sets the
                // metric to 1, or a buffer of changes to apply.
                if (response.hasLsn()) {
                    connectedMetric.set(subscription.getMetricQualifier(), 1);
                    assert rpcResponse.getResponseBuffer() == null;
                    try {
                        subscription.forwardLsn(new LogSequenceNumber(response.getLsn()));
                    } catch (ErrorResponseException e) {
                        handleFailure(subscription, e.getErrorResponse(), true);
                    }
                } else {
                    assert rpcResponse.getResponseBuffer() != null;
                    // Errors while applying the buffer come back to handleFailure through
                    // StreamResponseCallback, with connectFailure false.
                    subscription.processChanges(rpcResponse.getResponseBuffer(), new StreamResponseCallback(this, subscription));
                }
            } else { // Final response from the source
                Logging.logMessage(Logging.LEVEL_INFO, this, "(d:%s) Stopping async replication for volume %s because" +
                        " final response from source was received.", sourceDevice, databaseName);
                // Terminated before removal, so later responses stop at the isTerminated check
                // above. The metric is removed rather than set to 0 because no retry follows.
                subscription.terminate();
                removeSubscription(subscription.getStreamId());
                connectedMetric.remove(subscription.getMetricQualifier());
            }
        } catch (PBRPCException e) {
            // Errors read from the response count as stream failures, not connect failures.
            handleFailure(subscription, e.getErrorResponse(), false);
        }
    }

    /**
     * Synchronized so that freeing the reservation and choosing between retry and give-up happen
     * under the same lock as reserveDatabase. The name is freed first so the scheduled resubscribe
     * can reserve it again.
     */
    synchronized void handleFailure(ReplicationSubscription subscription, RPC.RPCHeader.ErrorResponse error, boolean connectFailure) {
        activeDatabases.remove(subscription.getDatabaseName());
        // handleStreamError decides whether to retry; if it does, the error is passed on to the
        // next connect attempt.
        if (subscription.handleStreamError(error, connectFailure)) {
            connectedMetric.set(subscription.getMetricQualifier(), 0);
            scheduleResubscribe(subscription, error);
        } else {
            // The stream that failed cannot be resubscribed, so remove its metric.
            connectedMetric.remove(subscription.getMetricQualifier());
        }
    }

    /**
     * Exponential backoff in milliseconds. With the defaults of 10 s, factor 1.4 and a 120 s cap,
     * sequence 0 gives 10000 and sequence 3 about 27440. Sequence 7 gives about 105413, while
     * sequence 8, about 147578, is capped to 120000. The cast drops fractions, and an overflowing
     * pow yields Infinity, which casts to Long.MAX_VALUE and is then capped.
     */
    static long computeBackoff(long sequence) {
        long backoff = (long) (INITIAL_BACKOFF.getInMs() * Math.pow(BACKOFF_FACTOR.get(), sequence));
        backoff = Math.min(backoff, MAX_BACKOFF.getInMs());
        return backoff;
    }

    /**
     * @return A copy of all locally stored subscriptions.
     */
    public synchronized Map getSubscriptions() {
        return Maps.newHashMap(subscriptions);
    }

    /**
     * Puts subscriptions into the map without connecting them or reserving their databases.
     */
    void addSubscriptions(ReplicationSubscription... toAdd) {
        for (ReplicationSubscription subscription : toAdd) {
            subscriptions.put(subscription.getStreamId(), subscription);
        }
    }

    /**
     * Returns the live values view of the map, not a copy as getSubscriptions does.
     */
    Collection getStreams() {
        return subscriptions.values();
    }
}
