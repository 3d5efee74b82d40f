/*
 * Turns one update log entry into a line describing a file deletion, or returns null. format scans
 * the entry's index records and tracks the newest of atime, ctime and mtime. It keeps the size,
 * owner and group from any record whose attributes show zero links, and the name from a removed
 * directory-tree record. A line is produced only when both signs appear, the newest timestamp
 * falls within the range, and a name was found. The path is rebuilt through resolvePath over the
 * shared directory map.
 */
package com.peldavik.metadata.dump;

import com.google.protobuf.InvalidProtocolBufferException;
import com.peldavik.b.f.log.LogEntry;
import com.peldavik.b.f.log.LogEntryType;
import com.peldavik.b.f.log.UpdateLogEntry;
import com.peldavik.database2.IndexRecord2;
import com.peldavik.proto.MRCDATAMODEL.PosixAttributes;
import com.peldavik.util.IsoTimestamp;

import java.util.Map;

/**
 * Provides basic functionality to filter for given time ranges and to emit file deletion events.
 * Used for --deletions.
 */
public class TimeRangeFilter implements RecordFormatter {
    /**
     * Directory ID to directory key, built by collectDirectories before any entry is formatted;
     * only read here.
     */
    private final Map<Long, NamedValue> directoryMap;
    private final long fromTimestamp;
    private final long toTimestamp;

    public TimeRangeFilter(Map<Long, NamedValue> directoryMap, long fromTimestamp, long toTimestamp) {
        this.directoryMap = directoryMap;
        this.fromTimestamp = fromTimestamp;
        this.toTimestamp = toTimestamp;
    }

    @Override
    public String format(long offset, LogEntry entry) throws InvalidProtocolBufferException {
        if (entry.getEntryType() != LogEntryType.UPDATE) {
            return null;
        }

        boolean hasDeletion = false;
        // Unix seconds; multiplied by 1000 for IsoTimestamp when the line is built.
        long newestTimestamp = 0;

        NamedValue deletedName = null;
        long size = 0;
        String fileOwner = null, fileGroup = null;
        boolean isDeletion = false;

        for (IndexRecord2 record : ((UpdateLogEntry) entry).getRecords().getEntries()) {
            FormattedRecord formatResult = DatabaseLogDumpTool.describeKey(record.getIndexId(), record.getKey(), record.getValue(), true);
            final PosixAttributes attrs = formatResult.attributes;
            if (attrs != null) {
                newestTimestamp = Math.max(newestTimestamp, Math.max(attrs.getAtime(), Math.max(attrs.getCtime(), attrs.getMtime())));
                // A record without an nlinks field does not count as a deletion, even if its size
                // and times are present.
                if (attrs.hasNlinks() && (attrs.getNlinks() == 0)) {
                    hasDeletion = true;

                    // If several records show zero links, the last one's size, owner and group are
                    // reported.
                    size = attrs.getSize();
                    fileOwner = attrs.getOwner();
                    fileGroup = attrs.getGroup();
                }
            }

            // Directory tree entry (v1 or v2) removed
            if (((record.getIndexId() == 1)
                    || (record.getIndexId() == 5))
                    && (record.getValue() == null)) {
                isDeletion = true;
                // Removed records have no value, so their attributes are null and only the key
                // supplies the parent ID and name.
                if (formatResult.key.suffix != null) {
                    deletedName = formatResult.key;
                }
            }
        }

        if (!isDeletion || !hasDeletion) {
            return null;
        }
        // Both bounds are inclusive: with from=100 and to=200, timestamps 100 and 200 are kept and
        // 201 is dropped.
        if ((newestTimestamp < fromTimestamp) || (newestTimestamp > toTimestamp)) {
            return null;
        }
        if (deletedName == null) {

            return null;
        }
        final String path = DatabaseLogDumpTool.resolvePath(deletedName.number, directoryMap);
        // For a file directly under the root, resolvePath returns "", so the path prints as
        // "/name"; a newest timestamp of 1000 is passed as 1000000 milliseconds.
        return IsoTimestamp.getIsoTimestamp(newestTimestamp * 1000) + " (" + newestTimestamp + "): " + path + "/" + deletedName.suffix + ", size=" + size + ", file_owner=" + fileOwner + ", owning_group=" + fileGroup;
    }
}
