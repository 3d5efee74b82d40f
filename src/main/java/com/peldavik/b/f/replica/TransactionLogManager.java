package com.peldavik.b.f.replica;

import com.google.common.collect.Iterables;
import com.google.common.collect.Sets;
import com.peldavik.database.RetentionCleaner;
import com.peldavik.replication.log.LogSequenceNumber;
import com.peldavik.b.f.log.InvalidEntryException;
import com.peldavik.b.f.log.LogEntry;
import com.peldavik.database.RetentionManager;
import com.peldavik.database.RetentionHandle;
import com.peldavik.constants.BooleanConstant;
import com.peldavik.constants.IntegerConstant;
import com.peldavik.constants.TimeConstant;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.buffer.BufferPool;
import com.peldavik.foundation.buffer.ReusableBuffer;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.proto.DBREPLICATION;
import com.peldavik.proto.RPC;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.Timer;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.SneakyThrows;

import static com.peldavik.proto.Metrics.MetricDescription.Unit.BYTES;
import static com.peldavik.proto.Metrics.MetricDescription.Unit.MICROSECONDS;
import static com.peldavik.proto.Metrics.MetricDescription.Unit.NO_UNIT;

/**
 * Manages the local transaction logs of a device.
 * <p>
 * Use {@link #createLogFile(String, LogSequenceNumber)} or {@link #openLatestLogFile(String)} to
 * open a {@link LogFile} for the latest transaction log.
 */
public class TransactionLogManager {
    final static com.peldavik.metrics.Histogram ageAtWriteMetric
        = new com.peldavik.metrics.Histogram("/db/batch/age_at_write",
            "Age of batch when it was flushed to the transaction log writer",
            com.peldavik.metrics.LatencyHistogramMetric.COMPACT_BOUNDS_MICROS, MICROSECONDS);

    final static com.peldavik.metrics.Histogram writeSizesMetric = new com.peldavik.metrics.Histogram(
        "/db/storage/write_sizes",
        "Size distribution of log batches",
        new long[] { 0, 1024, 1024 * 8, 1024 * 32, 1024 * 128, 1024 * 1024 },
        BYTES);

    final static com.peldavik.metrics.Histogram batchesWrittenTogetherMetric
        = new com.peldavik.metrics.Histogram(
            "/db/storage/batches_written_together",
            "Number of log batches written together with one call",
            new long[] { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 15, 20, 30, 40, 50, 100, 1000, 10000 },
            NO_UNIT);

    private final static com.peldavik.metrics.LatencyMetric writeLatencyMetric =
        new com.peldavik.metrics.LatencyMetric("/db/storage/write_latency",
            "Latency for append writes on database log",
            com.peldavik.metrics.LatencyHistogramMetric.COMPACT_BOUNDS_MICROS);
    final com.peldavik.metrics.LatencyMetricInstance writeLatency;

    private final static com.peldavik.metrics.CounterMetric
        bytesWrittenMetric = new com.peldavik.metrics.CounterMetric(
        "/db/storage/log_bytes_written", BYTES, "Number of bytes written to database log");
    final com.peldavik.metrics.Counter bytesWritten;

    private final static com.peldavik.metrics.CounterMetric batchesWrittenMetric =
        new com.peldavik.metrics.CounterMetric("/db/storage/log_batches_written", NO_UNIT,
            "Number of log batches written");
    final com.peldavik.metrics.Counter batchesWritten;

    private final static com.peldavik.metrics.GaugeMetric currentLogSizeMetric =
        new com.peldavik.metrics.GaugeMetric("/db/storage/current_log_size", BYTES,
            "Current size of the database log files");

    private final static com.peldavik.metrics.Metric totalLogsSizeMetric =
        new com.peldavik.metrics.Metric("/db/storage/total_logs_size", BYTES, "Total size of the database log files");

    private final static IntegerConstant logFileReadAttemptCount =
        new IntegerConstant("db.log.logFileReadAttemptCount", 3);

    private final static IntegerConstant maxOldLogFileCount =
        new IntegerConstant("db.maxOldLogfileCount", 10);

    private final static IntegerConstant minOldLogFileCount =
        new IntegerConstant("db.minOldLogfileCount", 5);

    private final static TimeConstant maxOldLogFileLifetime =
        new TimeConstant("db.maxOldLogFileLifetime", 7, TimeUnit.DAYS);

    private final static TimeConstant diskSpaceLookupFrequency =
        new TimeConstant("db.log.diskSpaceLookupFrequency", 10, TimeUnit.SECONDS);

    private static final IntegerConstant writePoolSize =
        new IntegerConstant("db.log.writePoolSize", 3);

    private static final IntegerConstant maxWriteQueueLength = new IntegerConstant("db.log.maxWriteQueueLength", 5000);


    private static final BooleanConstant writePoolPinToCore =
        new BooleanConstant("db.log.writePoolPinToCore", true);

    private final static TimeConstant writeGuardTimeout = new TimeConstant("db.log.writeGuardTimeout", 5, TimeUnit.SECONDS);

    final static private String logFileSuffix = ".dbl";
    final static Pattern logFilePattern =
        Pattern.compile("(\\d+)\\.(\\d+)\\" + logFileSuffix);

    public final static FilenameFilter logFileFilter = new LogFileFilter();

    private final static Comparator nameComparator = new LogNameComparator();

    public final static Comparator recencyComparator = new LogRecencyComparator();

    private final static String openMarkerSuffix = ".open";

