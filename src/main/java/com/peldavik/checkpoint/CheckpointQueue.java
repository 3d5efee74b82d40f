package com.peldavik.checkpoint;

import com.peldavik.proto.RPC;
import com.google.common.collect.ArrayListMultimap;
import com.peldavik.replication.log.LogSequenceNumber;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.metrics.Metric;
import com.peldavik.proto.RPC.ErrorType;
import lombok.SneakyThrows;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import static com.peldavik.database.DatabaseLogKeys.logKey;
import static com.peldavik.proto.Metrics.MetricDescription.Unit.NO_UNIT;

/**
 * Thread-safe (key, list of sequential operations) queue.
 *
 * Operations are passed by reference so that removal can be identified by reference.
 *
 */
public class CheckpointQueue {
    public final static Metric ENQUEUED_COUNT = new Metric(
            "/db/checkpointer/enqueued_checkpoint_count", NO_UNIT,
            "The number of enqueued checkpoints to create.");

    /**
     * Per database, pending tasks in strictly increasing LSN order; the head is the one to run
     * next.
     */
    private final ArrayListMultimap pendingTasks;
    /**
     * One database name per schedulable run, in FIFO order. Names may be duplicated or stale; take
     * skips those with no pending task.
     */
    private final List tokens;
    /**
     * Locked databases refuse new and retried tasks until unlocked.
     */
    private final Set lockedDatabases;
    private final String logName;

    public CheckpointQueue(String logName) {
        this.logName = logName;
        pendingTasks = ArrayListMultimap.create();
        tokens = new LinkedList();
        lockedDatabases = new HashSet<>();
    }

    private void updateMetric(String dbName, int newSize) {
        ENQUEUED_COUNT.set(logKey(dbName, logName), newSize);
    }

    synchronized boolean enqueue(CheckpointTask task) {
        if (lockedDatabases.contains(task.getDatabaseName())) {
            return false;
        }
        List list = pendingTasks.get(task.getDatabaseName());
        // LSNs per database must strictly increase, so a duplicate or older LSN is a programming
        // error.
        assert list.isEmpty() || ((CheckpointTask) list.get(list.size() - 1)).getLsn().compareWith(task.getLsn()) < 0
                : "unexpected LSN for enqueued task: " + task.getLsn()
                + ", last enqueued LSN: " + ((CheckpointTask) list.get(list.size() - 1)).getLsn();
        list.add(task);
        tokens.add(task.getDatabaseName());
        notifyAll();
        updateMetric(task.getDatabaseName(), list.size());
        return true;
    }

    synchronized void dequeue(CheckpointTask task) {
        List l = pendingTasks.get(task.getDatabaseName());
        // Removal is by reference; the task stays listed until it succeeds or fails finally,
        // keeping waitForCheckpoints blocked.
        l.remove(task);
        notifyAll();
        updateMetric(task.getDatabaseName(), l.size());
    }

    /**
     * Adds a new token for a task that is still pending, so that it is taken again.
     */
    synchronized boolean requeue(CheckpointTask task) {
        if (lockedDatabases.contains(task.getDatabaseName())) {
            // Locking removes all pending tasks, so a locked database must have none left.
            assert pendingTasks.get(task.getDatabaseName()).isEmpty() :
                    "unexpected list of pending tasks: " + pendingTasks.get(task.getDatabaseName());
            return false;
        }
        List l = pendingTasks.get(task.getDatabaseName());
        assert l.contains(task) : this + " " + task;
        // The task is not re-added to the list; only a new token is issued so the same head task
        // is taken again.
        task.reset();
        tokens.add(task.getDatabaseName());
        notifyAll();
        return true;
    }

    /**
     * Obtain the next operation from the queue. The oldest token from {@code tokens} is used
     * to determine the database whose next operation will be returned from the queue.
     *
     * In addition, the databases inside {@code lockedDatabases} are excluded from the selection
     */
    synchronized CheckpointTask take() throws InterruptedException {
        while (true) {
            while (tokens.isEmpty()) {
                wait();
            }
            String dbName = (String) tokens.remove(0);
            List l = pendingTasks.get(dbName);
            if (l.isEmpty()) {
                continue;
            }
            // Returns the head without removing it; dequeue removes it after success.
            return (CheckpointTask) l.get(0);
        }
    }

    /**
     * Locks the database and removes its pending operations.
     * The removed operations are returned and should be failed individually.
     */
    synchronized List lockDatabase(String dbName) {
        boolean added = lockedDatabases.add(dbName);
        // Locking twice without unlocking is a programming error.
        assert added : "queue for database " + dbName + " is already locked";
        // Returns the removed tasks, an empty list if none; the caller must fail each one.
        List list = pendingTasks.removeAll(dbName);
        notifyAll();
        updateMetric(dbName, 0);
        return list;
    }

    /**
     * Requires thread to previously have called {@link #lockDatabase(String)} for the database.
     */
    synchronized void unlockDatabase(String dbName) {
        boolean removed = lockedDatabases.remove(dbName);
        assert removed : "queue for database " + dbName + " is already unlocked";
    }

    synchronized boolean isIdle(String dbName) {
        // The multimap drops a key once its list is empty, so this is true when nothing is
        // pending.
        return !pendingTasks.containsKey(dbName);
    }

    synchronized boolean hasPendingCheckpoint(String dbName, LogSequenceNumber lsn) {
        for (Object pending : pendingTasks.get(dbName)) {
            if (((CheckpointTask) pending).getLsn().equals(lsn)) {
                return true;
            }
        }
        return false;
    }

    @SneakyThrows
    public synchronized void waitForCheckpoints(String dbName) {
        while (pendingTasks.containsKey(dbName)) {
            try {
                wait();
            } catch (InterruptedException e) {
                // Restores the interrupt flag before converting it to an error response.
                Thread.currentThread().interrupt();
                throw new ErrorResponseException(RPC.ErrorType.INTERNAL_SERVER_ERROR,
                        "Thread was interrupted while waiting for checkpoints for %s", dbName);
            }
        }
    }

    ArrayListMultimap getPendingTasks() {
        return pendingTasks;
    }

    List getTokens() {
        return tokens;
    }

    @Override
    public synchronized String toString() {
        return "pending: " + pendingTasks + ", locked: " + lockedDatabases + ", tokens " + tokens;
    }

    public static void clearMetric(String logName, String dbName) {
        ENQUEUED_COUNT.remove(logKey(dbName, logName));
    }

}
