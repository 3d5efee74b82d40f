package com.peldavik.metadata.asyncdelete;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.peldavik.proto.FILEDATAMODEL;
import com.peldavik.replication.log.LogSequenceNumber;
import org.junit.jupiter.api.Test;

/**
 * The backoff of a file deletion that keeps failing: it grows with the retries up to the maximum
 * (60 s) and stays there.
 */
public class DeleteRetryStateTest {

    @Test
    public void aDeletionFailingManyTimesBacksOffAtTheMaximum() {
        // One failure is recorded on a state built with 119, so the backoff checked next is the
        // one for 120.
        DeleteRetryState state = new DeleteRetryState(FILEDATAMODEL.FileStorageDescriptor.getDefaultInstance(),
                1L, LogSequenceNumber.ZERO, 119L, "volume", null);
        state.recordFailure();

        // 120 is far enough past the growth that the backoff sits at the 60 s cap.
        assertEquals(60_000L, DeleteRetryState.backoffMillis(120L));
        // One second after the last attempt is still inside that 60 s window.
        assertTrue(state.isBackingOff(state.lastAttemptTime + 1_000L));
    }
}