    /**
     * Prefix of the device id in metric qualifiers.
     */
    private static final String deviceIdPrefix = "device-id=";

    final String deviceId;

    /**
     * The directory for the transaction logs of _this_ device.
     */
    final String dbLogDirectory;

    /**
     * Catalog of the known log entry types, used to deserialize log entries.
     */
    private final com.peldavik.db.replication.ReplicaFactory entryCatalog;

    /**
     * Databases whose open marker file already existed when their log was opened.
     */
    private final Set openMarkerDatabases;

    /**
     * Databases that are protected against further append writes after a write error.
     */
    final Set writeErrorDatabases;

    private final Timer diskSpaceTimer;

    private final com.peldavik.foundation.concurrent.ObjectPool writeQueue;

    private RetentionCleaner cleaner;

    /**
     * Usable space of the log directory, updated by {@link #updateLogSizes()}.
     */
    private volatile long freeDiskSpace;

    public TransactionLogManager(String deviceLocalLogDirectory, String deviceId,
        com.peldavik.db.replication.ReplicaFactory entryCatalog) {
        this(deviceLocalLogDirectory, deviceId, entryCatalog, "");
    }

    public TransactionLogManager(String deviceLocalLogDirectory, String deviceId,
        com.peldavik.db.replication.ReplicaFactory entryCatalog, String threadNamespace) {
        this(deviceLocalLogDirectory, deviceId, entryCatalog,
            new com.peldavik.foundation.concurrent.ObjectPool(writePoolSize.get(), maxWriteQueueLength.get(),
                true, threadNamespace + "Dblogw-" + deviceId));
    }

    public TransactionLogManager(String deviceLocalLogDirectory, String deviceId,
            com.peldavik.db.replication.ReplicaFactory entryCatalog,
            com.peldavik.foundation.concurrent.ObjectPool writeQueue) {
        assert  deviceLocalLogDirectory != null;
        this.deviceId = deviceId;
        dbLogDirectory = deviceLocalLogDirectory;
        this.entryCatalog = entryCatalog;
        this.writeQueue = writeQueue;
        // The write pool is pinned to the unreserved CPUs only when this is configured, and before
        // start() runs the queue.
        if (writePoolPinToCore.get()) {
            writeQueue.acquire(com.peldavik.foundation.CpuPinningManager.getInstance().getUnreservedCpus());
        }

        // These sets are read and changed by request and writer threads, so they must be
        // concurrent.
        openMarkerDatabases = Sets.newConcurrentHashSet();
        writeErrorDatabases = Sets.newConcurrentHashSet();
        diskSpaceTimer = new Timer("db-free-spc-mon");

        writeLatency = writeLatencyMetric.instanceFor(deviceIdPrefix + deviceId);
        bytesWritten = bytesWrittenMetric.counter(deviceIdPrefix + deviceId);
        batchesWritten = batchesWrittenMetric.counter(deviceIdPrefix + deviceId);
        cleaner = new RetentionCleaner(minOldLogFileCount.get(), maxOldLogFileCount.get(),
            maxOldLogFileLifetime.getInMs());
    }

    /**
     * This must be called before any manager is built, because the pool size is read in the
     * constructor.
     */
    public static void limitWritePoolForTests() {
        com.peldavik.constants.GlobalConstantsSetterForTests.setInteger(writePoolSize.getName(), 1);
    }

    public void start() {
        File dbLogRoot = new File(dbLogDirectory);
        //noinspection ResultOfMethodCallIgnored
        dbLogRoot.mkdirs();
        diskSpaceTimer.schedule(new DiskSpaceMonitorTask(this),
            diskSpaceLookupFrequency.getInMs(), diskSpaceLookupFrequency.getInMs());
        // run updateLogSizes once synchronously to populate the metrics.
        updateLogSizes();
        writeQueue.start();
    }

    public LogFile openLatestLogFile(String dbname) throws com.peldavik.foundation.ErrorResponseException {
        checkNotWriteProtected(dbname);

        File file = getCurrentLogFile(dbname);
        if (file == null) {
            throw new com.peldavik.foundation.ErrorResponseException(RPC.ErrorType.IO_ERROR,
                "missing log file for database " + dbname);
        }

        LogFile ret = LogFile.open(file, currentLogSizeMetric.counter(
            com.peldavik.database.DatabaseLogKeys.logKey(dbname, deviceId)));
        assert ret != null;

        createOpenMarker(dbname);

        return ret;
    }

    public LogFile createLogFile(String db, LogSequenceNumber lsn) throws com.peldavik.foundation.ErrorResponseException {
        checkNotWriteProtected(db);

        File logFile = getLogFile(db, lsn);
        logFile.getParentFile().mkdirs();

        LogFile ret = LogFile.open(logFile, currentLogSizeMetric.counter(
            com.peldavik.database.DatabaseLogKeys.logKey(db, deviceId)));
        createOpenMarker(db);

        return ret;
    }

    private File getOpenMarkerFile(String db) {
        return new File(getDatabaseDirectory(db), openMarkerSuffix);
    }

    private void createOpenMarker(String db)
        throws com.peldavik.foundation.ErrorResponseException {
        File marker = getOpenMarkerFile(db);
        try {
            // createNewFile returns false when the marker already exists. That means the earlier
            // open was never closed through closeDatabaseLogs, so the database is recorded here.
            if (!marker.createNewFile()) {
                openMarkerDatabases.add(db);
            }
        } catch (IOException e) {
            throw new com.peldavik.foundation.ErrorResponseException(RPC.ErrorType.IO_ERROR,
                "Failed to create open marker file for database " + db + ": " + e.getMessage());
        }
    }

