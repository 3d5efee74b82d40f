package com.peldavik.checkpoint;

import com.google.protobuf.Message;
import com.google.protobuf.Parser;
import com.peldavik.checkpoint2.ScanTask;
import com.peldavik.constants.IntegerConstant;
import com.peldavik.constants.TimeConstant;
import com.peldavik.database.RetentionHandle;
import com.peldavik.database.RetentionManager;
import com.peldavik.database.kv.BlockFormat;
import com.peldavik.database.kv.ByteComparators;
import com.peldavik.database.kv.OverlayDb;
import com.peldavik.database2.Database;
import com.peldavik.database2.DatabaseSnapshot;
import com.peldavik.database2.IndexedDatabase;
import com.peldavik.db.replication.ReplicaFactory;
import com.peldavik.db.replication.ReplicaSet;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.buffer.ReusableBuffer;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.proto.DBDATAMODEL;
import com.peldavik.proto.DBDATAMODEL.CheckpointHeader;
import com.peldavik.proto.RPC;
import com.peldavik.replication.log.LogSequenceNumber;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.zip.CRC32;

/**
 * The checkpoints of the databases of one device, in the checkpoint folder. Each database has a
 * folder of its own, holding one folder per checkpoint named by its LSN ("epoch_sequence"). A
 * checkpoint folder holds one folder per index, named by the index id, with the index's block
 * files (see {@link ScanTask}), the replica set of the database (.replica-set) and, once all of it
 * is written, the checkpoint header (.header): a checkpoint without a header is incomplete. A
 * replica set that overrides the logged one is kept beside the checkpoints (.replica-set-override)
 * with the LSN it is valid from.
 */
public class BlockCache {

    /** Target size of a checkpoint block. */
    public static final IntegerConstant blockSize = ScanTask.BLOCK_SIZE;
    /** Size of the chunks in which checkpoint files are copied to other replicas. */
    public static final IntegerConstant CHUNK_SIZE = new IntegerConstant("db.checkpoint.chunkSize", 1024 * 1024);

    /**
     * This is how long registerCheckpoint waits to acquire the retention handle before deleting
     * older checkpoints.
     */
    private static final TimeConstant RETENTION_TIMEOUT =
            new TimeConstant("db.checkpoint.retentionTimeout", 5, TimeUnit.SECONDS);

    private static final String HEADER_FILE = ".header";
    private static final String REPLICA_SET_FILE = ".replica-set";
    private static final String REPLICA_SET_OVERRIDE_FILE = ".replica-set-override";
    /**
     * Checkpoint folders are named epoch_sequence. For example, epoch 3 and sequence 120 give the
     * folder "3_120", and parseLsn reverses this.
     */
    private static final String LSN_SEPARATOR = "_";

    private final String checkpointDir;
    private final String deviceId;
    /**
     * All three maps are keyed by database name and may be used from several threads.
     */
    private final Map<String, RetentionManager> retention = new ConcurrentHashMap<>();
    private final Map<String, LogSequenceNumber> persistedLsns = new ConcurrentHashMap<>();
    private final Map<String, LogSequenceNumber> materialized = new ConcurrentHashMap<>();

    public BlockCache(String checkpointDir, String deviceId) {
        this.checkpointDir = checkpointDir;
        this.deviceId = deviceId;
    }

    /** The checkpoint file version new checkpoints are written in. */
    public CheckpointHeader.Version getVersion() {
        return CheckpointHeader.Version.CHECKPOINT_FILE_CRC;
    }

    public void registerRetention(String databaseName, RetentionManager retentionManager) {
        retention.put(databaseName, retentionManager);
    }

