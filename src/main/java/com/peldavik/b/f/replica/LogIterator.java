package com.peldavik.b.f.replica;

import com.peldavik.b.f.log.InvalidEntryException;
import com.peldavik.b.f.log.LogEntry;
import com.peldavik.b.f.log.UpdateLogEntry;
import com.peldavik.database2.IndexRecord2;
import com.peldavik.database2.UpdateVisitor;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.proto.RPC;
import com.peldavik.replication.log.LogSequenceNumber;

import java.io.IOException;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Iterates the entries of a database's log files, oldest file first, starting at the first entry
 * at or after a given LSN. Read errors are thrown as RuntimeExceptions whose cause is the
 * {@link ErrorResponseException} or the {@link InvalidEntryException}; the file and offset of the
 * next entry (the damaged one after such an error) stay available.
 */
public class LogIterator implements Iterator<LogEntry>, Iterable<LogEntry>, AutoCloseable {
    private final TransactionLogManager logManager;
    private final String dbName;
    private final LogSequenceNumber startLsn;
    private final String deviceId;
    /** First LSNs of the log files still to read, or null if the database has no logs. */
    private final Iterator logSequences;
    /**
     * The next file's first LSN is read ahead so each reader can stop before it.
     */
    private LogSequenceNumber nextSequence;

    private LogReader reader;
    private String currentPath;
    private long currentOffset;
    /** The next entry, once hasNext() has read it. */
    private LogEntry pending;

    public LogIterator(TransactionLogManager logManager, String dbName, LogSequenceNumber startLsn, String deviceId) {
        this.logManager = logManager;
        this.dbName = dbName;
        this.startLsn = startLsn;
        this.deviceId = deviceId;
        this.logSequences = logManager.iterateLogSequences(dbName, startLsn);
        this.nextSequence = logSequences != null && logSequences.hasNext()
                ? (LogSequenceNumber) logSequences.next() : null;
    }

    @Override
    public boolean hasNext() {
        // Crosses files: an exhausted reader is closed and the next file opened, until an entry at
        // or after startLsn turns up or no files are left.
        while (pending == null) {
            if (reader == null && !openNextFile()) {
                return false;
            }
            try {
                if (!reader.hasNext()) {
                    closeReader();
                    continue;
                }
                // Taken before the read, so after a damaged entry currentOffset points at that
                // entry.
                currentOffset = reader.getOffset();
                LogEntry entry = reader.nextEntry();
                // Entries before startLsn are freed at once; with a null startLsn nothing is
                // skipped.
                if (startLsn != null && entry.getLsn().compareWith(startLsn) < 0) {
                    entry.free();
                    currentOffset = reader.getOffset();
                    continue;
                }
                entry.setDatabaseId(dbName);
                pending = entry;
            } catch (InvalidEntryException | ErrorResponseException e) {
                // Iterator methods cannot throw checked exceptions; the reader stays open for
                // close().
                throw new RuntimeException(e);
            }
        }
        return true;
    }

    @Override
    public LogEntry next() {
        // hasNext() reads at most one entry ahead; repeated calls keep the same pending entry.
        if (!hasNext()) {
            throw new NoSuchElementException(dbName + ": no log entry after " + currentPath + "@" + currentOffset);
        }
        LogEntry entry = pending;
        pending = null;
        // Once the entry is handed out, the offset moves to its end.
        currentOffset = reader.getOffset();
        return entry;
    }

    @Override
    public Iterator<LogEntry> iterator() {
        return this;
    }

    /**
     * Passes each record of the update entries left in the log to the visitor, in log order, with
     * the entry's LSN and the record's annotations; stops when the visitor returns true.
     */
    public void applyUpdates(UpdateVisitor visitor) {
        while (hasNext()) {
            LogEntry entry = next();
            try {
                if (entry instanceof UpdateLogEntry) {
                    for (Object o : ((UpdateLogEntry) entry).getRecords().getEntries()) {
                        IndexRecord2 record = (IndexRecord2) o;
                        if (visitor.visit(entry.getLsn(), record.getIndexId(), record.getKey(),
                                record.getValue(), record.getAnnotations())) {
                            return;
                        }
                    }
                }
            } finally {
                // The entry is freed after its records are visited, also when the visitor stops
                // early or throws.
                entry.free();
            }
        }
    }

    /** The log file of the next entry (of the last entry read, once the file is done). */
    public String getCurrentPath() {
        return currentPath;
    }

    /** The file offset of the next entry, i.e. the end of the last entry read. */
    public long getCurrentOffset() {
        return currentOffset;
    }

    private boolean openNextFile() {
        if (nextSequence == null) {
            return false;
        }
        LogSequenceNumber first = nextSequence;
        // The reader is limited to the next file's first LSN; for the last file nextSequence is
        // null, so there is no limit.
        nextSequence = logSequences.hasNext() ? (LogSequenceNumber) logSequences.next() : null;
        try {
            reader = logManager.createLogEntryIterator(dbName, first, nextSequence);
        } catch (ErrorResponseException e) {
            throw new RuntimeException(e);
        }
        currentPath = reader.getPath();
        // A newly opened file is read from its start.
        currentOffset = 0;
        return true;
    }

    private void closeReader() throws ErrorResponseException {
        try {
            reader.close();
        } catch (IOException e) {
            throw new ErrorResponseException(RPC.ErrorType.IO_ERROR, e);
        } finally {
            // Cleared even if close fails, so the next hasNext() opens the following file.
            reader = null;
        }
    }

    @Override
    public void close() throws ErrorResponseException {
        // An entry read ahead but never handed out is freed here.
        if (pending != null) {
            pending.free();
            pending = null;
        }
        if (reader != null) {
            closeReader();
        }
    }

    @Override
    public String toString() {
        return "(d:" + deviceId + ") log of " + dbName + " from " + startLsn + " at " + currentPath + "@" + currentOffset;
    }
}