    public boolean hasNoOpenMarker(String db) {
        return !openMarkerDatabases.contains(db);
    }

    public void forgetOpenMarker(String dbName) {
        openMarkerDatabases.remove(dbName);
    }

    /**
     * Errors are reported through {@link LogBatch#onWriteError} instead of being thrown.
     */
    public void dispatchRequest(LogBatch logBatch) {
        final String db = logBatch.getDbName();

        try {
            // A protected database fails the batch through its own callback, so callers of
            // dispatchRequest never get an exception.
            checkNotWriteProtected(db);
        } catch (com.peldavik.foundation.ErrorResponseException e) {
            logBatch.onWriteError(e.getErrorResponse());
            return;
        }

        logBatch.getRecordStorage().execute(new RequestLogTask(this, db, db, logBatch));
    }

    /**
     * Reads one chunk of the log starting after the given lsn, for example to transfer it to another replica.
     *
     * @param dbName name of the database
     * @param lsn sequence number of the last entry which is known to the other replica participant
     * @param maxChunkSize size limit for the chunk in bytes
     * @param useFullLastEntries whether to align the chunk to the last full entry
     * @return chunk read
     */
    public LogReadResult readChunkAtLsn(String dbName, LogSequenceNumber lsn, int maxChunkSize,
        boolean useFullLastEntries) throws com.peldavik.foundation.ErrorResponseException {
        checkNotWriteProtected(dbName);

        // Reading starts after the given LSN, so the entry the other replica already has is not
        // sent again.
        try (LogIterator iter = new LogIterator(this, dbName, lsn.next(), deviceId)) {
            if (!iter.hasNext()) {
                return new LogReadResult();
            }
            return readChunkFromFile(dbName, iter.getCurrentPath(), iter.getCurrentOffset(),
                maxChunkSize, useFullLastEntries);
        }
    }

    /**
     * Reads one chunk of the given log file starting at the given offset.
     * @param logPath absolute path to the file
     * @param maxChunkSize size limit for the chunk in bytes
     * @return chunk read
     */
    public LogReadResult readChunkFromFile(String dbName, String logPath, long offset,
        int maxChunkSize, boolean useFullLastEntries) throws com.peldavik.foundation.ErrorResponseException {
        assert  logPath != null;
        assert !logPath.isEmpty();
        assert  offset >= 0;
        assert  maxChunkSize > 0;

        checkNotWriteProtected(dbName);

        DBREPLICATION.LogPosition remaining = null;
        LogSequenceNumber cutOffLsn = null;
        final ReusableBuffer dataBuf = BufferPool.allocate(maxChunkSize);

        try (RandomAccessFile in = new RandomAccessFile(logPath, "r")) {
            long logFileSize = in.getChannel().size();
            // An empty file returns the buffer with no cut-off LSN and no next position, and the
            // caller becomes its owner.
            if (logFileSize == 0) {
                // empty file: return the empty buffer with null positions
                return new LogReadResult(dataBuf, null, null);
            }

            in.getChannel().position(offset);

            // At most the bytes from offset to the end of the file are read. For example, a
            // 1000-byte file read at offset 900 with a chunk size of 4096 reads 100 bytes.
            int maxSizeToRead = (int) Math.min(maxChunkSize, logFileSize - offset);
            assert maxSizeToRead > 0 : offset + " " + logFileSize;
            dataBuf.limit(maxSizeToRead);

            int totalBytesRead = 0;

            // A channel read can return fewer bytes than asked, so reading is retried up to the
            // configured count before a short read is reported as an error.
            for (int tries = 0; tries < logFileReadAttemptCount.get(); ++tries) {
                int read = in.getChannel().read(dataBuf.getBuffer());
                totalBytesRead += read;
                if (totalBytesRead == maxSizeToRead) {
                    // we read all bytes we requested
                    break;
                }
            }

            if (totalBytesRead < maxSizeToRead) {
                throw new com.peldavik.foundation.ErrorResponseException(RPC.ErrorType.IO_ERROR, "could not read log file " + logPath + ": " +
                        totalBytesRead + " bytes read, " + maxSizeToRead + " bytes expected");
            }

            assert !dataBuf.hasRemaining() : "unexpected remaining space in data buffer: " + dataBuf;
            dataBuf.flip();

            int limit = dataBuf.limit();
            assert limit == maxChunkSize || limit == logFileSize - offset:
                "unexpected data limit: " + limit + ", maxChunkSize=" + maxChunkSize + ", logFileSize="
                    + logFileSize + ", offset=" + offset;

            // This is taken before any trimming to the last full entry. A full-size read means the
            // same file may hold more bytes, so the next position stays in this file.
            boolean maxSizeReached = (limit == maxChunkSize);

            if (useFullLastEntries) {
                EntryRef lastEntry = findLastEntry(dataBuf, entryCatalog);

                if (lastEntry == null) {
                    // there is no single valid log entry in the chunk
                    BufferPool.free(dataBuf);
                    return new LogReadResult();
                }
                cutOffLsn = lastEntry.entry.getLsn();
                // The new limit is the end of the last complete entry, so a partly written or cut
                // entry at the end of the chunk is not sent.
                int size = (int) lastEntry.offset + lastEntry.entry.getSerializedSize();

                lastEntry.entry.free();

                // limit byte buffer to include only the parts that end with a valid log entry
                dataBuf.limit(size);
            }

            // The next read position follows the trimmed limit, so bytes dropped after the last
            // full entry are read again on the next call.
            if (maxSizeReached) {
                remaining = DBREPLICATION.LogPosition.newBuilder()
                    .setHandle(logPath)
                    .setOffset(offset + dataBuf.limit()).build();
            } else {
                // The file name is taken by cutting the database directory and its separator off
                // logPath, so logPath must lie directly in that directory. The next position is
                // set only if a later log file with data exists; otherwise it stays null.
                File nextFile = findLogFileAfter(dbName, parseSequenceNumber(logPath.substring(getDatabaseDirectory(dbName).length() + 1)));
                if (nextFile != null && nextFile.length() > 0) {
                    remaining = DBREPLICATION.LogPosition.newBuilder()
                        .setHandle(nextFile.getAbsolutePath())
                        .setOffset(0).build();
                }
            }
        } catch (com.peldavik.foundation.ErrorResponseException e) {
            // The pooled buffer is owned here until it is handed to LogReadResult, so every
            // failure path must free it.
            BufferPool.free(dataBuf);
            throw e;
        } catch (Throwable t) {
            BufferPool.free(dataBuf);
            throw new com.peldavik.foundation.ErrorResponseException(RPC.ErrorType.IO_ERROR, "could not read chunk from file " + logPath + " at offset "
                + offset + ": " + t);
        }

        return new LogReadResult(dataBuf, cutOffLsn, remaining);
    }

