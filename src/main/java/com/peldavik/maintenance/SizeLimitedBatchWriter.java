package com.peldavik.maintenance;

import com.peldavik.proto.MAINTENANCEAPI;
import com.peldavik.systemstate.TaskRecord;
import com.peldavik.proto.MAINTENANCEAPI.DumpPersistentTaskStatesResponse.Builder;
import com.peldavik.systemstate.TaskVisitor;

/**
 * Collects task records into a response until adding the next one would exceed the byte budget.
 */
class SizeLimitedBatchWriter implements TaskVisitor {

    final MaintenanceApiImpl api;

    SizeLimitedBatchWriter(
                MaintenanceApiImpl api,
                int maxBytes,
                MAINTENANCEAPI.DumpPersistentTaskStatesResponse.Builder responseBuilder) {
        super();
        this.api = api;
        this.maxBytes = maxBytes;
        this.responseBuilder = responseBuilder;
    }

    // Returning true stops the scan once the next record would exceed the size limit.
    @Override
    public boolean accept(TaskRecord record) {
        // A record that alone exceeds the limit stops the scan even on an empty batch, so nothing
        // is written for it.
        if (usedBytes + record.getSerializedSize() > maxBytes) {
            return true;
        }
        usedBytes += record.getSerializedSize();
        record.writeTo(responseBuilder);
        return false;
    }

    /**
     * Sum of serialized sizes already written; never exceeds maxBytes.
     */
    int usedBytes;
    final int maxBytes;
    final MAINTENANCEAPI.DumpPersistentTaskStatesResponse.Builder responseBuilder;
}
