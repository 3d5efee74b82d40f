/*
 * Holds one file's pending data deletion through the JniClientAdapter, along with its retry count
 * and last attempt time, so a caller can retry with exponential backoff. attemptDelete only
 * reports success and never changes the state. After a failure the caller must call recordFailure
 * to bump the count and restart the backoff clock, and must consult isBackingOff before retrying.
 * Only an attempt made while the count is still zero logs its error, and a success after retries
 * logs the count.
 */
package com.peldavik.metadata.asyncdelete;

import com.peldavik.client.JniClientAdapter;
import com.peldavik.constants.DoubleConstant;
import com.peldavik.constants.TimeConstant;
import com.peldavik.foundation.Clock;
import com.peldavik.foundation.PosixErrorException;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.proto.FILEDATAMODEL;
import com.peldavik.replication.log.LogSequenceNumber;

import java.util.concurrent.TimeUnit;

class DeleteRetryState {
    private static final TimeConstant retryBackoffFactor = new TimeConstant("mirroring.retryExpBackoffFactor", 2, TimeUnit.SECONDS);
    private static final DoubleConstant retryBackoffBase = new DoubleConstant("mirroring.retryExpBackoffBase", 1.5);
    private static final TimeConstant retryBackoffMaximum = new TimeConstant("mirroring.retryExpBackoffMaximum", 60, TimeUnit.SECONDS);

    private final FILEDATAMODEL.FileStorageDescriptor descriptor;
    private final long fileId;
    public final LogSequenceNumber cleanupHandler;
    private final String streamId;
    private final JniClientAdapter dispatcher;
    /**
     * Set at construction and by recordFailure, not by attemptDelete.
     */
    public volatile long lastAttemptTime;
    private long retryCount;

    public DeleteRetryState(final FILEDATAMODEL.FileStorageDescriptor descriptor, final long fileId,
                            final LogSequenceNumber cleanupHandler, final long retryCount, final String streamId, final JniClientAdapter dispatcher) {
        this.descriptor = descriptor;
        this.fileId = fileId;
        this.cleanupHandler = cleanupHandler;
        this.streamId = streamId;
        this.dispatcher = dispatcher;
        this.retryCount = retryCount;
        this.lastAttemptTime = Clock.currentTimeMillis();
    }

    public boolean attemptDelete() {
        try {
            dispatcher.deleteFileData(streamId, descriptor);
        } catch (PosixErrorException exception) {
            if (retryCount == 0) {
                Logging.logMessage(Logging.LEVEL_ERROR, this, "FAILED to delete file id %d in dispatcher: %s. Omitting further errors until successful.",
                        fileId, exception);
            }
            return false;
        }
        if (retryCount > 0)
            Logging.logMessage(Logging.LEVEL_INFO, this, "Finally deleted file id %d, after %d retries.", fileId, retryCount);
        return true;
    }

    public void recordFailure() {
        retryCount++;
        this.lastAttemptTime = Clock.currentTimeMillis();
    }

    /**
     * A state with zero retries never backs off, even right after construction.
     */
    public boolean isBackingOff(final long now) {
        long sinceLast = now - lastAttemptTime;
        if (retryCount > 0 && sinceLast < backoffMillis(retryCount))
            return true;
        else
            return false;
    }

    /**
     * Example with the default constants: 1 retry gives 3000 ms, 2 give 4500, and 8 give 51257
     * (1.5^8 ≈ 25.63 × 2000, truncated by the cast). From 9 retries on, the 60000 ms cap applies.
     */
    static long backoffMillis(final long retryCount) {
        return (long) Math.min(Math.pow(retryBackoffBase.get(), retryCount) * retryBackoffFactor.getInMs(), retryBackoffMaximum.getInMs());
    }
}