    /**
     * Truncates the given file right after the {@link LogEntry} with the given {@link LogSequenceNumber}.
     *
     * @param lf the log file to truncate
     * @throws com.peldavik.foundation.ErrorResponseException if the file cannot be read or contains no entry
     *   with the given LSN
     */
    public void truncateLog(LogFile lf, String db, LogSequenceNumber stopLSN) throws com.peldavik.foundation.ErrorResponseException {
        checkNotWriteProtected(db);

        if (lf == null) {
            throw new com.peldavik.foundation.ErrorResponseException(RPC.ErrorType.IO_ERROR,
                    "could not truncate log for database %s because it has been closed already",
                    db);
        }

        long cutOffPos = -1;

        try (LogReader logFileIterator = new LogReader(lf.getFile().getAbsolutePath(), deviceId,
                entryCatalog)) {

            // Each entry is freed right after it is read. Only its LSN is compared afterwards.
            while (logFileIterator.hasNext() ) {
                LogEntry entry = logFileIterator.nextEntry();
                entry.free();
                // cut off right after the entry with the stopLSN
                if (entry.getLsn().equals(stopLSN)) {
                    // The reader's offset after reading the matching entry is the end of that
                    // entry, so that entry is kept and everything after it is cut.
                    cutOffPos = logFileIterator.getOffset();
                    break;
                }
            }

        } catch (IOException e) {
            throw new com.peldavik.foundation.ErrorResponseException(e);
        } catch (InvalidEntryException e) {
            throw e.toErrorResponseException();
        }

        // note: the file is also not truncated if the entry with the cutOffLsn is the last entry in the file

        if (cutOffPos != -1) {
            lf.truncate(cutOffPos);
            return;
        }

        // An LSN that is not found is an error and leaves the file unchanged.
        throw new com.peldavik.foundation.ErrorResponseException(RPC.ErrorType.IO_ERROR,
            "could not truncate log %s because no log entry w/ LSN %s was contained",
            lf.getFile(), stopLSN);
    }

    public void deleteAllLogs(String db) throws com.peldavik.foundation.ErrorResponseException {
        checkNotWriteProtected(db);

        // A database whose log folder was never created has nothing to delete, and this is not an
        // error.
        if (!new File(dbLogDirectory, db).exists()) {
            // nothing to delete, the database log dir was never created
            return;
        }

        File[] logs = listLogFiles(db);
        deleteLogFiles(db, Arrays.asList(logs));
    }

    /**
     * Purges transaction logs that are obsolete according to the given LSN.
     *
     * @param db database name
     * @param retentionMgr manager of checkpoints of the given database. It determines what checkpoints
     *            must be retained. A null value means there are no checkpoints which can be considered
     *            during purge.
     * @param lsn the obsolete transaction logs, according to the snapshot referred to by this given LSN
     */
    public void purgeObsoleteLogs(String db, RetentionManager retentionMgr, LogSequenceNumber lsn) throws com.peldavik.foundation.ErrorResponseException {
        if (retentionMgr == null) {
            deleteObsoleteLogs(db, lsn, null);
        } else {
            try (RetentionHandle retentionHandle = retentionMgr
                    .acquire(writeGuardTimeout.getInMs())) {
                deleteObsoleteLogs(db, lsn, retentionHandle);
            } catch (com.peldavik.foundation.ErrorResponseException e) {
                Logging.logMessage(Logging.LEVEL_WARN, this,
                    "(d:%s) Failed to determine which checkpoints of database %s must be retained: %s Will not purge any possibly outdated checkpoints. No disk space will be freed.",
                    deviceId, db, e);
            }
        }
    }

    private void deleteObsoleteLogs(String db, LogSequenceNumber lsn,
        RetentionHandle retentionHandle) throws com.peldavik.foundation.ErrorResponseException {
        checkNotWriteProtected(db);

        Collection obsoleteLogs = selectObsoleteLogs(db, lsn, retentionHandle);

        deleteLogFiles(db, obsoleteLogs);
    }

