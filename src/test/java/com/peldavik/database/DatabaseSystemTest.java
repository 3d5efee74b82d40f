/*
 * Each test builds a fresh database system in a temporary folder through open(), which sets a
 * checkpoint and a log directory, turns replication off and starts the system. commit() runs an
 * isolated read-write transaction to completion and blocks until its future completes, while
 * read() uses a non-isolated read-only transaction and always closes it. tearDown shuts down
 * whatever system the field holds last, so the reopen test, which reassigns it, shuts down the
 * first system itself.
 */
package com.peldavik.database;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.peldavik.database.config.DatabaseConfigBuilder;
import com.peldavik.database.transaction.ErrorClassifier;
import com.peldavik.database.transaction.IsolationLevel;
import com.peldavik.database.transaction.RetryableException;
import com.peldavik.database2.Database;
import com.peldavik.database2.ReplicaManager;
import com.peldavik.db.replication.ReplicaFactory;
import com.peldavik.foundation.concurrent.RpcFuture;
import com.peldavik.metrics.MetricRegistry;
import com.peldavik.proto.Metrics;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A database kept in a folder: committed transactions survive a restart from the log and the
 * checkpoint, and a transaction that collides with another one's latch fails.
 */
class DatabaseSystemTest {

    private static final byte[] KEY_1 = bytes("k1");
    private static final byte[] KEY_2 = bytes("k2");

    @TempDir
    File dir;

    /**
     * Reassigned when a test reopens the folder; only the value held at the end is shut down by
     * tearDown.
     */
    private DatabaseSystemApi system;

    @AfterEach
    void tearDown() throws Exception {
        // Null when a test failed before open() returned.
        if (system != null) {
            system.shutdown();
        }
    }

    private DatabaseSystemApi open() throws Exception {
        // Device id "1" later shows up in metric qualifiers as "device-id=1".
        DatabaseSystemApi result = DatabaseFactory.create(new DatabaseConfigBuilder()
                .setDeviceId("1")
                .setCheckpointDir(new File(dir, "checkpoints").getPath())
                .setLogDir(new File(dir, "log").getPath())
                .setReplicationEnabled(false)
                .build(), new ReplicaFactory("test"), null, null, null, null);
        result.start(null);
        return result;
    }

    private static void commit(ReplicaManager db, byte[] key, byte[] value) throws Exception {
        // The future passed to connect is how the caller learns the commit finished.
        RpcFuture committed = RpcFuture.create();
        ErrorClassifier tx = db.connect(IsolationLevel.ISOLATED_RW_PRIMARY, committed);
        tx.write(0, key, value);
        tx.commit();
        // Blocking here makes the write visible before the caller goes on to checkpoint, shut down
        // or read.
        committed.get();
    }

    private static byte[] read(ReplicaManager db, byte[] key) {
        ErrorClassifier tx = db.connect(IsolationLevel.NON_ISOLATED_RO_PRIMARY, null);
        try {
            // Reads from index 0, the same index the writes use.
            return tx.read(0, null, key);
        } finally {
            // Closed in finally so the read transaction ends even if the read throws.
            tx.close();
        }
    }

    @Test
    void committedValuesAreReadBackAfterReopeningFromCheckpointAndLog() throws Exception {
        system = open();
        ReplicaManager db = system.getStore().createDatabase("db");
        // The first value is written before the checkpoint, so after reopening it must come from
        // the checkpoint files.
        commit(db, KEY_1, bytes("in the checkpoint"));
        ((Database) db).checkpoint(true);
        // The second value is committed after the checkpoint, so on reopen it can only come from
        // replaying the log.
        commit(db, KEY_2, bytes("in the log only"));
        system.shutdown();

        system = open();
        ReplicaManager reopened = system.getStore().getDatabase("db");
        assertArrayEquals(bytes("in the checkpoint"), read(reopened, KEY_1));
        assertArrayEquals(bytes("in the log only"), read(reopened, KEY_2));
    }

    @Test
    void transactionWritingAKeyAnotherOneHasReadFailsRetryably() throws Exception {
        system = open();
        ReplicaManager db = system.getStore().createDatabase("db");
        commit(db, KEY_1, bytes("v1"));

        // The reader keeps its transaction open after reading KEY_1, so its hold on that key lasts
        // until it is closed.
        ErrorClassifier reader = db.connect(IsolationLevel.ISOLATED_RW_PRIMARY, RpcFuture.create());
        reader.read(0, null, KEY_1);

        ErrorClassifier writer = db.connect(IsolationLevel.ISOLATED_RW_PRIMARY, RpcFuture.create());
        // Reading KEY_2 first gives the writer a latch of its own, so its conflicting write on
        // KEY_1 fails at once rather than waiting.
        writer.read(0, null, KEY_2);
        writer.write(0, KEY_1, bytes("v2"));
        // The conflict surfaces at commit as a retryable error, not as a lost write.
        assertThrows(RetryableException.class, writer::commit);
        // The reader is closed only after the failed commit, so its hold on KEY_1 covered the
        // whole attempt.
        reader.close();

        // The failed commit left the value written before the conflict in place.
        assertArrayEquals(bytes("v1"), read(db, KEY_1));
    }

    @Test
    void databaseStateIsReportedUnderItsDeviceAndDatabaseLabels() throws Exception {
        system = open();
        system.getStore().createDatabase("db");

        String state = null;
        // Looks through every stream under the "/db/state" path and keeps the text of the sample
        // whose qualifiers match this device and database.
        for (Metrics.MetricStream stream : MetricRegistry.getInstance()
                .fetchMetrics(Collections.singleton("/db/state"), false)) {
            for (Metrics.ValueSample sample : stream.getSampleList()) {
                // Qualifier order matters here: device id first, then database name.
                if (sample.getQualifierList().equals(Arrays.asList("device-id=1", "db=db"))) {
                    state = sample.getTextValue();
                }
            }
        }
        // state stays null if no sample matched, so a missing metric fails this assertion.
        assertEquals("ACTIVE", state);
    }

    @Test
    void flushingTheReplicationQueueWithReplicationDisabledDoesNothing() throws Exception {
        system = open();
        // The test passes as long as the call returns without throwing.
        system.flushReplicationQueue();
    }

    private static byte[] bytes(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }
}
