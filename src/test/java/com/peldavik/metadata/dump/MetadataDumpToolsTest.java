/*
 * Three tests each build a volume database with replication off under its own directory, write
 * records to it, shut the system down and then read back what was written. The first runs
 * DatabaseLogDumpTool and DatabaseIndexDumpTool through their main methods, and printed captures
 * what they write to standard output. The second commits a directory entry, the removal of a name
 * and a file-ID entry in one transaction, then runs the log tool with "--deletions". The third
 * feeds every log entry through a LogRecordDumper holding a ConsistencyChecker. Each test clears
 * its directory with deleteTree before creating the database, so only the current run's files are
 * read.
 */
package com.peldavik.metadata.dump;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.protobuf.ByteString;
import com.peldavik.b.f.replica.LogReader;
import com.peldavik.b.f.replica.TransactionLogManager;
import com.peldavik.database.DatabaseFactory;
import com.peldavik.database.DatabaseSystemApi;
import com.peldavik.database.config.DatabaseConfigBuilder;
import com.peldavik.database.transaction.ErrorClassifier;
import com.peldavik.database2.Database;
import com.peldavik.db.replication.ReplicaFactory;
import com.peldavik.foundation.concurrent.RpcFuture;
import com.peldavik.metadata.accounting.IndexKind;
import com.peldavik.metadata.accounting.StorageContext;
import com.peldavik.metadata.index.table.DirectoryTreeKeys;
import com.peldavik.metadata.index.table.FileIdKeys;
import com.peldavik.metadata.volume.VolumeBackend;
import com.peldavik.proto.MRCDATAMODEL.DeviceClass;
import com.peldavik.proto.MRCDATAMODEL.DirectoryTreeIndexEntry;
import com.peldavik.proto.MRCDATAMODEL.FileIdIndexEntry;
import com.peldavik.proto.MRCDATAMODEL.FileMetadata;
import com.peldavik.proto.MRCDATAMODEL.PosixAttributes;
import com.peldavik.proto.MRCDATAMODEL.SystemAttributes;
import com.peldavik.proto.MRCDATAMODEL.SystemAttributes.AllocatedSizeRecord;
import com.peldavik.proto.MRCDATAMODEL.Usage;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;

import org.junit.jupiter.api.Test;

/**
 * The readdb tools print a volume database the volume engine made: its log, and an index of its
 * checkpoint. The database stays in target/metadata-dump-test for the README's commands.
 */
class MetadataDumpToolsTest {

    /**
     * A path relative to the working directory, and no test deletes it afterwards, so the files
     * remain after the run.
     */
    private static final File DIR = new File("target/metadata-dump-test");

    @Test
    void logAndIndexOfAVolumeDatabaseArePrinted() throws Exception {
        // Deleting the whole tree also removes the subdirectories of the other two tests, and it
        // leaves only this run's checkpoint in the listing read further down.
        deleteTree(DIR);
        // The log and checkpoint directories both sit under DIR; the ReplicaFactory gets an empty
        // string and the last four arguments are null.
        DatabaseSystemApi system = DatabaseFactory.create(new DatabaseConfigBuilder()
                .setDeviceId("1")
                .setCheckpointDir(new File(DIR, "checkpoints").getPath())
                .setLogDir(new File(DIR, "log").getPath())
                .setReplicationEnabled(false)
                .build(), new ReplicaFactory(""), null, null, null, null);
        system.start(null);
        ByteString volume = ByteString.copyFromUtf8("vol-1");
        ByteString tenant = ByteString.copyFromUtf8("tenant-1");
        ByteString root = ByteString.copyFromUtf8("root");
        // 0755 is an octal literal; root is passed in both positions after the volume name, and
        // the list holds the single value 1L.
        VolumeBackend.initializeVolume(new StorageContext(system.getStore(), system.getNetworkContext(),
                tenant, volume), volume, root, root, tenant, 0755, null, Collections.singletonList(1L));
        ((Database) system.getStore().findDatabase("vol-1")).checkpoint(true);
        // Shutting down comes before the tools open the log and checkpoint files.
        system.shutdown();

        // The first argument is an empty string here; the deletion test puts "--deletions" in the
        // same slot.
        String log = printed(() -> DatabaseLogDumpTool.main(
                new String[] {"", new File(DIR, "log/vol-1").getPath()}));
        assertTrue(log.contains("type=DB_CREATE"), log);
        assertTrue(log.contains("FILE_ID_INDEX: fileId=1 ->"), log);

        // listFiles gives no order, so checkpoints[0] is only well defined because the fresh
        // directory holds one checkpoint; it must hold at least one.
        File[] checkpoints = new File(DIR, "checkpoints/vol-1").listFiles();
        // File "6" inside the checkpoint is index 6, which the tool names
        // FILE_ID_INDEX_UNSIGNED_ORDER; the second argument is passed as the string
        // "CHECKPOINT_FILE_CRC".
        String index = printed(() -> DatabaseIndexDumpTool.main(
                new String[] {new File(checkpoints[0], "6").getPath(), "CHECKPOINT_FILE_CRC"}));
        assertTrue(index.contains("index: 6 (FILE_ID_INDEX_UNSIGNED_ORDER)"), index);
        assertTrue(index.contains("fileId=1 -> parent_id: 0"), index);
    }