    private void deleteLogFiles(String db, Iterable obsoleteLogs) {
        File basedir = new File(dbLogDirectory, db);
        for (File f : (Iterable<File>) obsoleteLogs) {
            if (Logging.isDebug())
                Logging.logMessage(Logging.LEVEL_DEBUG, this,
                        "(d:%s) deleting log file %s for database %s", deviceId, f, db);
            boolean logDeleted = f.delete();
            if (!logDeleted)
                Logging.logMessage(Logging.LEVEL_WARN, this,
                        "(d:%s) could not delete log file: %s", deviceId, f);

            // This deletes the database directory only once it is empty, so it fails quietly until
            // the last log file is gone.
            boolean parentDeleted = basedir.delete();
            if (parentDeleted) {
               Logging.logMessage(Logging.LEVEL_DEBUG, this,
                       "deleted log directory '%s'", basedir.getAbsolutePath());
            }
        }
    }

    /**
     * Returns the log files that may be deleted, after filtering for retention and applying the
     * count and age limits of the cleaner.
     */
    Collection selectObsoleteLogs(String db, LogSequenceNumber lsn, RetentionHandle retentionHandle) {
        // get all log files for the specified database and sort them from oldest to newest
        List logs = new ArrayList<>(Arrays.asList(listLogFileNames(db)));
        Collections.sort(logs, nameComparator);

        List filtered;
        if (retentionHandle != null) {
            filtered = new ArrayList<>(logs.size());

            // exclude those that should be retained by some active checkpoint
            for (int i = 0; i < logs.size() - 1; i++) {
                String currentFile = (String) logs.get(i);
                LogSequenceNumber prevLogLSN = parseSequenceNumber(currentFile);
                String nextFile = (String) logs.get(i + 1);
                LogSequenceNumber nextLogLSN = parseSequenceNumber(nextFile);
                assert nameComparator.compare(currentFile, nextFile) < 0;

                try {
                    if (!retentionHandle.mustBeRetained(prevLogLSN,
                        nextLogLSN)) {
                        filtered.add(currentFile);
                    }
                } catch (com.peldavik.foundation.ErrorResponseException e) {
                    // When the retention check fails, the log is kept; being cautious here only
                    // costs disk space.
                    Logging.logMessage(Logging.LEVEL_WARN, this,
                        "(d:%s) Skipping log %s due to error during check if it must be retained: %s. Unable to delete possibly obsolete log to free up disk space.",
                        deviceId, currentFile, e.getMessage());
                }
            }

            // the youngest log is always retained, no need to check this one

        } else {
            // With no retention handle, every log, including the youngest, is passed on to the
            // cleaner.
            filtered = logs;
        }

        return cleaner.selectFilesToFree(db, deviceId, Iterables.transform(filtered,
            new LogNameToFileFunction(this, db)), new LogFileDeleter(this), lsn, 0);
    }

    /**
     * Fixes a log file damaged by a crash (possibly partially written entry at the end).
     * <p>
     * Discards all log entries after the position at which the damage was detected.
     * @param db name of the database this log is part of
     * @param path absolute path to the file which contains the possibly damaged data
     * @param offset the position at which probably there are damaged log entries (the offset of the
     *   first log entry which is damaged i.e. with invalid checksum)
     * @return true if the file was corrected (i.e., cut off at the given offset), or false if a valid
     *   log entry follows after the offset
     */
    boolean fixLogCorruption(String db, String path, long offset) throws com.peldavik.foundation.ErrorResponseException {
        checkNotWriteProtected(db);

        RandomAccessFile f = null;

        try {
            f = new RandomAccessFile(path, "rw");

            // try to find the next valid log entry (do not fail on invalid entries)
            EntryRef nextLock = findNextEntry(f, offset, entryCatalog);
            // A valid entry after the damaged offset shows the damage is not just a torn tail, so
            // the file is left alone rather than losing valid data.
            if (nextLock == null) {
                // nothing found, truncate the file at offset
                f.setLength(offset);
                return true;
            } else {
                Logging.logMessage(Logging.LEVEL_INFO, this,
                        "(d:%s) Could not fix corruption at offset %d of log file %s because a valid log entry (%s/%d) follows at offset %d.",
                        deviceId, offset, path, nextLock.entry.describe(),
                        nextLock.entry.getSerializedSize(), nextLock.offset);
                return false;
            }

        } catch (com.peldavik.foundation.ErrorResponseException exc) {
            throw exc;
        } catch (IOException ex) {
            throw new com.peldavik.foundation.ErrorResponseException(RPC.ErrorType.IO_ERROR, ex);
        } catch (Throwable e) {
            throw new com.peldavik.foundation.ErrorResponseException(RPC.ErrorType.INTERNAL_SERVER_ERROR, e);
        } finally {
            if (f != null) {
                try {
                    f.close();
                } catch (IOException e) {
                    Logging.logError(Logging.LEVEL_WARN, this, e);
                }
            }
        }
    }

    public String[] listDatabases() {
        return new File(dbLogDirectory).list(new DatabaseDirFilter(this));
    }

    /**
     * Returns the log file whose name is built from the given LSN.
     */
    public File getLogFile(String db, LogSequenceNumber lsn) {
        // Log file names have the form epoch.sequence.dbl, for example 3.17.dbl for epoch 3 and
        // sequence 17, which is what logFilePattern parses back.
        String fileName = lsn.getEpochNo() + "." + lsn.getSequenceNo() + logFileSuffix;
        return new File(getDatabaseDirectory(db), fileName);
    }

