/*
 * Each comparison wraps both raw LSNs in a new LogSequenceNumber and defers to compareWith, so the
 * sort order is exactly the order that type defines.
 */
package com.peldavik.replication.state;

import com.peldavik.proto.DBREPLICATION;
import com.peldavik.replication.log.LogSequenceNumber;

import java.util.Comparator;

/**
 * Orders remote checkpoint descriptors by their LSN.
 */
class CheckpointOrderComparator implements Comparator<DBREPLICATION.GetStateResponse.CheckpointDescriptor> {

    @Override
    public int compare(DBREPLICATION.GetStateResponse.CheckpointDescriptor a,
            DBREPLICATION.GetStateResponse.CheckpointDescriptor b) {
        return new LogSequenceNumber(a.getLsn()).compareWith(new LogSequenceNumber(b.getLsn()));
    }
}
