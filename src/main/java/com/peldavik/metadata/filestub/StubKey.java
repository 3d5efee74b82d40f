/*
 * Orders pending stubs first by log sequence number and then by file id, so the first element of a
 * sorted set of keys is a stub with the lowest LSN. Equality and hashing use the same two fields.
 */
package com.peldavik.metadata.filestub;

import com.peldavik.replication.log.LogSequenceNumber;

class StubKey implements Comparable<StubKey> {

    final LogSequenceNumber lsn;
    final long fileId;

    StubKey(LogSequenceNumber lsn, long fileId) {
        this.lsn = lsn;
        this.fileId = fileId;
    }

    public int compareKeys(StubKey other) {
        int lsnRes = lsn.compareWith(other.lsn);
        // Example: keys (lsn 5, file 9) and (lsn 5, file 3) have equal LSNs, so the file ids
        // decide and (5, 3) sorts first. TreeSet add and remove find keys with this comparison,
        // not with equals.
        return lsnRes == 0 ? Long.compare(fileId, other.fileId) : lsnRes;
    }

    @Override
    public int hashCode() {
        return lsn.hashCode() + Long.hashCode(fileId);
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        } else if (!(o instanceof StubKey)) {
            return false;
        }
        StubKey other = (StubKey) o;
        return other.lsn.equals(this.lsn) && other.fileId == fileId;
    }

    @Override
    public int compareTo(StubKey other) {
        return compareKeys(other);
    }
}