    /** Creates the (empty) folder of a new checkpoint, replacing an incomplete one, and returns it. */
    public String createCheckpointFile(String databaseName, LogSequenceNumber lsn,
            CheckpointHeader.Version version) throws ErrorResponseException {
        File folder = getCheckpointFolder(databaseName, lsn);
        // Any folder already at this LSN is removed first, so files from an earlier attempt can't
        // mix into the new checkpoint.
        if (folder.exists()) {
            deleteCheckpointFile(folder.getPath());
        }
        // If the delete left the folder behind, mkdirs returns false and the call fails.
        if (!folder.mkdirs()) {
            throw new ErrorResponseException(RPC.ErrorType.IO_ERROR, "Cannot create checkpoint folder " + folder);
        }
        return folder.getPath();
    }

    /** Writes every index of the snapshot and its replica set into the checkpoint folder. */
    public void writeCheckpoint(String checkpointFile, IndexedDatabase indexes, DatabaseSnapshot snapshot)
            throws ErrorResponseException {
        int[] indexMap = snapshot.getIndexMap();
        for (int indexId = 0; indexId < indexMap.length; indexId++) {
            // A negative entry means the index isn't in the snapshot, so no subfolder is written
            // for it.
            if (indexMap[indexId] < 0) {
                continue;
            }
            indexes.getIndex(indexId).aggregate(new File(checkpointFile, Integer.toString(indexId)).getPath(),
                    indexMap[indexId], new FileSetChecksum(), getVersion(), false);
        }
        // Without a replica set no file is written, and loadCheckpoint then yields a null replica
        // set.
        if (snapshot.getReplicaSet() != null) {
            writeMessage(new File(checkpointFile, REPLICA_SET_FILE), snapshot.getReplicaSet());
        }
    }

    /**
     * Completes the checkpoint: the header gets the checksum of all its block files (the sum of
     * their file checksums) and is written last.
     */
    public void writeHeader(String checkpointFile, CheckpointHeader header) throws ErrorResponseException {
        Checksum checksum = new FileSetChecksum();
        // Files are only registered by path here, and no bytes are passed in.
        for (File file : blockFiles(new File(checkpointFile))) {
            checksum.startChecksum(file.getPath());
        }
        CheckpointHeader withChecksum = header.toBuilder()
                .setChecksum(DBDATAMODEL.Checksum.newBuilder()
                        .setType(DBDATAMODEL.Checksum.Type.CRC32)
                        .setValue32Bit(checksum.computeChecksum()))
                .build();
        // The header is written last. getCheckpoints skips folders without one, so a checkpoint
        // interrupted before this line is never listed.
        writeMessage(new File(checkpointFile, HEADER_FILE), withChecksum);
    }

    /**
     * Reads chunk number chunk of a file of a checkpoint: CHUNK_SIZE bytes from chunk * CHUNK_SIZE
     * on (the last chunk is shorter).
     */
    public ReusableBuffer readChunk(String databaseName, LogSequenceNumber lsn, String handle, int chunk)
            throws ErrorResponseException {
        File file = new File(getCheckpointFolder(databaseName, lsn), handle);
        // The multiplication is done in long to avoid int overflow. For example, chunk 3000 times
        // 1 MiB is 3,145,728,000, which is more than Integer.MAX_VALUE.
        long offset = (long) chunk * CHUNK_SIZE.get();
        try (FileChannel channel = FileChannel.open(file.toPath(), StandardOpenOption.READ)) {
            // The buffer is clipped to what is left of the file. With a 2.5 MiB file and 1 MiB
            // chunks, chunk 2 gets 0.5 MiB, and chunk 3 or later gets an empty buffer rather than
            // an error.
            ByteBuffer data = ByteBuffer.allocate((int) Math.max(0, Math.min(CHUNK_SIZE.get(), channel.size() - offset)));
            // A positional read may return fewer bytes than asked for. The loop reads until the
            // buffer is full or read returns -1 at end of file.
            while (data.hasRemaining() && channel.read(data, offset + data.position()) >= 0) {
            }
            // The flip makes the returned buffer cover exactly the bytes that were read.
            data.flip();
            return ReusableBuffer.wrap(data);
        } catch (IOException e) {
            throw new ErrorResponseException(RPC.ErrorType.IO_ERROR,
                    "Cannot read chunk " + chunk + " of " + file + ": " + e.getMessage());
        }
    }

