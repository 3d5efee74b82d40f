/*
 * Renders one log entry as text and decides whether the text is returned. format writes a header
 * with offset, size, LSN and type, then type-specific details. For UPDATE and DB_CREATE entries,
 * each index record is described through DatabaseLogDumpTool.describeKey and passed to the
 * optional listener. The entry is freed once it has been written. The text is then dropped if the
 * newest atime, ctime or mtime seen falls outside minLsn..maxLsn, or if the filters, matched as
 * plain substrings of the whole text, don't match.
 */
package com.peldavik.metadata.dump;

import com.peldavik.proto.MRCDATAMODEL;
import com.google.common.base.Charsets;
import com.peldavik.database2.IndexRecord2;
import com.peldavik.b.f.log.DatabaseCreateEntry;
import com.peldavik.b.f.log.EpochChangeEntry;
import com.peldavik.b.f.log.LogEntry;
import com.peldavik.b.f.log.ReplicaAddLogEntry;
import com.peldavik.b.f.log.ReplicaRemoveLogEntry;
import com.peldavik.b.f.log.UpdateLogEntry;
import com.peldavik.proto.MRCDATAMODEL.PosixAttributes;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;

public class LogRecordDumper implements RecordFormatter {
    private final RecordDumpListener listener;
    /**
     * An empty array turns filtering off; each filter is a case-sensitive substring test, and a
     * null array fails in format.
     */
    private final String[] filters;
    private final boolean matchAll;
    /**
     * These bounds are compared with the largest file timestamp of the entry, not with its LSN;
     * both ends are inclusive.
     */
    private final long minLsn;
    private final long maxLsn;

    /**
     * @param filters
     *            array of filters that entries will be matched against
     * @param matchAll
     *            if true all filters will be applied to the record (AND filter),
     *            if false only one filter has to match the record (OR filter)
     * @param listener
     *            optional listener to get access to additional information about
     *            the record
     */
    public LogRecordDumper(String[] filters, boolean matchAll, long minLsn, long maxLsn, RecordDumpListener listener) {
        super();
        this.listener = listener;
        this.filters = filters;
        this.minLsn = minLsn;
        this.maxLsn = maxLsn;
        this.matchAll = matchAll;
    }

    @Override
    public String format(long offset, LogEntry entry) throws UnsupportedEncodingException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // Output goes to an in-memory buffer as UTF-8 and is decoded with the same charset below.
        PrintStream ps = new PrintStream(baos, false, StandardCharsets.UTF_8.name());