    /**
     * Return the latest log file for the given database or <code>null</code> if none can be found.
     */
    public File getCurrentLogFile(String db) throws com.peldavik.foundation.ErrorResponseException {
        if (!new File(dbLogDirectory, db).exists()) {
            // if there is no log folder for this db in this device then there is no log file to return
            return null;
        }
        File[] logs = listLogFiles(db);
        if (logs.length == 0) {
            return null;
        }
        // The choice is made by recency order, not by name order.
        return (File) Collections.max(Arrays.asList(logs), recencyComparator);
    }

    public static LogSequenceNumber parseSequenceNumber(String fileName) {
        Matcher matcher = logFilePattern.matcher(fileName);
        // The result of matches() is ignored. A name that does not fit the pattern makes group()
        // throw IllegalStateException.
        matcher.matches();
        return new LogSequenceNumber(Integer.parseInt(matcher.group(1)), Long
            .parseLong(matcher.group(2)));
    }

    /**
     * Similar to {@link #parseSequenceNumber(String)}, but accepts a File argument.
     */
    private static LogSequenceNumber parseFileSequenceNumber(File f) {
        Matcher matcher = logFilePattern.matcher(f.getName());
        matcher.matches();
        return new LogSequenceNumber(Integer.parseInt(matcher.group(1)), Long
            .parseLong(matcher.group(2)));
    }

    public void closeDatabaseLogs(String db) throws com.peldavik.foundation.ErrorResponseException {
        openMarkerDatabases.remove(db);

        File marker = getOpenMarkerFile(db);
        if (marker.exists()) {
            try {
                Files.delete(Paths.get(marker.getAbsolutePath()));
            } catch (IOException e) {
                throw new com.peldavik.foundation.ErrorResponseException(RPC.ErrorType.IO_ERROR,
                    "Failed to delete open marker file for database " + db + ": " + e.getMessage());
            }
        }

        File latestLog = getCurrentLogFile(db);
        File dbLogFolder = new File(dbLogDirectory, db);
        // only delete the latest log if it is the only file, the first log file and empty
        if (latestLog != null // log for database exists
            && dbLogFolder.list().length == 1 // database folder exists and contains 1 file
            && (parseSequenceNumber(latestLog.getName())
                .equals(LogSequenceNumber.ZERO.next())) // it is the first log file
            && latestLog.length() == 0) { // its size is 0
            boolean fDeleted = latestLog.delete();
            boolean dDeleted = dbLogFolder.delete();
            Logging.logMessage(Logging.LEVEL_INFO, this,
                "(d:%s) Deleted empty transaction log %s of database %s (file deleted: %s, directory deleted: %s)",
                deviceId, relativeLogPath(latestLog), db, fDeleted,
                dDeleted
                    ? true
                    : Arrays.toString(dbLogFolder.list()));
        }

        // The write protection is lifted only after the marker and the empty log have been
        // handled. If deleting the marker fails, the protection stays in place.
        writeErrorDatabases.remove(db);
    }

    private String relativeLogPath(File latestLog) {
        return Paths.get(dbLogDirectory).normalize()
            .relativize(Paths.get(latestLog.getAbsolutePath())).toString();
    }

    /**
     * Returns the last known usable disk space of the transaction log's file system.
     */
    public long getFreeDiskSpace() {
        return freeDiskSpace;
    }

    public Iterator iterateLogSequences(String db, LogSequenceNumber since) {
        String[] logFiles;

        try {
            logFiles = listLogFileNames(db);
        } catch (Exception e) {
            // listing errors are thrown without being declared, see throwListError
            if (!(e instanceof com.peldavik.foundation.ErrorResponseException)) {
                throw e;
            }
            Logging.logMessage(Logging.LEVEL_INFO, this,
                "(d:%s) Could not list log files of database %s, assuming there are none. Error: %s",
                deviceId, db, e);
            // A failure to list the logs is treated as having no logs, so callers must handle a
            // null iterator.
            return null;
        }

        if (logFiles == null || logFiles.length <= 0) {
            return null;
        }
        SortedSet allSeqNos = Sets.newTreeSet();
        for (String filename : logFiles) {
            allSeqNos.add(parseSequenceNumber(filename));
        }
        LogSequenceNumber[] orderedSeqNos = (LogSequenceNumber[]) allSeqNos
            .toArray(new LogSequenceNumber[allSeqNos.size()]);
        // Older sequences are dropped while the next one still starts at or before since, because
        // the log that contains since must be kept.
        if (since != null) {
            // The newest sequence is never removed, even if since lies past it.
            for (int i = 0; i < orderedSeqNos.length -1; i++) {
                if (orderedSeqNos[i+1].compareWith(since) > 0) {
                    // lsn is in between, and there are
                    // newer ones, so stop
                    break;
                }
                // remove all older ones
                allSeqNos.remove(orderedSeqNos[i]);
            }
        }
        return allSeqNos.iterator();
    }

    public LogIterator createLogSegmentIterator(String db, LogSequenceNumber lsn) {
        return new LogIterator(this, db, lsn, deviceId);
    }

    public void shutdown(long cacheClearTimeoutMillis) {
       diskSpaceTimer.cancel();
       writeQueue.shutdown();
    }

    LogReader createLogEntryIterator(String db, LogSequenceNumber firstNewLSN,
        LogSequenceNumber toExclusive) throws com.peldavik.foundation.ErrorResponseException {
        checkNotWriteProtected(db);

        return new LogReader(getLogFile(db, firstNewLSN).getAbsolutePath(), toExclusive, deviceId,
            entryCatalog);
    }

