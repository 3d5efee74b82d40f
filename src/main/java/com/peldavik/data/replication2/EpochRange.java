/*
 * Hands out the counters reserved by EpochCounter.reserveRange, from startEpoch up to but
 * excluding rangeEnd, each packed with the owner's rangeSize as the high word. For example,
 * reserveRange(3) at counter 5 yields counters 5, 6 and 7, and a fourth call throws
 * IndexOutOfBoundsException.
 */
package com.peldavik.data.replication2;

/**
 * A range of versions reserved from an {@link EpochCounter}.
 */
class EpochRange implements ChecksumProvider {

    final EpochCounter owner;
    final int rangeEnd;
    final int startEpoch;
    final int endEpoch;
    int nextEpoch;

    EpochRange(EpochCounter owner, int rangeEnd, int startEpoch) {
        this.owner = owner;
        this.rangeEnd = rangeEnd;
        this.startEpoch = startEpoch;
        this.endEpoch = this.rangeEnd;
        this.nextEpoch = this.startEpoch;
    }

    @Override
    public long nextVersion() {
        if (nextEpoch == endEpoch) {
            throw new IndexOutOfBoundsException("Version range exhausted.");
        }
        return EpochCounter.packVersion(owner.rangeSize, nextEpoch++);
    }
}