    /** Writes a fetched chunk into a file of a checkpoint folder being created, at offset. */
    public void writeChunk(String checkpointFile, DBDATAMODEL.CheckpointFileDescriptor file, long offset,
            ReusableBuffer data) throws ErrorResponseException {
        File target = new File(checkpointFile, file.getHandle());
        // The index subfolder may not exist yet. If it can't be created, FileChannel.open fails
        // instead.
        target.getParentFile().mkdirs();
        // There is no TRUNCATE_EXISTING, because chunks of one file arrive separately at their own
        // offsets and earlier chunks must stay.
        try (FileChannel channel = FileChannel.open(target.toPath(), StandardOpenOption.CREATE,
                StandardOpenOption.WRITE)) {
            // The duplicate shares the content but has its own position, so the caller's buffer is
            // left unchanged.
            ByteBuffer chunk = data.getBuffer().duplicate();
            long position = offset;
            while (chunk.hasRemaining()) {
                // A single write may take only part of the buffer, so the position advances by
                // what was actually written.
                position += channel.write(chunk, position);
            }
        } catch (IOException e) {
            throw new ErrorResponseException(RPC.ErrorType.IO_ERROR,
                    "Cannot write chunk at " + offset + " of " + target + ": " + e.getMessage());
        }
    }

    /**
     * Tells whether the checksums of two checkpoints can be compared: equal for checkpoints of the
     * same format version made of block files with the same names.
     */
    public long getCheckpointSignature(String databaseName, LogSequenceNumber lsn) throws ErrorResponseException {
        File folder = getCheckpointFolder(databaseName, lsn);
        List<String> names = new ArrayList<>();
        for (File file : blockFiles(folder)) {
            // Names are relative to the checkpoint folder, so equal layouts at different LSNs give
            // the same signature.
            names.add(folder.toPath().relativize(file.toPath()).toString());
        }
        // The names are sorted because listFiles returns them in no fixed order.
        Collections.sort(names);
        CRC32 signature = new CRC32();
        signature.update(getCheckpointHeader(databaseName, lsn).getVersion().getNumber());
        for (String name : names) {
            signature.update(name.getBytes(StandardCharsets.UTF_8));
        }
        return signature.getValue();
    }

    public void deleteCheckpointFile(String checkpointFile) {
        deleteRecursively(new File(checkpointFile));
    }

    /**
     * Makes the written checkpoint the database's current one: its indexes switch over to it, and
     * the older checkpoints are deleted where the retention policy (if one is registered) allows.
     */
    public void registerCheckpoint(String databaseName, LogSequenceNumber lsn, Database database)
            throws ErrorResponseException {
        File folder = getCheckpointFolder(databaseName, lsn);
        IndexedDatabase indexes = database.getIndexes();
        // Every non-null index switches to its subfolder in the new checkpoint, whether or not
        // that subfolder was written.
        for (int indexId = 0; indexId < indexes.getIndexCount(); indexId++) {
            OverlayDb index = indexes.getIndex(indexId);
            if (index != null) {
                index.dropTable(new File(folder, Integer.toString(indexId)).getPath(), getVersion());
            }
        }
        RetentionManager manager = retention.get(databaseName);
        // With no registered manager there is no handle, and every older checkpoint is deleted.
        RetentionHandle handle = manager == null ? null : manager.acquire(RETENTION_TIMEOUT.getInMs());
        try {
            for (Checkpoint older : getCheckpoints(databaseName)) {
                // Only strictly older checkpoints are candidates; the new one and any newer ones
                // stay.
                if (older.getLsn().compareWith(lsn) < 0
                        && (handle == null || handle.isDeletableAgainst(older.getLsn(), lsn))) {
                    deleteCheckpointFile(getCheckpointFolder(databaseName, older.getLsn()).getPath());
                }
            }
        } finally {
            // The handle is released even when listing or deleting throws.
            if (handle != null) {
                handle.close();
            }
        }
    }

