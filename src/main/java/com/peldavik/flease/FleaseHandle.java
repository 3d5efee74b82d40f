/*
 * Client-side handle for one registered membership key that holds only the key and the executor,
 * never a stage. The enqueue methods wrap the request as a task, or pass the message as is, onto
 * the executor queue, so it runs later on the executor thread. The other methods look the stage up
 * by key and call it directly on the caller's thread. Those lookups return null or 0 once no stage
 * is registered under the key. snapshotLeases is the only method that blocks: it waits on a future
 * that the queued task completes.
 */
package com.peldavik.flease;

import com.peldavik.proto.RPC;
import com.google.protobuf.ByteString;
import com.peldavik.flease.message.Message2;
import com.peldavik.foundation.Clock;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.foundation.concurrent.SyncFuture;

import java.util.Collection;
import java.util.List;
import java.util.SortedMap;

class FleaseHandle implements FleaseService {
    private final FleaseExecutor thread;
    final Membership stage;

    FleaseHandle(FleaseExecutor thread, Membership instance) {
        this.thread = thread;
        this.stage = instance;
    }

    @Override
    public Membership getDeviceKey() {
        return stage;
    }

    @Override
    public Lease acquireLease(ByteString cellId) {
        // A null stage means the key is not registered (for example after unregisterStage), so no
        // lease is returned.
        FleaseStage flease = thread.getStage(stage);
        if (flease == null) {
            return null;
        }
        // The time is read once here and handed to the store, so the fast path judges the lease
        // against a single instant.
        long now = Clock.currentTimeMillis();
        return flease.getCellStore().acquireFast(flease, cellId, now);
    }

    @Override
    public void enqueueLeaseList(ByteString cellId, List acceptors) {
        assert acceptors != null;

        thread.enqueue(new StartProposalTask(this, cellId, acceptors));
    }

    @Override
    public void enqueueLeaseRemoval(ByteString cellId, List acceptors) {
        assert acceptors != null;
        // Despite the removal name, this queues a ChangeAcceptorsTask, which hands the list to the
        // stage's changeAcceptors when dequeued.
        thread.enqueue(new ChangeAcceptorsTask(this, cellId, acceptors));
    }

    @Override
    public void enqueueBatch(Collection<Message2> list) {
        // Each message is enqueued on its own, so tasks from other threads can land between them.
        for (Message2 msg : list) {
            thread.enqueue(msg);
        }
    }

    @Override
    public void enqueueMessage(Message2 msg) {
        thread.enqueue(msg);
    }

    @Override
    public void enqueueSetting(ByteString cellId, boolean active, Callback callback) {
        thread.enqueue(new SetCellActiveTask(this, cellId, active, callback));
    }

    @Override
    public void enqueueToggle(boolean paused, Callback callback) {
        thread.enqueue(new SetPausedTask(this, paused, callback));
    }

    @Override
    public SortedMap snapshotLeases() throws InterruptedException {
        SyncFuture future = SyncFuture.create();
        // The caller blocks until the task runs on the executor thread, or until its no-recipient
        // path completes the future with an empty map.
        thread.enqueue(new GetStoreSnapshotTask(this, future));
        try {
            return (SortedMap) future.get();
        } catch (Throwable t) {
            // get() throws the interrupt unchecked, so it is told apart here.
            if (t instanceof InterruptedException) {
                Thread.currentThread().interrupt();
                throw (InterruptedException) t;
            }
            // Any other failure from the future is rethrown unchecked.
            throw new IllegalStateException(t);
        }
    }

    @Override
    public String describeLease(ByteString cellId) {
        FleaseStage stage = thread.getStage(this.stage);
        if (stage != null) {
            return stage.getLeaseHolder(cellId);
        }
        return null;
    }

    @Override
    public void logCellStatus(ByteString cellId) {
        FleaseStage stage = thread.getStage(this.stage);
        if (stage != null) {
            // This only logs the cell's status and removes nothing.
            stage.getCellStore().logStatus(cellId);
        }
    }

    @Override
    public void flushState() {
        FleaseStage stage = thread.getStage(this.stage);
        if (stage != null) {
            // Runs directly on the caller's thread rather than through the queue.
            stage.getCellStore().removeAllCells();
        }
    }

    @Override
    public int getLeaseCount() {
        FleaseStage stage = thread.getStage(this.stage);
        return (stage == null) ? 0 : stage.getCellCount();
    }
}
