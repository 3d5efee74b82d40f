package com.peldavik.rebalance;

/**
 * The state of a rebalance task, shown as its mode on the status page.
 */
enum TaskState {
    RUNNING,
    DONE,
    CANCELED
}
