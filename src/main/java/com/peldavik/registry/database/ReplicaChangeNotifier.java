/*
 * Packages one replica state change into a Runnable that notifies listeners when run. The
 * constructor captures the role flags, sequence number, listener collection and state, and run
 * delivers them in a fixed order. On a role change, notifyListeners goes first, then each listener
 * gets onRoleChanged, then an info message is logged.
 */
package com.peldavik.registry.database;

import com.peldavik.proto.DIRTYPES;
import com.peldavik.db.replication.ReplicaStateChange;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.proto.DIRTYPES.DatabaseSequenceNumber;

import java.util.Collection;

/**
 * Asynchronous notification of listeners.
 */
class ReplicaChangeNotifier implements Runnable {

    /**
     * True when the primary role changed, not whether this node was primary before; the caller
     * passes wasPrimary != localPrimary.
     */
    final boolean wasPrimary;
    final boolean isNowPrimary;
    final DIRTYPES.DatabaseSequenceNumber currentNumber;
    final Collection regularListeners;
    final long deviceId;
    final ReplicaStateChange state;
    /**
     * Used only in the log message, for the remote-primary case; it may be null.
     */
    final Long primaryId;
    final ReplicaStatus owner;

    ReplicaChangeNotifier(
            ReplicaStatus owner,
            boolean wasPrimary,
            boolean isNowPrimary,
            DIRTYPES.DatabaseSequenceNumber currentNumber,
            Collection regularListeners,
            long deviceId,
            ReplicaStateChange state,
            Long primaryId) {
        this.owner = owner;
        this.wasPrimary = wasPrimary;
        this.isNowPrimary = isNowPrimary;
        this.currentNumber = currentNumber;
        this.regularListeners = regularListeners;
        this.deviceId = deviceId;
        this.state = state;
        this.primaryId = primaryId;
    }

    @Override
    public void run() {
        // onPrimaryChanged goes to regular listeners only on a role change, but onRoleChanged is
        // sent on every state change.
        if (wasPrimary) {
            ReplicaStatus.notifyListeners(isNowPrimary, currentNumber, regularListeners);
        }

        // The cast is unchecked, so an element that is not a DatabaseListener throws
        // ClassCastException after earlier listeners have already been notified.
        for (DatabaseListener listener : (Collection<DatabaseListener>) regularListeners) {
            listener.onRoleChanged(isNowPrimary);
        }
        if (wasPrimary) {
            // The primary's description reads owner.primaryDeviceId and owner.hasRemotePrimary
            // when run executes, not when the notifier was built.
            Logging.logMessage(Logging.LEVEL_INFO, this, "Notified all components about local Registry replica on"
                    + " device %d has changed to %s. Primary is %s", deviceId, state,
                    isNowPrimary ? "local replica device " + owner.primaryDeviceId
                            : owner.hasRemotePrimary ? "remote replica " + primaryId : "unknown");
        }
    }
}
