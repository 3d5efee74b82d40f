package com.peldavik.b.f.log;

import com.peldavik.proto.DBDATAMODEL;
import com.peldavik.replication.log.LogSequenceNumber;
import com.peldavik.proto.DBDATAMODEL.EpochChangeLogRecord;
import com.peldavik.proto.DBDATAMODEL.EpochChangeLogRecord.Builder;

/**
 * Represents the transition of the current replication epoch.
 */
public class EpochChangeEntry extends LogEntry {
    private final /* @Nullable */ Long timestampMs; // device timestamp
    private final /* @NotNull */ LogSequenceNumber lastLsn;
    private final /* @Nullable */ Long primaryDeviceId2;
    private final long currentLogOffset;

    static final boolean $assertionsDisabled$ =
        !EpochChangeEntry.class.desiredAssertionStatus();

    /**
     * Creates a new epoch change record.
     *
     * @param currentOwner the owner of the database
     * @param currentDeviceId the device id of the owner of the database
     * @param currentDeviceTime the device time at <tt>currentDeviceId</tt>
     * @param recentLogSequenceNumber the recent log sequence number
     * @param currentLogOffset the current offset in the log file, or -1 if there is none.
     */
    public EpochChangeEntry(final String currentOwner,
            final Long /* @NotNull */ currentDeviceId,
            final Long /* @Nullable */ currentDeviceTime,
            final LogSequenceNumber recentLogSequenceNumber,
            long currentLogOffset) {
        super(currentOwner, currentDeviceId);
        timestampMs = currentDeviceTime;
        lastLsn = recentLogSequenceNumber;
        // The second primary device id is set from the same device id as the base class, so both
        // agree for locally created entries.
        primaryDeviceId2 = currentDeviceId;
        this.currentLogOffset = currentLogOffset;
    }

    protected EpochChangeEntry(
            final DBDATAMODEL.LogEntry logEntryProto) {
        super(logEntryProto);
        DBDATAMODEL.EpochChangeLogRecord epochChangeProto =
                logEntryProto.getEpochChangeRecord();
        // Both the primary device id and the timestamp may be absent in the record and then stay
        // null.
        primaryDeviceId2 =
                epochChangeProto.hasPrimaryDeviceId() ? epochChangeProto.getPrimaryDeviceId()
                        : null;
        timestampMs =
                epochChangeProto.hasTimestampMs() ? epochChangeProto.getTimestampMs() : null;
        lastLsn = new LogSequenceNumber(epochChangeProto.getLastLsn());
        // A record without an offset gets -1, the same marker the public constructor documents for
        // no offset.
        currentLogOffset = epochChangeProto.hasCurrentLogOffset() ? epochChangeProto.getCurrentLogOffset() : -1L;
    }

    @Override
    public boolean isSourceLsnAssigned() {
        return false;
    }

    @Override
    public LogSequenceNumber getSourceLsn() {
        return null;
    }

    @Override
    public void setSourceLsn(LogSequenceNumber resLsn) {
        // Epoch changes carry no source sequence number, so every source-sequence query other than
        // the getters fails instead of answering.
        throw new UnsupportedOperationException("epoch change requests must not be replicated asynchronously");
    }

    @Override
    public boolean isUpToSourceLsn(LogSequenceNumber currentSlave) {
        throw new UnsupportedOperationException("epoch change requests must not be replicated asynchronously");
    }

    @Override
    public boolean isSourceAtOrBeforeLsn(LogSequenceNumber id) {
        throw new UnsupportedOperationException("epoch change requests must not be replicated asynchronously");
    }

    /**
     * Returns the id of the primary device of the new epoch.
     *
     * @return the id of the primary device of the new epoch.
     */
    public Long getPrimaryDeviceId2() {
        return primaryDeviceId2;
    }

    /**
     * Returns the device time at primary device id.
     *
     * @return the device time at primary device id.
     */
    public Long getTimestampMs() {
        return timestampMs;
    }

    /**
     * Returns the last log sequence number of the new epoch.
     *
     * @return the last log sequence number of the new epoch.
     */
    public LogSequenceNumber getLastLsn() {
        return lastLsn;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public LogEntryType getEntryType() {
        return LogEntryType.EPOCH_CHANGE;
    }

    @Override
    public String describe() {
        // A primary device id of 0 or a missing timestamp is printed as 63 in place of the real
        // value.
        return super.describe() + "<" + "-" + lastLsn + " @ d:" + (primaryDeviceId != 0L ? primaryDeviceId : 63L) + " " +
                (timestampMs != null ? timestampMs.longValue() : 63L);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public /* @NotNull */String toString() {
        return describe();
    }

    @Override
    public boolean isUpToLsn(/* @Nullable */LogSequenceNumber lsn) {
        if (lsn == null) {
            lsn = LogSequenceNumber.ZERO;
        }

        // Only an exact match with the last sequence number counts; a null argument is compared as
        // ZERO.
        return lsn.equals(lastLsn);
    }

    /**
     * Returns if the epoch change record precedes the log entry
     * with sequence number <code>slaveSourceLsn</code>, when both
     * entries are in the same epoch.
     *
     * @param slaveSourceLsn
     *            the id of a succeeding entry in the epoch.
     * @return true if this entry precedes the entry with sequence
     *         number <code>slaveSourceLsn</code> in the same epoch.
     */
    public boolean precedesInEpoch(final LogSequenceNumber slaveSourceLsn) {
        // The argument must not be the epoch change's own last sequence number; with assertions
        // off that case returns false instead.
        if (!$assertionsDisabled$) {
            if (isUpToLsn(slaveSourceLsn)) {
                throw new AssertionError();
            }
        }

        // Entries in another epoch never count as preceded, even when their sequence number is
        // higher.
        return lastLsn.getEpochNo() == slaveSourceLsn.getEpochNo()
                && lastLsn.getSequenceNo() < slaveSourceLsn.getSequenceNo();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void addPayloadField() {
        final DBDATAMODEL.EpochChangeLogRecord.Builder epochLog =
                DBDATAMODEL.EpochChangeLogRecord
                        .newBuilder()
                        .setLastLsn(lastLsn.toProto());
        // The inherited primary device id is compared with -1 here but with 0 in describe, so 0 is
        // still written.
        if (primaryDeviceId != -1) {
            epochLog.setPrimaryDeviceId(primaryDeviceId);
        }
        // An offset of -1 means none and is left out, so it reads back as -1 and hasLogOffset
        // stays false.
        if (currentLogOffset != -1) {
            epochLog.setCurrentLogOffset(currentLogOffset);
        }
        if (timestampMs != null) {
            epochLog.setTimestampMs(timestampMs);
        }
        final DBDATAMODEL.EpochChangeLogRecord epochChangeProto =
                epochLog.build();
        // field 7 of the log entry holds the epoch change record
        messageBuilder.addField(
                7,
                epochChangeProto);
    }

    @Override
    public boolean hasLogOffset() {
        return currentLogOffset != -1;
    }

    @Override
    public long getLogOffset() {
        return currentLogOffset;
    }
}
