/*
 * Keeps the live replication subscriptions, indexed both by id and by database name, and pushes
 * log batches to them. Registry changes happen under one SubscriptionLock. publish and
 * scheduleRemoval instead queue events on the ShardLocker, keyed by database name; dispatchBatch
 * then sends a batch to a locked snapshot of that database's subscribers. subscribe switches the
 * database's log to accepting writes, and removeSubscription switches it off once no subscription
 * on that database remains. A replica role change away from PRIMARY, or shutdown, ends
 * subscriptions with a retry error sent to the subscriber.
 */
package com.peldavik.replication.subscription;

import com.peldavik.proto.RPC;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Multimap;
import com.google.protobuf.TextFormat;
import com.peldavik.constants.TimeConstant;
import com.peldavik.database2.DatabaseSystem;
import com.peldavik.b.f.replica.LogBatch;
import com.peldavik.db.replication.DeviceId;
import com.peldavik.db.replication.ReplicaRole2;
import com.peldavik.db.replication.ReplicaStateChange;
import com.peldavik.db.replication.ReplicaStateListener;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.foundation.concurrent.ShardLocker;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.proto.RPC.ErrorType;
import com.peldavik.proto.RPC.RPCHeader.ErrorResponse;
import com.peldavik.rpc.ErrorResponses;
import com.peldavik.rpc.RpcContext;

