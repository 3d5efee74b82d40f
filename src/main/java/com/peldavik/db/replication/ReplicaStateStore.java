/*
 * Keeps three listener registries in concurrent sets: state listeners for all databases, state
 * listeners per database name, and replica-set listeners per database name. save and
 * notifyReplicaSetChanged only wrap the delivery in a task and hand it to a single-thread
 * executor, so notifications run one at a time in submission order, off the caller's thread. After
 * shutdown, further submissions are rejected and only logged.
 */
package com.peldavik.db.replication;

import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.peldavik.foundation.FatalErrorHandler;
import com.peldavik.foundation.logging.Logging;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

/**
 * Hands the replication state changes of the local databases to the listeners registered for a
 * database (or for all databases, under a null name). Changes are snapshotted when saved and
 * delivered in order on one thread of this store.
 */
public class ReplicaStateStore {

    private final String localDeviceId;
    private final ExecutorService notifier;
    private final Set<ReplicaStateListener> allDatabaseListeners = ConcurrentHashMap.newKeySet();
    private final Map<String, Set<ReplicaStateListener>> stateListeners = new ConcurrentHashMap<>();
    private final Map<String, Set<DatabaseListener>> databaseListeners = new ConcurrentHashMap<>();

    public ReplicaStateStore(String localDeviceId, String threadPrefix) {
        this.localDeviceId = localDeviceId;
        // A single thread keeps deliveries ordered; an exception escaping a listener goes to the
        // fatal error handler set on the thread factory.
        this.notifier = Executors.newSingleThreadExecutor(new ThreadFactoryBuilder()
                .setUncaughtExceptionHandler(FatalErrorHandler.getHandler())
                .setNameFormat(threadPrefix + "Dbstate-" + localDeviceId + "-%d")
                .build());
    }

    /** Registers the listener for the database, or for all databases if the name is null. */
    public void register(String databaseName, ReplicaStateListener listener) {
        if (databaseName == null) {
            allDatabaseListeners.add(listener);
        } else {
            // computeIfAbsent creates the set for a new name atomically, so concurrent
            // registrations for one database share the same set.
            stateListeners.computeIfAbsent(databaseName, k -> ConcurrentHashMap.newKeySet()).add(listener);
        }
    }

    public void unregister(String databaseName, ReplicaStateListener listener) {
        if (databaseName == null) {
            allDatabaseListeners.remove(listener);
        } else {
            // Removing the last listener leaves an empty set in place for the name.
            Set<ReplicaStateListener> listeners = stateListeners.get(databaseName);
            if (listeners != null) {
                listeners.remove(listener);
            }
        }
    }

    public void addDatabaseListener(String databaseName, DatabaseListener listener) {
        databaseListeners.computeIfAbsent(databaseName, k -> ConcurrentHashMap.newKeySet()).add(listener);
    }

    /** Tells the listeners of the database (and those of all databases) its current state. */
    public void save(ReplicaSetState replicaSetState) {
        // The snapshot is taken on the caller's thread, so listeners see the state as it was at
        // save, not as it is when the task runs.
        final ReplicaStateChange change = replicaSetState.getReplicaSnapshot();
        final String databaseName = replicaSetState.getDatabaseName();
        submit(() -> {
            // Listeners for all databases are told first, then those of this database; a listener
            // registered in both ways is told twice.
            for (ReplicaStateListener listener : allDatabaseListeners) {
                listener.onStateChange(change);
            }
            // The per-database set is looked up when the task runs, so a listener registered
            // between save and delivery is still told.
            Set<ReplicaStateListener> listeners = stateListeners.get(databaseName);
            if (listeners != null) {
                for (ReplicaStateListener listener : listeners) {
                    listener.onStateChange(change);
                }
            }
        });
    }

    public void notifyReplicaSetChanged(String databaseName, ReplicaSet oldReplicaSet) {
        submit(() -> {
            Set<DatabaseListener> listeners = databaseListeners.get(databaseName);
            if (listeners != null) {
                for (DatabaseListener listener : listeners) {
                    listener.onReplicaSetChanged(databaseName, oldReplicaSet);
                }
            }
        });
    }

    private void submit(Runnable notification) {
        try {
            notifier.execute(notification);
        } catch (RejectedExecutionException e) {
            Logging.logMessage(Logging.LEVEL_INFO, this, "(d:%s) state change not delivered, store is shut down", localDeviceId);
        }
    }

    public void shutdown() {
        notifier.shutdown();
    }
}
