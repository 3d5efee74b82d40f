package com.peldavik.foundation.concurrent;

import com.google.common.collect.EvictingQueue;
import com.google.common.collect.Queues;

import java.util.Queue;
import java.util.function.Consumer;

/**
 * Fixed-size queue for recent elements
 */
public class RecentQueue {
    private final Queue queue;

    /**
     * @param recentElementCount Number of elements to keep
     */
    public RecentQueue(int recentElementCount) {
        // Holds at most recentElementCount elements; adding to a full queue evicts the oldest
        // element instead of failing.
        this.queue = Queues.synchronizedQueue(EvictingQueue.create(recentElementCount));
    }

    public void add(Object e) {
        queue.add(e);
    }

    public void forEachItem(Consumer forEach) {
        // Locks on the synchronized wrapper itself, the same monitor its own methods use, so adds
        // wait until the iteration ends.
        synchronized (queue) {
            // collection is synchronized but the iterator isn't
            queue.forEach(forEach);
        }
    }
}
