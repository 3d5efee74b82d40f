package com.peldavik.foundation.concurrent;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayDeque;
import java.util.List;
import java.util.Map;
import java.util.Queue;

/**
 * Queue with one FIFO per priority class; elements are always taken from the highest non-empty class.
 */
public class MultiClassQueue implements Takeable {

    private final PriorityConfig priorities;
    private final QueueMetrics metrics;
    private final int capacity;
    private final Queue[] queues;
    private int size;
    private boolean closed;

    /**
     * Every priority class gets its own deque sized to the capacity, and capacity limits each
     * class separately.
     */
    public MultiClassQueue(PriorityConfig priorities, int capacity, QueueMetrics metrics) {
        this.priorities = priorities;
        this.metrics = metrics;
        this.capacity = capacity;
        this.queues = new Queue[priorities.getPriorityCount()];

        for (int i = 0; i < priorities.getPriorityCount(); i++) {
            queues[i] = new ArrayDeque(capacity);
        }
        metrics.setQueueCount(priorities.getPriorityCount());
    }

    public PriorityConfig getPriorities() {
        return priorities;
    }

    public void enqueue(int priority, Object object) {
        // Out-of-range priorities are clamped by toQueueIndex, so they never raise an index error.
        Queue queue = queues[priorities.toQueueIndex(priority)];

        // The size before the add is kept so the metric is recorded outside the lock.
        int size;
        synchronized (this) {
            // Unlike offer, enqueue ignores both capacity and closed.
            queue.add(object);
            size = this.size;
            this.size++;
            assert this.size > 0;
            // A single notify is enough here; dequeueLocked passes the wakeup on while elements
            // remain.
            if (this.size == 1) {
                // If we've enqueued an element and the queue was empty before then we will need to notify a thread blocked on a call
                // to dequeue or dequeueBatch.
                notify();
            }
        }
        metrics.recordEnqueue(size);
    }

    public boolean offer(int priority, Object object) {

        final int size;

        Queue queue = queues[priorities.toQueueIndex(priority)];

        synchronized (this) {
            // The capacity test uses the target class's length, not the total size.
            if (queue.size() >= capacity || closed) {
                metrics.recordQueueFull();

                return false;
            }
            queue.add(object);
            size = this.size;
            this.size++;
            assert this.size > 0;
            if (this.size == 1) {
                // If we've enqueued an element and the queue was empty before then we will need to notify a thread blocked on a call
                // to dequeue or dequeueBatch.
            	// Note, this is only set up in the synchronized block, all read threads should be synchronized on the lock.
                notify();
            }
        }

        metrics.recordEnqueue(size);

        return true;
    }

    /**
     * Blocks and returns an element from one of the queues based on the precedence of the queues.
     */
    @Override
    public Object take() throws InterruptedException {
        Object object;
        synchronized (this) {
            assert size >= 0;
            // A loop rather than an if, because a wakeup may find the element already taken by
            // another thread.
            while ((object = dequeueLocked()) == null) {
                // wait until an incoming call notifies us that there are elements available.
                wait();
            }
        }
        return object;
    }

    /**
     * Non-blocking take; returns null when all classes are empty.
     */
    public synchronized Object poll() {
        return dequeueLocked();
    }
    
    /**
     * Method to dequeue a single object and update internal state and metrics. Must be called while holding this
     * object's monitor, so the metric call should not perform any expensive tasks.
     */
    private Object dequeueLocked() {
        assert (size >= 0);

        if (size == 0) {
            return null;
        }
        // Walk the priority queues in decreasing order to find the first
        // element.
        for (int index = queues.length - 1; index >= 0; index--) {
            Object o = queues[index].poll();
            if (o != null) {
                size--;
                assert (size >= 0);

                // Each taker wakes the next waiter, chaining the single notify from enqueue across
                // all queued elements.
                if (size > 0) {
                    // If there is at least one element remaining to be
                    // dequeued then notify the next one that is blocked on a call to dequeue or dequeueBatch.
                    notify();
                }
                metrics.recordDequeue();
                return o;
            }
        }
        return null;
    }

    /**
     * Returns whether queue is empty.
     */
    synchronized boolean isEmpty() {
        return size == 0;
    }

    synchronized int size() {
        return size;
    }

    /**
     * Each element is recorded as its own dequeue so the length gauge stays in step with size.
     */
    public synchronized List drainAll() {
        List out = Lists.newArrayList();
        for (Queue queue : queues) {
            for (Object runnable : queue) {
                out.add(runnable);
                metrics.recordDequeue();
                size--;
            }
            queue.clear();
        }
        return out;
    }

    /**
     * Only offer honours this flag; enqueue and take keep working afterwards.
     */
    public synchronized void close() {
        closed = true;
    }

    /**
     * Returns the number of queued elements per priority class.
     */
    public synchronized Map flowSizes() {
        Map<Integer, Integer> mappings = Maps.newHashMap();
        for (int i = 0; i < queues.length; i++) {
            mappings.put(i, queues[i].size());
        }
        return mappings;
    }

    @Override
    public synchronized String toString() {
        StringBuilder builder = new StringBuilder("MultiClassQueue:");
        for (int index = 0; index < queues.length; index++) {
            builder.append(" class[").append(index).append("]=").append(queues[index].toString());
        }
        return builder.toString();
    }
}