    private String getDatabaseDirectory(String db) {
        return new File(dbLogDirectory, db).getAbsolutePath();
    }

    private String[] listLogFileNames(String db) {
        return listLogNames(new File(dbLogDirectory, db));
    }

    private static String[] listLogNames(File dir) {
        String[] logs = dir.list(logFileFilter);
        if (logs == null) {
            throwListError(dir);
        }
        assert logs != null;
        return logs;
    }

    /**
     * @throws com.peldavik.foundation.ErrorResponseException if the log files cannot be listed
     */
    private File[] listLogFiles(String db) {
        return listLogFilesIn(new File(dbLogDirectory, db));
    }

    private static File[] listLogFilesIn(File dir) {
        File[] logs = dir.listFiles(logFileFilter);
        if (logs == null) {
            throwListError(dir);
        }
        assert logs != null;
        return logs;
    }

    /**
     * SneakyThrows lets this checked exception pass through the list helpers without a throws
     * clause, which is why iterateLogSequences catches Exception.
     */
    @SneakyThrows
    private static void throwListError(File dir) {
        if (!dir.exists()) {
            throw new com.peldavik.foundation.ErrorResponseException(RPC.ErrorType.IO_ERROR,
                "Could not list database log files in %s, it does not exist", dir);
        } else if (!dir.isDirectory()) {
            throw new com.peldavik.foundation.ErrorResponseException(RPC.ErrorType.IO_ERROR,
                "Could not list database log files in %s, not a directory", dir);
        } else {
            throw new com.peldavik.foundation.ErrorResponseException(RPC.ErrorType.IO_ERROR,
                "Could not list database log files in %s, unknown error", dir);
        }
    }

    /**
     * Returns the {@link File} of the log file with the next higher LSN than the given lsn, or
     * <code>null</code> if none exists.
     */
    private File findLogFileAfter(String db, LogSequenceNumber lsn) {
        TreeMap allSeqNos = new TreeMap<>();
        for (File f : listLogFiles(db)) {
            allSeqNos.put(parseFileSequenceNumber(f), f);
        }
        // higherKey takes the next strictly greater LSN, so the file named by lsn itself is never
        // returned.
        LogSequenceNumber higherNo = (LogSequenceNumber) allSeqNos.higherKey(lsn);
        return higherNo == null ? null : (File) allSeqNos.get(higherNo);
    }

    /**
     * @throws com.peldavik.foundation.ErrorResponseException if the database is write protected (because of a write error)
     */
    void checkNotWriteProtected(String db) throws com.peldavik.foundation.ErrorResponseException {
        if (writeErrorDatabases.contains(db)) {
            throw new com.peldavik.foundation.ErrorResponseException(RPC.ErrorType.IO_ERROR,
                "The latest transaction log of database %s has had a write error and is protected against further append writes until the database is reinitialized",
                db);
        }
    }

    /** Drops the log size metrics of a database (the total is published again on the next update). */
    public static void removeMetrics(String deviceId, String db) {
        currentLogSizeMetric.remove(com.peldavik.database.DatabaseLogKeys.logKey(db, deviceId));
    }

    /** Updates the free disk space and the log size metrics. */
    final void updateLogSizes() {
        File logDirFile = new File(dbLogDirectory);
        // This is refreshed by the timer and once in start(), so getFreeDiskSpace may be up to one
        // lookup interval old.
        freeDiskSpace = logDirFile.getUsableSpace();

        // only update metrics if log drive is accessible
        File[] dbLogFolders = logDirFile.listFiles();
        if (dbLogFolders == null) {
            Logging.logMessage(Logging.LEVEL_ERROR, this,
                "(d:%s) Could not update log sizes: transaction log base directory %s %s."
                    + " Restart the service.",
                deviceId, logDirFile.getAbsolutePath(),
                logDirFile.exists() ? "is inaccessible due to IO errors" : "does not exist");
            return;
        }

        Map logsSize = new HashMap<>();
        for (File db : dbLogFolders) {
            try {
                logsSize.put(
                    com.peldavik.database.DatabaseLogKeys.logKey(db.getName(), deviceId),
                    (double) com.peldavik.util.FileUtils
                        .sizeOf(db));
                currentLogSizeMetric.counter(com.peldavik.database.DatabaseLogKeys.logKey(db.getName(), deviceId))
                    .set(getLatestLogSize(db));
            } catch (com.peldavik.foundation.ErrorResponseException e) {
                Logging.logMessage(Logging.LEVEL_WARN, this,
                    "Failed to update log size of " + db.getAbsolutePath() + ": " + e.getMessage());
            }
            // The total is published again after each database folder with the map built so far,
            // so the last update covers every folder.
            totalLogsSizeMetric.setValues(logsSize);
        }
    }

    private static long getLatestLogSize(File dbLogDir) {
        File[] logs = listLogFilesIn(dbLogDir);
        if (logs.length == 0) {
            return 0;
        }
        return ((File) Collections.max(Arrays.asList(logs), recencyComparator)).length();
    }

