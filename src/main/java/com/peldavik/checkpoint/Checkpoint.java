/*
 * Immutable description of one database checkpoint: its LSN, a list of sources, the protobuf
 * header written with it and a creation timestamp. Checkpoints are ordered by LSN first and then
 * by their source lists, and the header also supplies the last source LSN.
 */
package com.peldavik.checkpoint;

import com.peldavik.proto.DBDATAMODEL;
import com.google.common.collect.ImmutableList;
import com.peldavik.replication.log.LogSequenceNumber;
import com.peldavik.proto.DBDATAMODEL.CheckpointHeader;

import java.util.List;

/**
 * Describes a checkpoint of a database.
 *
 */
public class Checkpoint implements Comparable {

    private final LogSequenceNumber lsn;
    private final List sources;
    private final DBDATAMODEL.CheckpointHeader header;
    private final long timestampMs;

    /**
     * EMPTY pairs LSN ZERO with a null header, which is the only combination the constructor's
     * assertion accepts without a header.
     */
    public static Checkpoint EMPTY = new Checkpoint(LogSequenceNumber.ZERO, ImmutableList.of(), null, 0L);

    public Checkpoint(
            LogSequenceNumber lsn,
            List sources,
            DBDATAMODEL.CheckpointHeader header,
            long timestampMs) {
        assert lsn != null;
        assert header != null || lsn.equals(LogSequenceNumber.ZERO) : "Missing header for checkpoint with LSN: " + lsn;
        this.lsn = lsn;
        this.sources = sources;
        this.header = header;
        this.timestampMs = timestampMs;
    }

    public LogSequenceNumber getLsn() {
        return lsn;
    }

    public LogSequenceNumber getLastSourceLsn() {
        // A header-less checkpoint, which must have LSN ZERO, reports ZERO as its last source LSN
        // instead of reading the header.
        return header == null ? LogSequenceNumber.ZERO : new LogSequenceNumber(header.getLastSourceLsn());
    }

    public List getSources() {
        return sources;
    }

    public DBDATAMODEL.CheckpointHeader getHeader() {
        return header;
    }

    public long getTimestampMs() {
        return timestampMs;
    }

    public int compareWith(Checkpoint cp) {
        int d = lsn.compareWith(cp.lsn);
        if (d != 0) {
            return d;
        }
        // Checkpoints with equal LSNs compare equal when their source lists are equal, and
        // otherwise by the lists' hash codes.
        return sources.equals(cp.sources) ? 0 : Integer.compare(sources.hashCode(), cp.sources.hashCode());
    }

    @Override
    public String toString() {
        return lsn + "/" + sources;
    }

    @Override
    public int compareTo(Object other) {
        // The argument is cast, so comparing with anything other than a Checkpoint throws
        // ClassCastException.
        return compareWith((Checkpoint) other);
    }
}