    public boolean hasMaterializedCheckpoint(String databaseName, LogSequenceNumber lsn) {
        // The lsn argument must not be null. A database with nothing materialized gives false.
        return lsn.equals(materialized.get(databaseName));
    }

    public void setMaterialized(String databaseName, LogSequenceNumber lsn) {
        materialized.put(databaseName, lsn);
    }

    /** The LSN the stored checkpoints of the database are consistent with. */
    public LogSequenceNumber getPersistedLsn(String databaseName) throws ErrorResponseException {
        LogSequenceNumber lsn = persistedLsns.get(databaseName);
        // With no LSN recorded, this falls back to the newest complete checkpoint, or to the LSN
        // of Checkpoint.EMPTY when there is none.
        return lsn != null ? lsn : getLatestCheckpoint(databaseName).getLsn();
    }

    public void updateLsn(String databaseName, LogSequenceNumber lsn) {
        persistedLsns.put(databaseName, lsn);
    }

    public void setCheckpointLsn(String databaseName, LogSequenceNumber lsn) {
        updateLsn(databaseName, lsn);
    }

    /** The complete checkpoints of the database, oldest first. */
    public SortedSet<Checkpoint> getCheckpoints(String databaseName) throws ErrorResponseException {
        SortedSet<Checkpoint> checkpoints = new TreeSet<>();
        File[] folders = databaseFolder(databaseName).listFiles(File::isDirectory);
        // A missing database folder gives an empty set.
        if (folders == null) {
            return checkpoints;
        }
        for (File folder : folders) {
            LogSequenceNumber lsn = parseLsn(folder.getName());
            File header = new File(folder, HEADER_FILE);
            // Folders not named epoch_sequence (for example "3_120.tmp") and folders without a
            // header are skipped.
            if (lsn == null || !header.isFile()) {
                continue;
            }
            List<String> sources = new ArrayList<>();
            for (File file : blockFiles(folder)) {
                sources.add(file.getPath());
            }
            // Paths are sorted so the source list doesn't depend on the listing order.
            Collections.sort(sources);
            checkpoints.add(new Checkpoint(lsn, sources, readCheckpointHeader(folder), header.lastModified()));
        }
        return checkpoints;
    }

    /** The newest complete checkpoint, or {@link Checkpoint#EMPTY} when there is none. */
    public Checkpoint getLatestCheckpoint(String databaseName) throws ErrorResponseException {
        SortedSet<Checkpoint> checkpoints = getCheckpoints(databaseName);
        return checkpoints.isEmpty() ? Checkpoint.EMPTY : checkpoints.last();
    }

    public long getCheckpointSize(String databaseName) throws ErrorResponseException {
        Checkpoint latest = getLatestCheckpoint(databaseName);
        long size = 0;
        // Only block files count here; the header and replica set files are left out.
        for (Object source : latest.getSources()) {
            size += new File((String) source).length();
        }
        return size;
    }

    /** Loads the indexes of a checkpoint, with the replica set and state stored with it. */
    public IndexedDatabase loadCheckpoint(String databaseName, LogSequenceNumber lsn, ReplicaFactory replicaFactory)
            throws ErrorResponseException {
        File folder = getCheckpointFolder(databaseName, lsn);
        CheckpointHeader header = readCheckpointHeader(folder);
        Map<Integer, BlockFormat> formats = ByteComparators.formatsFor(header.getComparatorList());
        File[] indexFolders = folder.listFiles(File::isDirectory);
        int indexCount = 0;
        for (File indexFolder : indexFolders == null ? new File[0] : indexFolders) {
            // The count is the highest folder number plus one. Folders 0 and 2 give 3 indexes,
            // with index 1 having no folder. A folder whose name isn't a number throws
            // NumberFormatException.
            indexCount = Math.max(indexCount, Integer.parseInt(indexFolder.getName()) + 1);
        }
        OverlayDb[] indexes = new OverlayDb[indexCount];
        for (int indexId = 0; indexId < indexCount; indexId++) {
            File indexFolder = new File(folder, Integer.toString(indexId));
            // An index without a folder gets a null path. A comparator missing from the header
            // falls back to ByteComparators.DEFAULT.
            indexes[indexId] = new OverlayDb(databaseName, indexFolder.isDirectory() ? indexFolder.getPath() : null,
                    deviceId, header.getVersion(), formats.getOrDefault(indexId, ByteComparators.DEFAULT));
        }
        File replicaSetFile = new File(folder, REPLICA_SET_FILE);
        ReplicaSet replicaSet = replicaSetFile.isFile()
                ? readReplicaSet(replicaSetFile, replicaFactory, header.getVersion()) : null;
        return new IndexedDatabase(databaseName, lsn, deviceId, indexes, replicaSet,
                header.hasOtherState() ? header.getOtherState() : null, header.getComparatorList());
    }

