/*
 * Outcome of one state pull: a status, the LSN reached and, depending on the status, a log path
 * and offset to continue from or a sub-path for an aborted pull. Instances are created only
 * through the static factories.
 */
package com.peldavik.replication.state;

import com.peldavik.replication.log.LogSequenceNumber;

public class FetchResult {
    private final PullStatus state;
    private final String subPath;
    private final LogSequenceNumber lsn;
    private final String path;
    private final long offset;

    private FetchResult(PullStatus state, LogSequenceNumber lsn, String path,
            long offset, String subPath) {
        this.state = state;
        this.lsn = lsn;
        this.path = path;
        this.offset = offset;
        this.subPath = subPath;
    }

    @Override
    public String toString() {
        // Path and offset are shown as path:offset and the sub-path with a leading slash. Absent
        // parts are left out, for example "FETCH_MORE (at lsn) log:42".
        return state.toString() + " (at " + lsn + ") "
                + (path != null ? path + ":" + offset : "")
                + (subPath != null ? "/" + subPath : "");
    }

    public PullStatus getState() {
        return state;
    }

    public String getSubPath() {
        return subPath;
    }

    public LogSequenceNumber getLsn() {
        return lsn;
    }

    public String getPath() {
        return path;
    }

    public long getOffset() {
        return offset;
    }

    public boolean hasPath() {
        return path != null;
    }

    public static FetchResult okResult(LogSequenceNumber lsn) {
        // A -1 offset and a null path mean there is no position, which hasPath reports.
        return new FetchResult(PullStatus.OK, lsn, null, -1, null);
    }

    public static FetchResult fetchMoreResult(LogSequenceNumber lsn) {
        return new FetchResult(PullStatus.FETCH_MORE, lsn, null, -1, null);
    }

    public static FetchResult fetchMoreAtPath(String path, long offset,
            LogSequenceNumber lsn) {
        return new FetchResult(PullStatus.FETCH_MORE, lsn, path, offset, null);
    }

    public static FetchResult abortedResult(String subPath) {
        // An aborted result carries no LSN, so getLsn returns null.
        return new FetchResult(PullStatus.ABORTED, null, null, -1, subPath);
    }
}
