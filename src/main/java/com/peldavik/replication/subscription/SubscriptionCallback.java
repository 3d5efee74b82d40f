/*
 * Completion callback attached to every batch sent by Subscription.sendBatch. Success does
 * nothing. On error it logs the last sent LSN and asks the manager to schedule removal of the
 * subscription without sending a final response.
 */
package com.peldavik.replication.subscription;

import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.foundation.logging.Logging;

/**
 * Removes the subscription when the connection to the subscriber was closed.
 */
class SubscriptionCallback extends Callback<Void, Void> {

    ReplicationSubscriptionManager manager;
    Subscription subscription;

    SubscriptionCallback(ReplicationSubscriptionManager manager, Subscription subscription) {
        this.manager = manager;
        this.subscription = subscription;
    }

    @Override
    public void handle(Void result) {
        // Success is a no-op.
    }

    @Override
    public void onError(Void result) {
        Logging.logMessage(Logging.LEVEL_INFO, this, "Removing subscription from %s for updates on database %s after LSN %s because connection was closed.",
                subscription.getSubscriberAddress(), subscription.getDatabaseName(), subscription.lastSentLsn);
        // Removal goes through the manager's event queue instead of changing the registry from
        // inside the callback.
        manager.scheduleRemoval(subscription, null, false);
    }
}
