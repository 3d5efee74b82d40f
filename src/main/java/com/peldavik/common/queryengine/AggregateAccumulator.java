package com.peldavik.common.queryengine;

import com.google.protobuf.ByteString;

/** Accumulates the values of one aggregated property of a group. */
public interface AggregateAccumulator {

    /** Adds a file's value; null when the file has none. */
    void add(Long value);

    /** The aggregate as a result column. */
    ByteString getResult();
}
