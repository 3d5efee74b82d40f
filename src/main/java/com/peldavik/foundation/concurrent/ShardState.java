package com.peldavik.foundation.concurrent;

/** Outcome of offering a runnable to a shard executor. */
enum ShardState {
    /** The runnable owns the shard and can be scheduled. */
    ACQUIRED,
    /** The shard is owned; the runnable waits in its backlog. */
    BACKLOGGED,
    /** The shard is owned and its backlog is full. */
    QUEUE_FULL
}