    public void deleteCheckpoints(String databaseName) {
        // This also removes the replica set override, which lives in the database folder, and
        // forgets the cached LSNs.
        deleteRecursively(databaseFolder(databaseName));
        persistedLsns.remove(databaseName);
        materialized.remove(databaseName);
    }

    /** Stores a replica set that overrides the logged one from the given LSN on. */
    public void storeReplicaSet(String databaseName, LogSequenceNumber lsn, DBDATAMODEL.ReplicaSet replicaSet)
            throws ErrorResponseException {
        // The folder is created first so an override can be stored before any checkpoint exists.
        databaseFolder(databaseName).mkdirs();
        File file = new File(databaseFolder(databaseName), REPLICA_SET_OVERRIDE_FILE);
        // The file holds the LSN and then the replica set, both length-delimited. Readers take
        // them as messages 0 and 1.
        writeMessages(file, lsn.toProto(), replicaSet);
    }

    /** The LSN of the stored replica set override, ZERO when there is none. */
    public LogSequenceNumber getOverrideLsn(String databaseName) throws ErrorResponseException {
        File file = new File(databaseFolder(databaseName), REPLICA_SET_OVERRIDE_FILE);
        if (!file.isFile()) {
            return LogSequenceNumber.ZERO;
        }
        // Both messages are parsed, so a truncated file fails here even though only the LSN is
        // used.
        return new LogSequenceNumber((DBDATAMODEL.LogSequenceNumber)
                readMessages(file, DBDATAMODEL.LogSequenceNumber.parser(), DBDATAMODEL.ReplicaSet.parser()).get(0));
    }

    public ReplicaSet loadReplicaSetOverride(String databaseName, LogSequenceNumber lsn,
            ReplicaFactory replicaFactory) throws ErrorResponseException {
        // The override file must exist; a missing file ends in an IO_ERROR.
        File file = new File(databaseFolder(databaseName), REPLICA_SET_OVERRIDE_FILE);
        List<Message> stored = readMessages(file, DBDATAMODEL.LogSequenceNumber.parser(), DBDATAMODEL.ReplicaSet.parser());
        // This check runs only with assertions enabled, so callers must pass the LSN from
        // getOverrideLsn.
        assert lsn.equals(new LogSequenceNumber((DBDATAMODEL.LogSequenceNumber) stored.get(0))) : lsn;
        DBDATAMODEL.ReplicaSet replicaSet = (DBDATAMODEL.ReplicaSet) stored.get(1);
        return new ReplicaSet(replicaFactory, replicaSet.getReplicaUuidsList(), replicaSet.getVersion());
    }

    /** The header of the database's checkpoint with the given LSN. */
    public CheckpointHeader getCheckpointHeader(String databaseName, LogSequenceNumber lsn) throws ErrorResponseException {
        return readCheckpointHeader(getCheckpointFolder(databaseName, lsn));
    }

    /** The header of the checkpoint in the given folder. */
    public static CheckpointHeader readCheckpointHeader(File checkpointFolder) throws ErrorResponseException {
        return (CheckpointHeader) readMessages(new File(checkpointFolder, HEADER_FILE), CheckpointHeader.parser()).get(0);
    }

