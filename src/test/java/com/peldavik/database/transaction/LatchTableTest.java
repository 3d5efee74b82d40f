/*
 * Exercises a latch table for one database and one key: a write latch excludes everyone, read
 * latches are shared, a conflicting request made with the no-wait flag set fails with a retryable
 * error and counts a collision, and the table is idle once every latch is released.
 */
package com.peldavik.database.transaction;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.peldavik.metrics.Counter;
import com.peldavik.proto.Metrics.MetricDescription.Unit;

import org.junit.jupiter.api.Test;

class LatchTableTest {

    /**
     * Counts only failed acquisitions; successful ones leave it unchanged.
     */
    private final Counter collisions = new Counter("/test/db/collisions", Unit.NO_UNIT, "Latch collisions");
    private final LatchTable table = new LatchTable("testdb", collisions);
    private final BatchKey key = new BatchKey(1, new byte[] { 7 });

    @Test
    void conflictingWriterOfATransactionHoldingLatchesGetsRetryableError() throws Exception {
        // The key is free, so this write latch is granted without waiting.
        table.acquire(LatchType.WRITE, key, false);

        // A transaction that already holds latches does not wait (noWait): it fails at once.
        RetryableException conflict = assertThrows(RetryableException.class,
                () -> table.acquire(LatchType.WRITE, key, true));
        // The error message names the database, "testdb".
        assertTrue(conflict.getMessage().contains("testdb"), conflict.getMessage());
        assertThrows(RetryableException.class, () -> table.acquire(LatchType.READ, key, true));
        // Both refused requests were counted; the granted first one was not.
        assertEquals(2, collisions.getSum());

        table.release(LatchType.WRITE, key);
        // Releasing the only latch leaves the table idle.
        assertTrue(table.isIdle());
        // Once released, the key can be write-latched again without conflict.
        table.acquire(LatchType.WRITE, key, true);
    }

    @Test
    void readersShareALatchAndUpgradeOnlyWhenAlone() throws Exception {
        table.acquire(LatchType.READ, key, true);
        table.acquire(LatchType.READ, key, true);
        // Two readers hold the key, so a write latch is refused.
        assertThrows(RetryableException.class, () -> table.acquire(LatchType.WRITE, key, true));

        table.release(LatchType.READ, key);
        // With one reader left, that reader can be turned into the writer.
        table.upgradeToWrite(key);
        // After the upgrade the key is held for writing, so even a reader is refused.
        assertThrows(RetryableException.class, () -> table.acquire(LatchType.READ, key, true));
        table.release(LatchType.WRITE, key);
        assertTrue(table.isIdle());
    }
}
