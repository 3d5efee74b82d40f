/*
 * Linked node used by NonBlockingQueue: value, link to the older node, depth counted from the
 * first node, and a deleted mark. Marker nodes store a state code in depth.
 */
package com.peldavik.foundation.concurrent;

class QueueNode {

    final Object value;
    QueueNode next;
    int depth;
    boolean deleted;

    QueueNode(Object value) {this.value = value;}

    QueueNode(Object value, int state) {
        this.value = value;
        this.depth = state;
    }
}