        ps.println("offset=" + offset + " total_length=" + entry.getSerializedSize()
                + "  LSN=" + entry.getLsn()
                + (entry.getSourceLsn() != null ? "  source LSN=" + entry.getSourceLsn() : "")
                + "  type=" + entry.getEntryType()
                + (entry.hasPrimaryDeviceId() ? " primary_device_id=" + entry.getPrimaryDeviceId() : ""));
        // Stays 0 for every type except UPDATE, and for UPDATE records without attributes, so such
        // entries pass the time check only when minLsn <= 0 <= maxLsn.
        long lastModificationTime = 0;
        switch (entry.getEntryType()) {
        case EPOCH_CHANGE:
            EpochChangeEntry epochChangeLogEntry = (EpochChangeEntry) entry;
            // The primary device id and the timestamp are optional and printed only when present.
            if (epochChangeLogEntry.getPrimaryDeviceId2() != null) {
                ps.println("primaryDeviceId=" + epochChangeLogEntry.getPrimaryDeviceId2());
            }
            if (epochChangeLogEntry.getTimestampMs() != null) {
                ps.println("timestampMs=" + epochChangeLogEntry.getTimestampMs());
            }
            ps.println("lastLsnFromPreviousEpoch=" + epochChangeLogEntry.getLastLsn());
            ps.println("logFileLengthBeforeWrite=" + epochChangeLogEntry.getLogOffset());
            break;
        case REPLICA_ADD:
            ReplicaAddLogEntry replicaAddLogEntry = (ReplicaAddLogEntry) entry;
            ps.println("d=" + replicaAddLogEntry.getAddedReplicaUuid()
                    + " v=" + replicaAddLogEntry.getVersion());
            break;
        case REPLICA_REMOVE:
            ReplicaRemoveLogEntry replicaRemoveLogEntry = (ReplicaRemoveLogEntry) entry;
            ps.println("d=" + replicaRemoveLogEntry.getRemovedReplicaUuid()
                    + " v=" + replicaRemoveLogEntry.getVersion());
            break;
        case UPDATE:
            if (((UpdateLogEntry) entry).isCheckpoint()) {
                ps.println("triggered checkpoint");
            }
            for (IndexRecord2 r : ((UpdateLogEntry) entry).getRecords().getEntries()) {
                // A record that fails to parse prints its error and stack trace into the output,
                // and the loop goes on with the next record.
                try {
                    FormattedRecord record = DatabaseLogDumpTool.describeKey(r.getIndexId(), r.getKey(), r.getValue(), true);
                    MRCDATAMODEL.PosixAttributes pA = record.attributes;
                    if (pA != null) {
                        // Keeps the largest of atime, ctime and mtime over all records; e.g. a
                        // record with atime 5, ctime 9 and mtime 7 raises it to 9 if it was lower.
                        lastModificationTime = Math.max(lastModificationTime, Math.max(pA.getAtime(),
                                Math.max(pA.getCtime(), pA.getMtime())));
                    }
                    ps.println(record);
                    if (listener != null) {
                        listener.onRecord(r, ps);
                    }
                } catch (Exception ex) {
                    ps.println("ERROR: could not parse record: " + ex);
                    ex.printStackTrace(ps);
                }
            }
            break;
        case DB_CREATE:
            DatabaseCreateEntry dbCreateLogEntry = (DatabaseCreateEntry) entry;
            ps.println("replicaSet=" + dbCreateLogEntry.getReplicaSet());
            for (IndexRecord2 r : dbCreateLogEntry.getInitialRecords().getEntries()) {
                try {
                    FormattedRecord record = DatabaseLogDumpTool.describeKey(r.getIndexId(), r.getKey(), r.getValue(), true);
                    ps.println(record);
                    if (listener != null) {
                        listener.onRecord(r, ps);
                    }
                } catch (Exception ex) {
                    ps.println("ERROR: could not parse record: " + ex);
                    ex.printStackTrace(ps);
                }
            }
            break;
        default:
            break;
        }
        // Freed only after every field has been read; the entry must not be used past this point.
        entry.free();
        ps.println("----------------------------------------------");
        if (listener != null) {
            // The listener sees the end of the entry even when the checks below discard its text.
            listener.onEntryEnd(ps);
        }
        // Example: with minLsn 100 and maxLsn 200, a newest time of 150 keeps the entry, while 0
        // from a non-UPDATE entry drops it.
        if (lastModificationTime < minLsn || lastModificationTime > maxLsn) {
            return null;
        }

        String stringBuilderContent = new String(baos.toByteArray(), Charsets.UTF_8.name());
        // With no filters, every entry inside the time range is returned.
        if (filters.length == 0) {
            return stringBuilderContent;
        }
        // In AND mode, one missing substring drops the entry; in OR mode, the first substring
        // found returns it.
        if (matchAll) {
            boolean allFiltersFound = true;
            for (String filter : filters) {
                if (!stringBuilderContent.contains(filter)) {
                    allFiltersFound = false;
                    break;
                }
            }
            return allFiltersFound ? stringBuilderContent : null;
        } else {
            for (String filter : filters) {
                if (stringBuilderContent.contains(filter)) {
                    return stringBuilderContent;
                }
            }
            return null;
        }
    }
}
