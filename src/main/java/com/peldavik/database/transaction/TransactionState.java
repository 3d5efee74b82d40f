/*
 * RUNNING from construction; FINISHED after a non-isolated close or commit.
 */
package com.peldavik.database.transaction;

enum TransactionState {
    RUNNING,
    FINISHED;
}
