/*
 * Fills in-memory tables with zero-padded keys, writes a checkpoint by aggregating a snapshot into
 * a folder with a checksum that does nothing, and opens a second table on that folder alone to
 * check contents, deletions and range iteration in both directions. The second test shows that
 * writes and deletions made after a checkpoint override it in reads and carry into the next
 * checkpoint.
 */
package com.peldavik.database.kv;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.peldavik.checkpoint.Checksum;
import com.peldavik.database2.DirectoryTreeIterator;
import com.peldavik.foundation.buffer.ReusableBuffer;
import com.peldavik.proto.DBDATAMODEL.CheckpointHeader;

import java.nio.file.Path;
import java.util.zip.CRC32;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class OverlayDbTest {

    private static final CheckpointHeader.Version VERSION = CheckpointHeader.Version.CHECKPOINT_FILE_CRC;
    /**
     * Enough entries that the checkpoint holds about a megabyte of values, not a handful.
     */
    private static final int COUNT = 5000;

    @TempDir
    Path folder;

    private static byte[] key(int i) {
        // Six-digit zero padding makes byte order match numeric order for 0 to 999999, which the
        // range and reverse checks rely on.
        return String.format("key%06d", i).getBytes();
    }

    private static byte[] value(int i) {
        // The 200-digit padding makes each value over 200 bytes.
        return String.format("value %d %0200d", i, i).getBytes();
    }

    /**
     * Ignores every buffer and always yields 0, so the checkpoint is written without a real
     * checksum.
     */
    private static final Checksum NO_CHECKSUM = new Checksum() {
        public CRC32 startChecksum(String path) {
            return null;
        }

        public void updateChecksum(String path, ReusableBuffer buffer) {
        }

        public int computeChecksum() {
            return 0;
        }
    };

    /** Writes the table's checkpoint; the returned table reads from it alone. */
    private OverlayDb checkpoint(OverlayDb table, String dir) throws Exception {
        // The checkpoint is written from a snapshot of the table; the new table is opened on the
        // folder with the same version and comparator.
        table.aggregate(dir, table.createSnapshot(), NO_CHECKSUM, VERSION, false);
        return new OverlayDb("db", dir, "t", VERSION, ByteComparators.DEFAULT);
    }

    @Test
    void checkpointHoldsTheLiveEntriesInKeyOrder() throws Exception {
        // No folder and no version: this table lives only in memory.
        OverlayDb table = new OverlayDb("db", null, "t", null, ByteComparators.DEFAULT);
        for (int i = 0; i < COUNT; i++) {
            table.put(key(i), value(i), null);
        }
        // Deleted before the checkpoint, so the checkpoint must leave key 7 out.
        table.delete(key(7));
        OverlayDb reopened = checkpoint(table, folder.resolve("cp").toString());

        assertArrayEquals(value(0), reopened.get(key(0)));
        assertArrayEquals(value(COUNT - 1), reopened.get(key(COUNT - 1)));
        assertNull(reopened.get(key(7)));
        // key(5000) is one past the last key written.
        assertFalse(reopened.containsKey(key(COUNT)));
        // From key 5 inclusive to key 10 exclusive in ascending order; key 7 was deleted, so
        // exactly 5, 6, 8 and 9 come back.
        try (DirectoryTreeIterator entries = reopened.newIterator(key(5), true, key(10), false, false)) {
            for (int i : new int[] { 5, 6, 8, 9 }) {
                assertArrayEquals(key(i), entries.next().getKey());
            }
            assertFalse(entries.hasNext());
        }
        int count = 0;
        // No bounds and the last flag set walk the whole table backwards, so the first key is the
        // highest, key 4999.
        try (DirectoryTreeIterator entries = reopened.newIterator(null, true, null, true, true)) {
            assertArrayEquals(key(COUNT - 1), entries.next().getKey());
            for (count = 1; entries.hasNext(); count++) {
                entries.next();
            }
        }
        // 5000 keys minus the deleted key 7 leave 4999 entries.
        assertEquals(COUNT - 1, count);
    }

    @Test
    void laterWritesAndDeletionsHideTheCheckpoint() throws Exception {
        OverlayDb table = new OverlayDb("db", null, "t", null, ByteComparators.DEFAULT);
        for (int i = 0; i < 10; i++) {
            table.put(key(i), value(i), null);
        }
        String dir = folder.resolve("cp").toString();
        table.aggregate(dir, table.createSnapshot(), NO_CHECKSUM, VERSION, false);
        table.dropTable(dir, VERSION);
        // Key 1 is overwritten and key 2 deleted after the checkpoint; reads must prefer these
        // over the checkpointed values.
        table.put(key(1), value(100), null);
        table.delete(key(2));

        assertArrayEquals(value(100), table.get(key(1)));
        assertNull(table.get(key(2)));
        // Key 3 was not touched afterwards, so it still reads as written before the checkpoint.
        assertArrayEquals(value(3), table.get(key(3)));
        // The next checkpoint merges the later changes with the earlier contents: the new key 1,
        // no key 2 and the untouched key 9.
        OverlayDb second = checkpoint(table, folder.resolve("cp2").toString());
        assertArrayEquals(value(100), second.get(key(1)));
        assertNull(second.get(key(2)));
        assertArrayEquals(value(9), second.get(key(9)));
    }
}
