package com.peldavik.registry.database;

import com.peldavik.database.transaction.BatchUpdate;
import com.peldavik.database2.IndexRecord2;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.proto.DIRDATAMODEL.TableHandle;
import com.peldavik.proto.DIRTYPES;

import java.util.EnumMap;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;

/**
 * Routes committed table changes to the listeners of the changed tables. The tables of a write
 * are found from its index and key through the registered table registry; each listener of a
 * changed table is told once per commit, on the executor. When the local replica becomes primary,
 * every table may hold changes written by the former primary, so all listeners are told.
 */
public class UpdateListener implements DatabaseListener {

    /**
     * Told that a table has changed; the listener reads the table again.
     */
    public interface TableListener {
        void onTableChanged(TableHandle table);
    }

    private final Executor executor;
    private final Map<TableHandle, List<TableListener>> listeners;
    /**
     * Null until register(); writes committed before then are dropped without notice.
     */
    private volatile TableRegistry2 tables;

    public UpdateListener(ReplicaStatus replicaStatus, Executor executor) {
        this.executor = executor;
        // EnumMap has no locking of its own, so every access holds its lock. The lists are
        // copy-on-write, so adding a listener does not disturb a thread iterating a list outside
        // the lock.
        this.listeners = new EnumMap<>(TableHandle.class);
        replicaStatus.addListener(this);
    }

    /**
     * Sets the tables whose writes are routed. Called by the table registry before its tables
     * exist, so the registry is not asked for tables here.
     */
    public void register(TableRegistry2 registry) {
        this.tables = registry;
    }

    public void addListener(TableHandle table, TableListener listener) {
        synchronized (listeners) {
            // Adding the same listener twice means it is told twice.
            listeners.computeIfAbsent(table, t -> new CopyOnWriteArrayList<>()).add(listener);
        }
    }

    /**
     * Called with the writes of each committed batch.
     */
    public void onUpdate(BatchUpdate writes) {
        TableRegistry2 registry = tables;
        // Empty batches and batches committed before register() notify no one.
        if (registry == null || writes == null || writes.isEmpty()) {
            return;
        }
        // An EnumSet holds each table once, so many writes to one table in a batch still give one
        // call per listener.
        Set<TableHandle> changed = EnumSet.noneOf(TableHandle.class);
        for (IndexRecord2 write : writes.getEntries()) {
            // Writes to indexes or keys of no known table give null and are skipped.
            TableHandle handle = registry.lookupHandle(write.getIndexId(), write.getKey());
            if (handle != null) {
                changed.add(handle);
            }
        }
        for (TableHandle handle : changed) {
            notifyListeners(handle);
        }
    }

    @Override
    public void onPrimaryChanged(boolean isPrimary, DIRTYPES.DatabaseSequenceNumber sequenceNumber) {
        // Losing the primary role tells no one.
        if (!isPrimary) {
            return;
        }
        Set<TableHandle> handles;
        synchronized (listeners) {
            // A copy, so listeners are notified without holding the lock.
            handles = EnumSet.noneOf(TableHandle.class);
            handles.addAll(listeners.keySet());
        }
        for (TableHandle handle : handles) {
            notifyListeners(handle);
        }
    }

    private void notifyListeners(TableHandle handle) {
        List<TableListener> tableListeners;
        synchronized (listeners) {
            tableListeners = listeners.get(handle);
        }
        if (tableListeners == null) {
            return;
        }
        for (TableListener listener : tableListeners) {
            try {
                executor.execute(() -> listener.onTableChanged(handle));
            } catch (RejectedExecutionException ignoredDuringShutdown) {
                Logging.logMessage(Logging.LEVEL_DEBUG, this, "Dropped change of table %s during shutdown", handle);
            }
        }
    }
}
