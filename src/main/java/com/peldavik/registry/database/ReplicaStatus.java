package com.peldavik.registry.database;

import com.peldavik.proto.DIRTYPES;
import com.peldavik.proto.RPC;
import com.peldavik.database.DatabaseSystemApi;
import com.peldavik.database.replication.DatabaseInstanceListener;
import com.peldavik.db.replication.DeviceId;
import com.peldavik.db.replication.ReplicaRole2;
import com.peldavik.db.replication.ReplicaSet;
import com.peldavik.db.replication.ReplicaStateChange;
import com.peldavik.db.replication.ReplicaStateListener;
import com.peldavik.database2.DataStore;
import com.peldavik.database2.ReplicaManager;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.proto.DIRTYPES.DatabaseSequenceNumber;
import com.peldavik.proto.RPC.ErrorType;

import lombok.SneakyThrows;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;

/**
 * Keeps track whether the local registry instances are the primary Registry
 * database instances, learns the primary index epoch and sequence number, and
 * keeps the local references to the different database objects.
 */
public class ReplicaStatus implements DatabaseInstanceListener,
        ReplicaStateListener {

    // value to indicate that this replica does not have a device id
    private static final int NO_DEVICE = 0;

    // the callbacks are updated asynchronously
    private final Executor executor;

    /**
     * Maps each local device id to its DatabaseSystemApi; used to tell whether the reported
     * primary device is hosted on this node.
     */
    private final Map localReplicas;

    /**
     * Device ids of local replicas. Ids the replica set no longer contains are removed when the
     * set changes.
     */
    private final Set<Long> deviceIds;

    /**
     * Role: whether a local replica is the primary.
     */
    private boolean primary;

    /**
     * Notified before the regular listeners, and synchronously on the thread that reports a state
     * change. The list index must match the ListenerPriority ordinal.
     */
    private final List prioritizedListeners;

    /**
     * Listeners for database role changes.
     */
    private final List listeners;

    /**
     * Latest sequence number. Updated whenever the local DB becomes primary.
     */
    private DIRTYPES.DatabaseSequenceNumber sequenceNumber;

    /**
     * True if a primary replica is known.
     */
    volatile boolean hasRemotePrimary;

    /**
     * The device id of the local replica that is currently marked primary.
     */
    volatile long primaryDeviceId;

    /**
     * The replica set.
     */
    private ReplicaSet replicaSet;

    /**
     * The database name.
     */
    private String databaseName;

    /**
     * Database that is informed if the primary Registry instance changes.
     */
    private Database database;

    public ReplicaStatus(Executor executor) {
        this.executor = executor;
        this.localReplicas = new HashMap<>();
        this.deviceIds = new HashSet<>();
        this.prioritizedListeners = new ArrayList<>();
        this.listeners = new ArrayList<>();
        // NO_DEVICE (0) means no local primary is known yet.
        primaryDeviceId = NO_DEVICE;
    }

    /**
     * @return the device id of the primary local Registry instance, or NO_DEVICE
     *     if no local replica has been recognized as primary so far.
     */
    public long getPrimaryDeviceId() {
        return primaryDeviceId;
    }

    /**
     * @return the current primary device id. If a local registry replica is
     *     primary, the device id of this replica is returned.
     * @throws ErrorResponseException if this parameter could not be determined.
     */
    public synchronized long getPrimaryDeviceIdStrict() throws ErrorResponseException {
        // Lets the store re-initialize so the primary status may be learned before the check
        // below.
        refreshDatabaseStatus();
        if (primaryDeviceId == NO_DEVICE) {
            throw new ErrorResponseException(RPC.ErrorType.RETRY,
                    "PrimaryStatus has not learned yet which local device "
                    + "id is primary");
        }
        return primaryDeviceId;
    }

    /** Fails with RETRY unless a local replica of the database is the primary. */
    @SneakyThrows
    public synchronized void ensurePrimary() {
        if (!primary) {
            throw new ErrorResponseException(RPC.ErrorType.RETRY,
                    "This registry replica is not the primary"
                    + (hasRemotePrimary ? "" : " and no primary is known yet"));
        }
    }

    public synchronized Collection getLocalDeviceIds() {
        return new ArrayList(deviceIds);
    }

    /**
     * @return remote replicas which are not hosted by this node
     */
    public synchronized Collection<DeviceId> getRemoteReplicas() {
        if (replicaSet == null) {
            return Collections.emptyList();
        }
        List result = new ArrayList();
        for (DeviceId device : (List<DeviceId>) replicaSet.getReplicas()) {
            if (!deviceIds.contains(device.getDeviceId())) {
                result.add(device);
            }
        }
        return result;
    }

    public void refreshDatabaseStatus() {
        database.getStore().initialize();
    }

    public void addPrioritizedListener(
            final ListenerPriority priority,
            final DatabaseListener listener) {
        // The listener runs without holding the lock, so state may change meanwhile. If primary,
        // sequence number or replica set changed, the listener is called again before it is
        // registered, so it never misses an update.
        while (true) {
            boolean currentPrimary;
            DIRTYPES.DatabaseSequenceNumber currentNumber;
            ReplicaSet currentSet;
            synchronized (this) {
                currentPrimary = primary;
                currentNumber = sequenceNumber;
                currentSet = replicaSet;
            }
            listener.onPrimaryChanged(currentPrimary, currentNumber);
            synchronized (this) {
                if (currentPrimary != primary
                        || currentNumber != sequenceNumber
                        || currentSet != replicaSet) {
                    continue;
                }

                // Listeners must be added in ListenerPriority order; the nth one added must have
                // ordinal n.
                assert(prioritizedListeners.size() == priority.ordinal())
                        : "prioritized listeners are registered in wrong order";

                prioritizedListeners.add(listener);
                return;
            }
        }
    }

    public void addListener(DatabaseListener listener) {
        assert (!listeners.contains(listener)) : "listener already registered";
        boolean currentPrimary;
        DIRTYPES.DatabaseSequenceNumber currentNumber;
        ReplicaSet currentSet;
        // invoke the listener while no lock on the local replica is held
        while (true) {
            synchronized (this) {
                currentPrimary = primary;
                currentNumber = sequenceNumber;
                currentSet = replicaSet;
            }
            listener.onPrimaryChanged(currentPrimary, currentNumber);
            listener.onRoleChanged(currentPrimary);
            // An empty or unknown replica set is never passed to listeners.
            if (currentSet != null && !currentSet.isEmpty()) {
                listener.onReplicaSetChanged(currentSet, currentPrimary);
            }

            synchronized (this) {
                if (currentPrimary != primary
                        || currentNumber != sequenceNumber
                        || currentSet != replicaSet) {
                    /* listener notification not consistent, start over again */
                    continue;
                }
                /* listener notification was consistent, finally register the listener */
                listeners.add(listener);
            }
            return;
        }
    }

    @Override
    public void onStateChange(final ReplicaStateChange state) {
        Long primaryId = state.getLeaseDeviceId();
        long deviceId = state.getDeviceId();

        List prioListeners = Collections.emptyList();
        boolean localPrimary;
        boolean wasPrimary;
        DIRTYPES.DatabaseSequenceNumber currentNumber;
        List regularListeners = null;
        synchronized (this) {
            if (state.getRole() == ReplicaRole2.PRIMARY) {
                assert (primaryId != null);
                primaryDeviceId = primaryId.longValue();
                // localReplicas uses Long keys, so the boxed primaryId matches them.
                DatabaseSystemApi foundReplica = (DatabaseSystemApi) localReplicas.get(primaryId);
                localPrimary = foundReplica != null;
                if (localPrimary) {
                    DataStore store = foundReplica.peekStore();
                    // When the primary is local, the database switches to its store.
                    database.activatePrimary(store, databaseName);
                }
            } else {
                // no primary is known
                if (primaryId == null) {
                    // The replica that lost the primary role is the one recorded, so the recorded
                    // primary is cleared.
                    if (deviceId == primaryDeviceId) {
                        primaryDeviceId = NO_DEVICE;
                        localPrimary = false;
                    } else { // a replica that is not the primary
                        // Another replica reports no primary, so the local role holds only if a
                        // primary device is still recorded.
                        localPrimary = primaryDeviceId != NO_DEVICE;
                    }
                } else { // another replica is primary
                    localPrimary = primaryId.longValue() == primaryDeviceId;
                    if (!localPrimary) {
                        primaryDeviceId = NO_DEVICE;
                    }
                }
            }

            hasRemotePrimary = primaryId != null;
            wasPrimary = primary;
            primary = localPrimary;

            // The sequence number is only taken on the transition into primary, so it marks the
            // epoch at which this node took over.
            if (wasPrimary != localPrimary && primary && state.getEpochCounter() != null) {
                sequenceNumber = DIRTYPES.DatabaseSequenceNumber.newBuilder()
                        .setEpochNo(state.getEpochCounter().getEpochNo())
                        .setSequenceNo(state.getEpochCounter().getSequenceNo())
                        .build();
            }

            currentNumber = sequenceNumber;

            // The listener lists are copied under the lock so they can be notified after it is
            // released. Prioritized listeners are notified only when the role changed.
            regularListeners = new ArrayList(listeners);
            if (wasPrimary != localPrimary) {
                prioListeners = new ArrayList(prioritizedListeners);
            }
        }
        // Prioritized listeners are called synchronously, before the regular listeners, which are
        // notified asynchronously on the executor.
        notifyListeners(localPrimary, currentNumber, prioListeners);
        if (wasPrimary != localPrimary) {
            Logging.logMessage(Logging.LEVEL_INFO, this, "State of local Registry replica on"
                    + " device %d has changed to %s. Primary is %s", deviceId, state,
                    localPrimary ? "local replica device " + primaryDeviceId
                            : hasRemotePrimary ? "remote replica " + primaryId : "unknown");
        }
        try {
            executor.execute(
                    new ReplicaChangeNotifier(this, wasPrimary != localPrimary, localPrimary,
                            currentNumber, regularListeners, deviceId, state, primaryId));
        } catch (RejectedExecutionException ignoredDuringShutdown) {
            // ignore
        }
    }

    static void notifyListeners(boolean isPrimary, DIRTYPES.DatabaseSequenceNumber number,
            Collection listeners) {
        // The sequence number is only passed on while primary; non-primary listeners get null.
        number = isPrimary ? number : null;
        for (DatabaseListener listener : (Collection<DatabaseListener>) listeners) {
            listener.onPrimaryChanged(isPrimary, number);
        }
    }

    public void onReplicaSetChanged(final ReplicaSet newSet) {
        Collection prioListeners = new ArrayList();
        boolean localPrimary;
        synchronized (this) {
            // Replica sets with the same or a lower version are stale or duplicates, so they are
            // ignored and no listener is called.
            if (replicaSet != null && newSet.getVersion() <= replicaSet.getVersion()) {
                // ignore old replica set messages
                return;
            }
            Logging.logMessage(Logging.LEVEL_INFO, this, "Registry replica set has changed from %s to %s. Primary device is %d",
                    replicaSet, newSet, primaryDeviceId);
            replicaSet = newSet;
            // Drops local device ids that are no longer part of the replica set.
            Iterator it = deviceIds.iterator();
            while (it.hasNext()) {
                if (!newSet.containsDevice((Long) it.next())) {
                    it.remove();
                }
            }
            localPrimary = primary;
            prioListeners.addAll(listeners);
        }
        if (!newSet.isEmpty()) {
            for (DatabaseListener listener : (Collection<DatabaseListener>) prioListeners) {
                listener.onReplicaSetChanged(newSet, localPrimary);
            }
        }
    }

    public void setDatabase(Database database) {
        this.database = database;
    }

    @Override
    public synchronized void onDatabaseInstantiated(
            final ReplicaManager replicaManager,
            final DataStore db
    ) {
        // The first database instantiated sets the name. Later instances with another name are
        // ignored.
        if (databaseName == null) {
            databaseName = replicaManager.getName();
        } else if (!replicaManager.getName().equals(databaseName)) {
            Logging.logMessage(Logging.LEVEL_ERROR, this, "Unexpected database instantiated: %s, ignoring",
                    replicaManager.getName());
            return;
        }
        deviceIds.add(Long.parseLong(db.getDeviceId()));
        db.addReplicaStateListener(databaseName, (ReplicaStateListener) this);
        // Each replica set the database takes (the replication's registry hands it on) is the
        // registry's replica set; none is handed on when the database is removed.
        ((com.peldavik.database.log.replica.DatabaseListener) db).forwardEvent(databaseName, (name, replicaSet) -> {
            if (replicaSet != null) {
                onReplicaSetChanged(replicaSet);
            }
        });
        database.addReplica(db, databaseName);
    }

    public synchronized void registerLocalReplica(long deviceId, DatabaseSystemApi instance) {
        assert instance != null;
        localReplicas.put(deviceId, instance);
    }

    public synchronized void unregisterLocalReplica(long deviceId, DataStore db) {
        localReplicas.remove(deviceId);
        deviceIds.remove(deviceId);
        database.removeReplica(db);
    }

    /**
     * @return if a primary replica is known
     */
    public boolean hasRemotePrimary() {
        return hasRemotePrimary;
    }

    public synchronized Collection getReplicaSetDevices() {
        return replicaSet == null ? Collections.emptyList() : replicaSet.getReplicas();
    }

    synchronized long getActivePrimaryDeviceId() {
        // Returns -1 when not primary, which differs from the NO_DEVICE value that
        // getPrimaryDeviceId returns.
        return primary ? primaryDeviceId : -1;
    }
}
