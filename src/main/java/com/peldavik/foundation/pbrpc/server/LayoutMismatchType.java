package com.peldavik.foundation.pbrpc.server;

/**
 * The slots of a request's timing record ({@link RequestTimings}): the request's ids and
 * timestamps, then the time spent in each stage, in nanoseconds. The stages from OTHER_QUEUING up
 * to LAST_ELEMENT add up to the known part of the total.
 */
public enum LayoutMismatchType {
    INTERFACE_ID(0),
    PROC_ID(1),
    START(2),
    END(3),
    TOTAL(4),
    OTHER_QUEUING(5),
    DISK_IO(6),
    IO_QUEUE(7),
    ORDERING(8),
    SOCKET_READ(9),
    RPC_OUT_QUEUE(10),
    SOCKET_WRITE(11),
    OTHER(12),
    /** Number of slots; not a slot itself. */
    LAST_ELEMENT(13),
    /** Time that is not recorded. */
    IGNORE(-1);

    /**
     * Position in the timing record. LAST_ELEMENT's 13 is the record length, and IGNORE's -1 is
     * not a position, so it must not be used as an index.
     */
    final int index;

    LayoutMismatchType(int index) {
        this.index = index;
    }

    public int getIndex() {
        return index;
    }
}