    @Test
    void deletionsPrintThePathOfTheDeletedFile() throws Exception {
        File dir = new File(DIR, "deletions");
        deleteTree(dir);
        DatabaseSystemApi system = DatabaseFactory.create(new DatabaseConfigBuilder().setDeviceId("1")
                .setCheckpointDir(new File(dir, "checkpoints").getPath()).setLogDir(new File(dir, "log").getPath())
                .setReplicationEnabled(false).build(), new ReplicaFactory(""), null, null, null, null);
        system.start(null);
        ByteString volume = ByteString.copyFromUtf8("vol-1");
        // The volume bytes serve as both tenant and volume of the context.
        StorageContext storage = new StorageContext(system.getStore(), system.getNetworkContext(), volume, volume);
        VolumeBackend.initializeVolume(storage, volume, volume, volume, volume, 0755, null, Collections.singletonList(1L));
        // The storage is opened before the transaction is taken from its accessor.
        storage.open();
        // Directory "d" (ID 2) in the root and the removal of its file "f" (ID 3, no links left).
        RpcFuture committed = RpcFuture.create();
        try (ErrorClassifier txn = storage.getDatabaseAccessor().openPrimaryTransaction(committed)) {
            // Index 5 keyed by parent 1 and name "d" gets a directory entry for ID 2; 040755 is
            // octal, a directory type with mode 755.
            txn.write(5, DirectoryTreeKeys.toKey(1, ByteString.copyFromUtf8("d")), DirectoryTreeIndexEntry.newBuilder()
                    .setMetadata(FileMetadata.newBuilder().setPosixAttrs(attrs(2, 040755, 1))).build().toByteArray());
            // A null value under parent 2 and name "f" records the removal of "f" from "d".
            txn.write(5, DirectoryTreeKeys.toKey(2, ByteString.copyFromUtf8("f")), null);
            // Index 6 keyed by file ID 3 holds the removed file, a regular file (0100644) with
            // nlinks 0.
            txn.write(6, FileIdKeys.toKey(3), FileIdIndexEntry.newBuilder()
                    .setMetadata(FileMetadata.newBuilder().setPosixAttrs(attrs(3, 0100644, 0))).build().toByteArray());
            txn.commit();
        }
        committed.get();
        system.shutdown();

        String log = printed(() -> DatabaseLogDumpTool.main(
                new String[] {"--deletions", new File(dir, "log/vol-1").getPath()}));
        // The path joins "d" from the index 5 entry with the removed name "f", and size=0 because
        // attrs sets no size.
        assertTrue(log.contains("): /d/f, size=0"), log);
    }

