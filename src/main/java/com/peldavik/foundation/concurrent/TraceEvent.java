/*
 * Immutable record of one trace event that captures the calling thread's id and System.nanoTime
 * when it is constructed.
 */
package com.peldavik.foundation.concurrent;

class TraceEvent {
    final long threadId;
    final String message;
    final Object[] args;
    final long timestampNanos;

    TraceEvent(String message, Object[] args) {
        this.message = message;
        this.args = args;
        threadId = Thread.currentThread().getId();
        timestampNanos = System.nanoTime();
    }
}
