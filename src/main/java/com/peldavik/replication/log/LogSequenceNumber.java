package com.peldavik.replication.log;

import com.peldavik.proto.DBDATAMODEL;

/**
 * Orders first by epoch, then by sequence number, so any LSN of a later epoch is greater
 * regardless of its sequence number; for example 3:1 is after 2:900.
 */
public class LogSequenceNumber implements Comparable<LogSequenceNumber> {
    public static final int UNSET_EPOCH = -1;

    public static final LogSequenceNumber ZERO = new LogSequenceNumber(0, 0L);
    /**
     * Position of a database with no checkpoint and an empty log; the same object as ZERO, since a
     * missing checkpoint (Checkpoint.EMPTY) reports ZERO and callers compare by identity.
     */
    public static final LogSequenceNumber INITIAL = ZERO;
    /**
     * Marks a database whose checkpoints and logs have been purged; it lies before every LSN of a
     * database (no epoch).
     */
    public static final LogSequenceNumber PURGED = new LogSequenceNumber(UNSET_EPOCH, 0L);
    /**
     * Upper bound for comparisons; next() on MAX overflows the sequence number to Long.MIN_VALUE.
     */
    public static final LogSequenceNumber MAX = new LogSequenceNumber(Integer.MAX_VALUE, Long.MAX_VALUE);

    private final int epochNo;
    private final long sequenceNo;
    private final String text;

    public LogSequenceNumber(int epochNo, long sequenceNo) {
        this.epochNo = epochNo;
        this.sequenceNo = sequenceNo;
        // Formatted once here so toString() stays cheap, for example "2:17".
        this.text = epochNo + ":" + sequenceNo;
    }

    public LogSequenceNumber(DBDATAMODEL.LogSequenceNumber proto) {
        this(proto.getEpochNo(), proto.getSequenceNo());
    }

    public int getEpochNo() {
        return epochNo;
    }

    public long getSequenceNo() {
        return sequenceNo;
    }

    public LogSequenceNumber next() {
        return new LogSequenceNumber(epochNo, sequenceNo + 1L);
    }

    /**
     * The LSN with an unset epoch ({@link #UNSET_EPOCH}) taken as epoch 0, for comparison with
     * LSNs that always carry one.
     */
    public LogSequenceNumber normalized() {
        return epochNo == UNSET_EPOCH ? new LogSequenceNumber(0, sequenceNo) : this;
    }

    /**
     * Only true within one epoch: 3:0 is not immediately after 2:5.
     */
    public boolean isImmediatelyAfter(LogSequenceNumber other) {
        return epochNo == other.epochNo && sequenceNo == other.sequenceNo + 1L;
    }

    public boolean isAtOrAfter(LogSequenceNumber other) {
        return epochNo > other.epochNo || (epochNo == other.epochNo && sequenceNo >= other.sequenceNo);
    }

    public int compareWith(LogSequenceNumber other) {
        if (epochNo > other.epochNo) return 1;
        if (epochNo < other.epochNo) return -1;
        if (sequenceNo > other.sequenceNo) return 1;
        if (sequenceNo < other.sequenceNo) return -1;
        return 0;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof LogSequenceNumber) {
            return ((LogSequenceNumber) obj).epochNo == epochNo && ((LogSequenceNumber) obj).sequenceNo == sequenceNo;
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        // Truncates the sequence number to int; equal LSNs still hash equally, which is all equals
        // requires.
        return (int) sequenceNo + epochNo;
    }

    @Override
    public String toString() {
        return text;
    }

    public DBDATAMODEL.LogSequenceNumber toProto() {
        return DBDATAMODEL.LogSequenceNumber.newBuilder()
                .setEpochNo(epochNo)
                .setSequenceNo(sequenceNo)
                .build();
    }

    @Override
    public int compareTo(LogSequenceNumber o) {
        return compareWith(o);
    }
}