    public static ReplicaSet readReplicaSet(File replicaSetFile, ReplicaFactory replicaFactory,
            CheckpointHeader.Version version) throws ErrorResponseException {
        DBDATAMODEL.ReplicaSet replicaSet =
                (DBDATAMODEL.ReplicaSet) readMessages(replicaSetFile, DBDATAMODEL.ReplicaSet.parser()).get(0);
        return new ReplicaSet(replicaFactory, replicaSet.getReplicaUuidsList(), replicaSet.getVersion());
    }

    private File databaseFolder(String databaseName) {
        return new File(checkpointDir, databaseName);
    }

    /** The folder of a checkpoint of the database (complete or being written). */
    public File getCheckpointFolder(String databaseName, LogSequenceNumber lsn) {
        return new File(databaseFolder(databaseName), lsn.getEpochNo() + LSN_SEPARATOR + lsn.getSequenceNo());
    }

    private static LogSequenceNumber parseLsn(String folderName) {
        String[] parts = folderName.split(LSN_SEPARATOR);
        try {
            // Anything other than two numeric parts gives null. For example, "3_120.tmp" fails in
            // parseLong.
            return parts.length == 2 ? new LogSequenceNumber(Integer.parseInt(parts[0]), Long.parseLong(parts[1])) : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** The block files of all indexes of a checkpoint folder. */
    private static List<File> blockFiles(File checkpointFolder) {
        List<File> files = new ArrayList<>();
        File[] indexFolders = checkpointFolder.listFiles(File::isDirectory);
        for (File indexFolder : indexFolders == null ? new File[0] : indexFolders) {
            // Only files ending in .idx count, so the header, replica set and .tmp files are never
            // included.
            File[] indexFiles = indexFolder.listFiles((dir, name) -> name.endsWith(".idx"));
            files.addAll(Arrays.asList(indexFiles == null ? new File[0] : indexFiles));
        }
        return files;
    }

    private static void writeMessage(File file, Message message) throws ErrorResponseException {
        writeMessages(file, message);
    }

    /** Writes the messages length-delimited to a new file that replaces the given one at once. */
    private static void writeMessages(File file, Message... messages) throws ErrorResponseException {
        // The temporary file sits beside the target so the move stays on one file system. Readers
        // then see either the old file or the new one, never a partly written one.
        File temporary = new File(file.getPath() + ".tmp");
        try {
            try (OutputStream out = new FileOutputStream(temporary)) {
                for (Message message : messages) {
                    message.writeDelimitedTo(out);
                }
                ((FileOutputStream) out).getFD().sync();
            }
            Files.move(temporary.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING,
                    StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException e) {
            throw new ErrorResponseException(RPC.ErrorType.IO_ERROR, e);
        }
    }

    private static List<Message> readMessages(File file, Parser<?>... parsers) throws ErrorResponseException {
        List<Message> messages = new ArrayList<>();
        try (InputStream in = new FileInputStream(file)) {
            for (Parser<?> parser : parsers) {
                // parseDelimitedFrom returns null at end of stream, which is treated as a
                // truncated file.
                Message message = (Message) parser.parseDelimitedFrom(in);
                if (message == null) {
                    throw new ErrorResponseException(RPC.ErrorType.IO_ERROR, file + " is truncated");
                }
                messages.add(message);
            }
        } catch (IOException e) {
            throw new ErrorResponseException(RPC.ErrorType.IO_ERROR, e);
        }
        return messages;
    }

    private static void deleteRecursively(File file) {
        // Children are deleted first because a folder can only be deleted when empty. listFiles
        // gives null for plain or missing files.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteRecursively(child);
            }
        }
        // Failures are logged, not thrown, so deletion carries on with the remaining files.
        if (file.exists() && !file.delete()) {
            Logging.logMessage(Logging.LEVEL_WARN, BlockCache.class, "Could not delete %s", file);
        }
    }
}