    /**
     * Returns a reference to the last valid log entry and its byte offset in this buffer, or null if there is
     * no valid log entry in the buffer. Requires that the log entries in this buffer end with 4 bytes storing
     * the serialized size of the entry, which must equal the 4 bytes at the start of the entry. The buffer is
     * searched backwards from its limit until such a frame is found that can be deserialized.
     * @return a valid log entry in the given buffer, starting at the position returned by {@link EntryRef#offset} or null
     */
    public static EntryRef findLastEntry(ReusableBuffer buf, com.peldavik.db.replication.ReplicaFactory entryCatalog) {
        ByteBuffer bb = buf.getBuffer();
        int searchOffset = buf.limit();

        // Only offsets where four trailing bytes fit below the limit are tried; the four bytes
        // ending at searchOffset + 4 must hold the size of the entry that ends there.
        while (searchOffset > 4) {
            searchOffset--;
            if (buf.limit() < searchOffset + 4) {
                continue;
            }

            int lockStartFrameSize = LogEntry.readFrameLength(bb, searchOffset);

            // A frame shorter than its own 4-byte size field, or one that would start before the
            // buffer, can't be an entry. With searchOffset 96, a frame of 100 bytes starts at 0,
            // while 101 would start at -1.
            if (lockStartFrameSize < 4 || lockStartFrameSize > searchOffset + 4) {
                continue;
            }

            // The entry begins at searchOffset + 4 - size, and its leading size field must equal
            // the trailing one. A match is still only a candidate until it deserializes.
            int lockEndFrameSize = LogEntry.readFrameLength(bb,
                    searchOffset + 4 - lockStartFrameSize);

            if (lockEndFrameSize != lockStartFrameSize) {
                continue;
            }

            // The entry is copied into its own buffer, so deserialization starts at 0 and can't
            // read past this frame into the bytes that follow.
            ReusableBuffer entryBufferCopy = BufferPool.allocate(lockEndFrameSize);

            try {
                // position is the entry start index
                entryBufferCopy.put(
                    bb.duplicate()
                        .position(searchOffset + 4 - lockEndFrameSize).limit(searchOffset + 4));

                entryBufferCopy.position(0);

                // try to deserialize the log entry
                LogEntry e = LogEntry.deserialize(entryBufferCopy, 0, entryCatalog);

                // The returned offset is the start of the entry, not searchOffset. Callers add
                // getSerializedSize() to it to find where the entry ends.
                return new EntryRef(e, searchOffset + 4 - lockStartFrameSize);

            } catch (Throwable e) {
                // that wasn't a valid log entry
            } finally {
                BufferPool.free(entryBufferCopy);
            }
        }

        return null;
    }

    /**
     * Returns a reference to the next valid log entry at or behind the position specified and its position
     * in this file, or null if there is none.
     *
     * @throws com.peldavik.foundation.ErrorResponseException if an error occurs while accessing the file
     */
    static EntryRef findNextEntry(RandomAccessFile f, long position, com.peldavik.db.replication.ReplicaFactory entryCatalog)
        throws com.peldavik.foundation.ErrorResponseException {
        ReusableBuffer buf = BufferPool.allocate(4);

        try {
            FileChannel channel = f.getChannel();
            final long fileSize = f.length();

            long searchIdx = position;

            // Searching stops once fewer than 8 bytes lie past searchIdx, since the two 4-byte
            // size fields need at least that much.
            while (searchIdx + 8 < fileSize) {
                // first, seek searchIdx and read the frame size at the start of the entry
                f.seek(searchIdx);
                if (channel.read(buf.getBuffer()) < buf.limit()) {
                    return null;
                }
                buf.position(0);
                int lockStartFrameSize = LogEntry.readFrameLength(buf.getBuffer(), 0);
                buf.position(0);
                // A size that is zero, negative or runs past the end of the file can't start an
                // entry here, so the search moves one byte forward.
                if (lockStartFrameSize <= 0 || searchIdx + lockStartFrameSize > fileSize) {
                    searchIdx++;
                    continue;
                }

                // next, check if frame size at the end of this entry is equal to the one at the start
                f.seek(searchIdx + lockStartFrameSize - 4);
                if (channel.read(buf.getBuffer()) < buf.limit()) {
                    return null;
                }
                buf.position(0);
                int lockEndFrameSize = LogEntry.readFrameLength(buf.getBuffer(), 0);
                buf.position(0);
                if (lockStartFrameSize != lockEndFrameSize) {
                    searchIdx++;
                    continue;
                }

                ReusableBuffer entryBufferCopy = BufferPool.allocate(lockStartFrameSize);

                try {
                    channel.position(searchIdx);
                    // The channel is moved back to searchIdx so the whole frame is read from its
                    // start, including the leading size field.
                    channel.read(entryBufferCopy.getBuffer());

                    LogEntry entry =
                        LogEntry.deserialize(entryBufferCopy, 0, entryCatalog);

                    // the above call throws an exception in case of corruption,
                    // which increments searchIdx.
                    return new EntryRef(entry, searchIdx);

                } catch (InvalidEntryException e) {
                    // that wasn't a valid log entry
                } finally {
                    BufferPool.free(entryBufferCopy);
                }

                searchIdx++;
            }
        } catch (IOException e) {
            throw new com.peldavik.foundation.ErrorResponseException(RPC.ErrorType.IO_ERROR, e);
        } finally {
            BufferPool.free(buf);
        }

        return null;
    }

    public com.peldavik.foundation.concurrent.ShardExecutor getDatabaseWriteQueue(String db) {
        return writeQueue.acquire(db);
    }

    /**
     * Replaces the retention cleaner.
     */
    void setCleaner(RetentionCleaner cleaner) {
        this.cleaner = cleaner;
    }

    public static void removeDatabaseMetrics(String deviceId, String dbName) {
        final String db = com.peldavik.database.DatabaseLogKeys.logKey(dbName, deviceId);
        currentLogSizeMetric.remove(db);
        bytesWrittenMetric.remove(db);
    }
}
