package com.peldavik.foundation.concurrent;

import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/**
 * A lock-free queue built from a linked chain of nodes whose head is swapped atomically.
 *
 * Does not support null values.
 */
public class NonBlockingQueue implements Iterable {

    //
    // The operation was rejected because the queue is full.
    //
    public static final int RESULT_FULL = -2;

    //
    // The queue has been terminated and it won't accept any new requests - it is forever locked.
    //
    @SuppressWarnings("WeakerAccess")
    public static final int RESULT_TERMINATED = -3;
    /**
     * Returned by offer when the queue held no entries before the call, so the caller knows it
     * added the first element.
     */
    public static final int RESULT_IDLE = -1;

    /**
     * Shared sentinels compared by identity; their depth field carries the result code rather than
     * a position.
     */
    private static final QueueNode IDLE_NODE = new QueueNode(null, RESULT_IDLE);
    private static final QueueNode TERMINATED_NODE = new QueueNode(null, RESULT_TERMINATED);

    private final AtomicReference head;
    private final int maxSize;

    public NonBlockingQueue() {
        this(Integer.MAX_VALUE);
    }

    public NonBlockingQueue(int maxSize) {
        assert (maxSize > 0);
        this.maxSize = maxSize;
        // A fresh queue starts in the idle state, not with a null head.
        head = new AtomicReference<>(IDLE_NODE);
    }

    public boolean isEmpty() {

        // The head is the newest entry; nodes link backwards towards the oldest, whose depth is 0.
        QueueNode current = (QueueNode) head.get();

        if (isEmptyNode(current)) {
            return true;
        }
        // Find the first node thas isn't deleted yet, all earlier
        // nodes must have already been deleted.
        while (current.deleted) {
            current = current.next;

            if (current == null) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the length of the queue.
     */
    public int size() {
        int size = 0;

        QueueNode current = (QueueNode) head.get();
        // Sentinels carry no entries, so only a real node chain is counted.
        if ((current == null) || (current == IDLE_NODE) || (current == TERMINATED_NODE)) {
            return 0;
        }
        do {
            if (!current.deleted) {
                size++;
            }
            current = current.next;
        } while (current != null);

        return size;
    }

    /**
     * Checks if the queue has been terminated (reached terminal state).
     */
    public boolean isTerminated() {
        return TERMINATED_NODE == head.get();
    }

    /**
     * Will return a list of all entries currently in the
     * queue.
     */
    @Override
    public Iterator iterator() {
        // The iterator runs over a snapshot list, so later offers or takes never show up in it.
        return toList((QueueNode) head.get()).iterator();
    }

    /**
     * Offer a new object to the queue.
     *
     * @param newValue The new object to offer.
     * @return the depth of the new node, RESULT_IDLE if the queue was idle before,
     *         RESULT_FULL or RESULT_TERMINATED if the offer was rejected.
     */
    public int offer(Object newValue) {

        if (newValue == null) {
            throw new NullPointerException("Queue does not support null values.");
        }

        // The node is built once and only its links are reset on each retry of the compare-and-set
        // loop.
        QueueNode newNode = new QueueNode(newValue);

        QueueNode oldHead;
        do {
            oldHead = (QueueNode) head.get();

            if (oldHead == TERMINATED_NODE) {
                return RESULT_TERMINATED;
            } else if ((oldHead == null) || (oldHead == IDLE_NODE)) {
                // Simplified case of first entry
                newNode.next = null;
                newNode.depth = 0;
            } else {
                // Depth counts from 0, so a new node at depth maxSize - 1 would make maxSize
                // entries; with maxSize 3 the third offer is rejected.
                if (oldHead.depth + 1 == maxSize) {
                    return RESULT_FULL;
                }
                // Links and depth are rewritten each time round, because another thread may have
                // moved the head since the last attempt.
                newNode.next = oldHead;
                newNode.depth = oldHead.depth + 1;
            }

        } while (!compareAndSetHead(oldHead, newNode));

        // The first entry after idle reports RESULT_IDLE instead of depth 0, so the caller can
        // tell it started a new batch.
        return (oldHead == IDLE_NODE) ? RESULT_IDLE : newNode.depth;
    }


    /**
     * Removes all items on the queue.
     * Returns an immutable list with all items.
     * If the queue is empty, an empty list is returned.
     */
    public List take() {
        do {
            QueueNode oldHead = (QueueNode) head.get();

            // A non-empty chain is replaced by null rather than IDLE_NODE, which the assertion in
            // compareAndSetHead forbids for a non-empty head.
            QueueNode newState = null;

            if (oldHead == TERMINATED_NODE) {
                // Won't change anymore, ok
            } else if (oldHead == null || oldHead == IDLE_NODE) {
                newState = IDLE_NODE;
            }

            // A terminated head is never swapped out; it is read as it is and yields an empty
            // list.
            if (oldHead == TERMINATED_NODE || compareAndSetHead(oldHead, newState)) {

                if (isEmptyNode(oldHead)) {
                    // Nothing to remove, stop now
                    return Collections.emptyList();
                }

                // Ok, we've removed the old queue from the list, let's now construct
                // the array with all the dequeue'd objects
                List result = toList(oldHead);

                // When every node in the detached chain is marked deleted, the head is read again
                // instead of returning an empty result.
                if (!result.isEmpty()) {
                    return result;
                }
                // Everything deleted, we need to try another time
            }
        } while (true);
    }

    /**
     * Closes the queue - it will terminate in this state forever and
     * all further offers will be rejected.
     */
    public List terminate() {
        QueueNode oldHead;
        do {
            oldHead = (QueueNode) head.get();
            // Retries until the swap succeeds; whatever was queued at that moment is handed back
            // to the caller.
            if (compareAndSetHead(oldHead, TERMINATED_NODE)) {
                return toList(oldHead);
            }
        } while (true);
    }

    /**
     * This encapsulation is here because we use a magic queue node,
     * TERMINATED, which must not be reinstantiated.
     */
    private boolean compareAndSetHead(QueueNode expected, QueueNode update) {
        assert expected != TERMINATED_NODE || update == TERMINATED_NODE : "A terminated queue must not become reinstantiated.";

        assert update != IDLE_NODE || expected == null || expected == IDLE_NODE : "Must not set the queue idle if it's not currently empty.";

        return head.compareAndSet(expected, update);
    }

    private static List toList(QueueNode queue) {
        if (isEmptyNode(queue)) {
            return Collections.emptyList();
        }
        // depth + 1 equals the node count, because depths run from 0 at the tail up to the head.
        Object[] array = new Object[queue.depth + 1];

        // The chain is walked from newest to oldest and filled from the end, so the result comes
        // out oldest first.
        int ix = array.length;
        for (int i = array.length - 1; i >= 0; i--) {
            assert queue.depth == i;
            assert queue.value != null;

            if (!queue.deleted) {
                ix--;
                array[ix] = queue.value;
            }
            queue = queue.next;
        }

        List result = Arrays.asList(array);

        // Need to cut away all "left hand" elements that are empty
        if (ix > 0) {
            result = result.subList(ix, array.length);
        }

        // Wrapped so callers cannot change the list through Arrays.asList's write-through set.
        return Collections.unmodifiableList(result);
    }

    private static boolean isEmptyNode(QueueNode queue) {
        return queue == null || queue == IDLE_NODE || queue == TERMINATED_NODE;
    }
}
