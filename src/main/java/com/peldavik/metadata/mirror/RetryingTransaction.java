/*
 * Base for transactions that are rerun until they succeed. executeWithRetry calls the subclass's
 * execute in an unbounded loop and waits between attempts after each RetryableException.
 */
package com.peldavik.metadata.mirror;

import com.peldavik.proto.RPC;
import com.peldavik.database.transaction.RetryableException;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.metadata.volume.VolumeManager;
import com.peldavik.proto.RPC.ErrorType;

/**
 * A retrying transaction
 */
abstract class RetryingTransaction {
    /**
     * Implement this method to run the transaction code
     */
    public abstract Object execute() throws ErrorResponseException, RetryableException;
    
    public Object executeWithRetry() throws ErrorResponseException {
        while (true) {
            try {
                return execute();
            } catch (RetryableException ex) {
                try {
                    // The wait length comes from VolumeManager.transactionWrapperRetryTime. An
                    // ErrorResponseException thrown by execute is not caught and leaves the loop
                    // at once.
                    Thread.sleep(VolumeManager.transactionWrapperRetryTime.getInMs());
                } catch (InterruptedException ex1) {
                    // Restores the interrupt flag before turning the interruption into an
                    // INTERNAL_SERVER_ERROR response.
                    Thread.currentThread().interrupt();
                    // service is likely shutting down
                    throw new ErrorResponseException(RPC.ErrorType.INTERNAL_SERVER_ERROR,
                            "Interrupted transaction retry wait, likely due to shutdown");
                }
                // Counted once per failed attempt, after the wait has finished.
                VolumeManager.transactionAbortCounter.increment();
            }
        }
    }
}
