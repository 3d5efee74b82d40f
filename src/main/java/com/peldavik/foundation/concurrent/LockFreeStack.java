package com.peldavik.foundation.concurrent;

import java.util.concurrent.atomic.AtomicReference;

/** A stack that threads can push to and pop from without locking (Treiber stack). */
public class LockFreeStack {

    /**
     * A node's next is only written before its push succeeds; once on the stack it is never
     * changed.
     */
    private static final class Node {
        final Object value;
        Node next;

        Node(Object value) {
            this.value = value;
        }
    }

    private final AtomicReference<Node> top = new AtomicReference<>();

    public void push(Object value) {
        Node node = new Node(value);
        Node current;
        do {
            current = top.get();
            // next must point at the top seen before the CAS publishes the node; on a lost race
            // both are read again.
            node.next = current;
        } while (!top.compareAndSet(current, node));
    }

    /** The element pushed last, or null if the stack is empty. */
    public Object pop() {
        Node current;
        do {
            current = top.get();
            if (current == null) {
                return null;
            }
        } while (!top.compareAndSet(current, current.next));
        return current.value;
    }
}
