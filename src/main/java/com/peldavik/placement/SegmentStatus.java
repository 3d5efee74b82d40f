/*
 * Holds the mutable result of one segment placement. SegmentPlacer and its callbacks share it, and
 * it goes to the final callback. It starts with code OK and the file's storage descriptor. The
 * skipped, unavailable, incomplete and notFound flags are set independently of the code.
 */
package com.peldavik.placement;

import com.peldavik.proto.FILEDATAMODEL;
import com.peldavik.f.volumeprogress.PlacementEvent;
import com.peldavik.proto.FILEDATAMODEL.FileStorageDescriptor;

/**
 * Segment placement status
 */
class SegmentStatus {
    FILEDATAMODEL.FileStorageDescriptor descriptor;
    boolean skipped;
    boolean unavailable;
    boolean incomplete;
    boolean notFound;
    PlacementEvent code;
    String errorMessage;

    SegmentStatus(FILEDATAMODEL.FileStorageDescriptor descriptor){
        this.descriptor = descriptor;
        code = PlacementEvent.OK;
    }

    boolean isSkipped() {
        return skipped;
    }

    boolean isUnavailable() {
        return unavailable;
    }

    boolean isIncomplete() {
        return incomplete;
    }

    boolean isNotFound() {
        return notFound;
    }

    PlacementEvent getCode() {
        return code;
    }

    String getErrorMessage() {
        return errorMessage;
    }

    FILEDATAMODEL.FileStorageDescriptor getDescriptor() {
        return descriptor;
    }

    final void updateDescriptor(FILEDATAMODEL.FileStorageDescriptor descriptor) {
        // Only a strictly newer layout version replaces the held descriptor, so a late response
        // with an equal or older layout is ignored. For example, a held version 5 stays when
        // version 5 arrives.
        if(descriptor.getFileLayout().getVersion() > this.descriptor.getFileLayout().getVersion()) {
            // replace
            this.descriptor = descriptor;
        }
    }
}