    @Test
    void theCheckTakesTheBytesOfEachDeviceClassFromItsRecord() throws Exception {
        File dir = new File(DIR, "usage");
        deleteTree(dir);
        DatabaseSystemApi system = DatabaseFactory.create(new DatabaseConfigBuilder().setDeviceId("1")
                .setCheckpointDir(new File(dir, "checkpoints").getPath()).setLogDir(new File(dir, "log").getPath())
                .setReplicationEnabled(false).build(), new ReplicaFactory(""), null, null, null, null);
        system.start(null);
        ByteString volume = ByteString.copyFromUtf8("vol-1");
        StorageContext storage = new StorageContext(system.getStore(), system.getNetworkContext(), volume, volume);
        VolumeBackend.initializeVolume(storage, volume, volume, volume, volume, 0755, null, Collections.singletonList(1L));
        storage.open();
        // File 3 of user "u" and group "g", 100 bytes on HDD and 50 on SSD, and the usage of "u" and "g".
        Usage usage = Usage.newBuilder().setFileCount(1).setLogicalUsageBytes(150)
                .setHddPhysicalUsageBytes(100).setSsdPhysicalUsageBytes(50).build();
        RpcFuture committed = RpcFuture.create();
        try (ErrorClassifier txn = storage.getDatabaseAccessor().openPrimaryTransaction(committed)) {
            // The file's size and physical bytes are 150, split over two records: HDD 100 and SSD
            // 50.
            txn.write(6, FileIdKeys.toKey(3), FileIdIndexEntry.newBuilder().setMetadata(FileMetadata.newBuilder()
                    .setPosixAttrs(attrs(3, 0100644, 1).toBuilder().setSize(150).setPhysicalBytes(150))
                    .setSystemAttrs(SystemAttributes.newBuilder()
                            .addAllocatedSizeRecord(AllocatedSizeRecord.newBuilder().setDeviceClass(DeviceClass.HDD)
                                    .setAllocatedSizeInBytes(100).setPhysicalSizeInBytes(100))
                            .addAllocatedSizeRecord(AllocatedSizeRecord.newBuilder().setDeviceClass(DeviceClass.SSD)
                                    .setAllocatedSizeInBytes(50).setPhysicalSizeInBytes(50))))
                    .build().toByteArray());
            // Index 4 is keyed by the IndexKind prefix followed by the UTF-8 name, with the same
            // usage written for user "u" and group "g".
            txn.write(4, IndexKind.USER.addPrefixToKey("u".getBytes(StandardCharsets.UTF_8)), usage.toByteArray());
            txn.write(4, IndexKind.GROUP.addPrefixToKey("g".getBytes(StandardCharsets.UTF_8)), usage.toByteArray());
            txn.commit();
        }
        committed.get();
        system.shutdown();

        // The records of each log entry go to the checks of "readdb -c", which throw on a mismatch.
        ConsistencyChecker checker = new ConsistencyChecker(new CountVerifier(), new UsageVerifier());
        StringBuilder log = new StringBuilder();
        // Only files accepted by logFileFilter are read, one LogReader each.
        for (File logFile : new File(dir, "log/vol-1").listFiles(TransactionLogManager.logFileFilter)) {
            LogReader reader = new LogReader(logFile.getAbsolutePath(), "", new ReplicaFactory(""));
            while (reader.hasNext()) {
                // Java evaluates arguments left to right, so getOffset is read before nextEntry
                // advances and gives the entry's starting offset; the dumper takes an empty
                // argument array, false, and the range 0 to Long.MAX_VALUE.
                log.append(new LogRecordDumper(new String[0], false, 0, Long.MAX_VALUE, checker)
                        .format(reader.getOffset(), reader.nextEntry()));
            }
            // Each reader is closed before the next file is opened.
            reader.close();
        }
        // The expected text reads ">>> u + 3".
        assertTrue(log.toString().contains(">>> u + 3"), log.toString());
    }

    /**
     * Builds attributes owned by "u" and group "g", with all four timestamps set to 1 and no size,
     * from the given ID, octal mode and link count.
     */
    private static PosixAttributes attrs(long id, int mode, int nlinks) {
        return PosixAttributes.newBuilder().setId(id).setOwner("u").setGroup("g").setAtime(1).setCtime(1)
                .setMtime(1).setCrtime(1).setNlinks(nlinks).setMode(mode).build();
    }

    /**
     * Unlike Runnable, run may throw checked exceptions, so the lambdas can call the tools' main
     * methods directly.
     */
    private interface Main {
        void run() throws Exception;
    }

    /**
     * Swaps System.out for an autoflushing UTF-8 stream over a buffer, runs main, and restores the
     * old stream in finally even when main throws; the buffer is then decoded as UTF-8.
     */
    private static String printed(Main main) throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buffer, true, StandardCharsets.UTF_8));
        try {
            main.run();
        } finally {
            System.setOut(out);
        }
        return buffer.toString(StandardCharsets.UTF_8);
    }

    /**
     * Deletes depth first, because File.delete fails on a directory that still has entries;
     * listFiles returns null for a plain file or a missing path, and a failed delete is ignored.
     */
    private static void deleteTree(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteTree(child);
            }
        }
        file.delete();
    }
}