import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class ReplicationSubscriptionManager implements ReplicaStateListener {

    /**
     * Every acquireLock call waits at most this long (1000 ms by default) before failing with a
     * RETRY error.
     */
    private static final TimeConstant lockAcquisitionTimeout =
            new TimeConstant("db.pubsub.lockAcquisitionTimeout", 1000, TimeUnit.MILLISECONDS);

    /**
     * Kept as a string because it is used only as the "(d:%s)" prefix of log lines here and in
     * Subscription.
     */
    private final String deviceId;
    private final DatabaseSystem databases;
    /**
     * Work that must run per database is queued here under the database name, both for publish and
     * for scheduleRemoval.
     */
    private final ShardLocker eventQueue;
    private final SubscriptionLock lock;
    // Contains all subscriptions, searchable by ID.
    private final Map<String, Subscription> subscriptionsById;
    // Contains all subscriptions, searchable by database name.
    private final Multimap<String, Subscription> subscriptionsByDatabase;

    public ReplicationSubscriptionManager(
            DeviceId deviceId,
            ShardLocker eventQueue,
            DatabaseSystem databases) {
        this.deviceId = deviceId.toString();
        this.eventQueue = eventQueue;
        this.databases = databases;
        lock = new SubscriptionLock(lockAcquisitionTimeout.getInMs());
        subscriptionsById = new HashMap<>();
        subscriptionsByDatabase = HashMultimap.create();
    }

    /**
     * Registers a stream for a database under the lock. If the lock is not acquired in time, an
     * ErrorResponseException is thrown and nothing is registered. The current LSN is sent right
     * after registration, so the subscriber learns where the stream starts.
     */
    public void subscribe(String id, String databaseName, RpcContext stream) throws ErrorResponseException {
        lock.acquireLock();
        try {
            Subscription s = subscriptionsById.get(id);
            if (s != null) {
                // removeSubscription takes the lock again on this thread; the write lock is
                // reentrant, so the nested acquire succeeds. The old stream gets a CANCELLED final
                // response before its id is reused.
                removeSubscription(s,  ErrorResponses.getErrorResponse(RPC.ErrorType.CANCELLED, "Subscription is replaced by new subscription"), true);
            }
            s = new Subscription(this, id, databaseName, stream);
            // Marks the database as subscribed.
            databases.getEntry(s.getDatabaseName()).getLog().setAcceptingWrites(true);
            subscriptionsById.put(id, s);
            // HashMultimap keeps one entry per distinct (database, subscription) pair, so each
            // database can have many subscribers.
            subscriptionsByDatabase.put(databaseName, s);
            sendCurrentLsn(s);
            Logging.logMessage(Logging.LEVEL_INFO, this, "(d:%s) Subscription from %s for updates on database %s successful.",
                    deviceId, s.getSubscriberAddress(), databaseName);
        } finally {
            lock.releaseLock();
        }
    }

    /**
     * Failures are only logged at info level. An ErrorResponseException can come only from the
     * entry lookup, since sendLsn declares just IOException. The subscription stays registered
     * either way.
     */
    private void sendCurrentLsn(Subscription s) {
        try {
            s.sendLsn(databases.getEntry(s.getDatabaseName()).getLsn());
        } catch (ErrorResponseException e) {
            Logging.logMessage(Logging.LEVEL_INFO, this, "(d:%s) Subscription from %s for updates on database %s: could not send current LSN: %s",
                    deviceId, s.getSubscriberAddress(), s.getDatabaseName(), TextFormat.shortDebugString(e.getErrorResponse()));
        } catch (IOException e) {
            Logging.logMessage(Logging.LEVEL_INFO, this, "(d:%s) Subscription from %s for updates on database %s: could not send current LSN: %s",
                    deviceId, s.getSubscriberAddress(), s.getDatabaseName(), e);
        }
    }

    /**
     * An unknown id fails with ENTITY_NOT_FOUND. A known one is removed with a null response and
     * notification on, so the subscriber receives the empty final response.
     */
    public void unsubscribe(String id) throws ErrorResponseException {
        Subscription s = subscriptionsById.get(id);
        if (s == null) {
            Logging.logMessage(Logging.LEVEL_INFO, this, "(d:%s) Received request to unsubscribe unknown subscription %s", deviceId, id);
            throw new ErrorResponseException(RPC.ErrorType.ENTITY_NOT_FOUND, "Subscription unknown");
        }
        removeSubscription(s, null, true);
    }

    /**
     * Nothing is sent on the calling thread; the batch and callback are queued as a PublishEvent
     * keyed by the batch's database name.
     */
    public void publish(LogBatch batch, Callback callback) {
        eventQueue.lockShard(new PublishEvent(this, batch.getDbName(), batch, callback));
    }

    /**
     * If the lock times out, the error is only logged and teardown goes on. Each subscription is
     * closed, which frees its reorder buffer, and then told to retry elsewhere. After that both
     * indexes are emptied.
     */
    public void shutdown() {
        try {
            lock.acquireLock();
        } catch (ErrorResponseException e) {
            Logging.logMessage(Logging.LEVEL_WARN, this, "%s", e);
        }
        try {
            for (Subscription s : subscriptionsById.values()) {
                s.close();
                s.sendFinalResponse(ErrorResponses.getErrorResponse(RPC.ErrorType.RETRY_OTHER_IMMEDIATELY,
                        "Source database system is shutting down, terminating subscription"));
            }
            subscriptionsById.clear();
            subscriptionsByDatabase.clear();
        } finally {
            lock.releaseLock();
        }
    }

    /**
     * Returns the live map itself, not a snapshot, and does not take the lock.
     */
    Map<String, Subscription> getSubscriptionsById() {
        return subscriptionsById;
    }

    /**
     * Implicitly called by {@link PublishEvent}.
     */
    void dispatchBatch(LogBatch batch) throws ErrorResponseException {
        // Here is only the raw list of subscribers, an off-line copy is made.
        // This reduces the critical section to an absolute minimum.
        List<Subscription> subscribers = getSubscribersOfDatabase(batch.getDbName());
        // Stays null in the common case where every send succeeds, so no list is allocated.
        List<Subscription> failedSubscribers = null;

        for (Subscription sub : subscribers) {
            if (!sub.offerBatch(batch)) {
                // The batch could not be sent, the subscriber needs to be removed.
                if (failedSubscribers == null) {
                    failedSubscribers = Lists.newArrayList();
                }
                failedSubscribers.add(sub);
            }
        }
        // The list only exists when a subscriber failed.
        if (failedSubscribers != null) {
            for (Subscription sub : failedSubscribers) {
                // A null response with notification on sends the empty final response.
                // sendFinalResponse sends at most once, so a subscriber that was already given a
                // final response is not sent another.
                removeSubscription(sub, null, true /* notify subscriber */);
            }
        }
    }

    private List<Subscription> getSubscribersOfDatabase(String database) throws ErrorResponseException {
        // The following lock is only for the retrieval of subscriptions. This allows
        // other threads (e.g. for subscriptions/unsubscriptions) to get the lock.
        lock.acquireLock();
        // HashMultimap.get returns a live view, so copying it here is what lets the caller iterate
        // without the lock while other threads change the index. An unknown database gives an
        // empty list.
        List<Subscription> subscribers = Lists.newArrayList(subscriptionsByDatabase.get(database));
        lock.releaseLock();
        return subscribers;
    }

    /**
     * Precondition: a non-null response requires notifySubscriber. Order matters: close frees the
     * buffered batches first, then both indexes are updated, and only then is the writes flag
     * checked, so it sees the remaining subscribers. If the lock is not acquired in time, an
     * exception is thrown and nothing is removed.
     */
    void removeSubscription(Subscription s, final RPC.RPCHeader.ErrorResponse response, boolean notifySubscriber) throws ErrorResponseException {
        assert response == null || notifySubscriber : "invalid unsubscribe: " + response + "/" + notifySubscriber;
        lock.acquireLock();
        try {
            s.close();
            subscriptionsByDatabase.remove(s.getDatabaseName(), s);
            subscriptionsById.remove(s.getId());
            // Clears the database's subscribed flag once no other subscription on the same
            // database is registered.
            if (!subscriptionsByDatabase.containsKey(s.getDatabaseName())) {
                databases.getEntry(s.getDatabaseName()).getLog().setAcceptingWrites(false);
            }
            if (notifySubscriber) {
                s.sendFinalResponse(response);
            }
            Logging.logMessage(Logging.LEVEL_INFO, this, "(d:%s) Unsubscribed subscription from %s for updates on database %s, notifying subscriber: %s",
                    deviceId, s.getSubscriberAddress(), s.getDatabaseName(), notifySubscriber);
        } finally {
            lock.releaseLock();
        }
    }

    /**
     * Schedules the removal of a subscription as an event on the event queue.
     */
    void scheduleRemoval(Subscription subscription, final RPC.RPCHeader.ErrorResponse response, boolean notifySubscriber) {
        eventQueue.lockShard(new RemovalEvent(this, subscription.getDatabaseName(), subscription, response, notifySubscriber));
    }

    /**
     * Public access to the same live id map that getSubscriptionsById returns.
     */
    public Map<String, Subscription> getSubscriptionMap() {
        return subscriptionsById;
    }

    /**
     * If the lock cannot be acquired, the error is logged and this state change is ignored. Only
     * roles other than PRIMARY close anything.
     */
    @Override
    public void onStateChange(ReplicaStateChange replicaStateChange) {
        try {
            lock.acquireLock();
        } catch (ErrorResponseException e) {
            Logging.logMessage(Logging.LEVEL_ERROR, this, "%s", e);
            return;
        }
        try {
            if (replicaStateChange.getRole() != ReplicaRole2.PRIMARY) {
                // This is a live view of the multimap, so entries are not removed inside the loop.
                Collection<Subscription> subscribers = subscriptionsByDatabase.get(replicaStateChange.getDatabaseName());
                if (subscribers.size() > 0) {
                    Logging.logMessage(Logging.LEVEL_INFO, this, "Closing %d subscriptions on database %s because local replica state changed to %s.",
                            subscribers.size(), replicaStateChange.getDatabaseName(), replicaStateChange.getRole());
                    for (Subscription subscriber : subscribers) {
                        subscriber.close();
                        subscriptionsById.remove(subscriber.getId());
                        subscriber.sendFinalResponse(ErrorResponses.getErrorResponse(RPC.ErrorType.RETRY_OTHER_IMMEDIATELY,
                                "Source database is no longer primary, terminating subscription"));
                    }
                    // Removing all entries in one call after the loop avoids changing the
                    // collection the loop iterates.
                    subscriptionsByDatabase.removeAll(replicaStateChange.getDatabaseName());
                }
            }
        } finally {
            lock.releaseLock();
        }
    }

    /**
     * Live multimap, returned without a copy or locking.
     */
    Multimap<String, Subscription> getSubscriptionsByDatabase() {
        return subscriptionsByDatabase;
    }

    String getDeviceId() {
        return deviceId;
    }
}
