/*
 * Passes the error response and the notify flag straight through to removeSubscription. Nothing is
 * reported back to a caller. A removal that throws and a task the queue cannot run are both only
 * logged as warnings, with the device id and subscription id.
 */
package com.peldavik.replication.subscription;

import com.peldavik.database.NamedTask;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.proto.RPC;

/**
 * Removes a subscription on its database's shard of the event queue, so it does not run during a
 * dispatch to that database.
 */
class RemovalEvent extends NamedTask {
    final ReplicationSubscriptionManager manager;
    final Subscription subscription;
    final RPC.RPCHeader.ErrorResponse response;
    final boolean notifySubscriber;

    RemovalEvent(ReplicationSubscriptionManager manager, String dbName, Subscription subscription,
            RPC.RPCHeader.ErrorResponse response, boolean notifySubscriber) {
        super(dbName);
        this.manager = manager;
        this.subscription = subscription;
        this.response = response;
        this.notifySubscriber = notifySubscriber;
    }

    @Override
    public void run() {
        try {
            manager.removeSubscription(subscription, response, notifySubscriber);
        } catch (ErrorResponseException e) {
            Logging.logMessage(Logging.LEVEL_WARN, this, "(d:%s) Could not remove subscription %s: %s",
                    manager.getDeviceId(), subscription.getId(), e);
        }
    }

    @Override
    public void onError(Object error) {
        // The error is logged as a plain object, not cast, so any error type is accepted here.
        Logging.logMessage(Logging.LEVEL_WARN, this, "(d:%s) Could not remove subscription %s: %s",
                manager.getDeviceId(), subscription.getId(), error);
    }
}
