package com.peldavik.placement;

import com.peldavik.f.volumeprogress.PlacementEvent;
import com.peldavik.maintenance.FileStripe;
import com.peldavik.proto.FILEDATAMODEL;

/**
 * The state of the corrections of one stripe ({@link ReplicaCorrectionTask}), handed to the
 * {@link SegmentPlacer} when they are done: the stripe, its latest storage descriptor and how the
 * corrections ended.
 */
class PlacementState {
    final FileStripe stripe;
    /**
     * Not final: replaced as corrections yield newer descriptors, so getReplicaSet follows the
     * latest one.
     */
    FILEDATAMODEL.FileStorageDescriptor descriptor;
    boolean skipped;
    boolean unavailable;
    PlacementEvent code;
    String errorMessage;

    PlacementState(FileStripe stripe, FILEDATAMODEL.FileStorageDescriptor descriptor) {
        this.stripe = stripe;
        this.descriptor = descriptor;
        // Starts as OK, not skipped, not unavailable and without an error message; the corrections
        // set these fields.
        code = PlacementEvent.OK;
    }

    FileStripe getStripe() {
        return stripe;
    }

    FILEDATAMODEL.FileStorageDescriptor getDescriptor() {
        return descriptor;
    }

    /** The stripe's replica set in the latest descriptor. */
    FILEDATAMODEL.ReplicaSet getReplicaSet() {
        // Resolved against the current descriptor on every call, not cached.
        return stripe.getReplicaSet(descriptor);
    }

    boolean isSkipped() {
        return skipped;
    }

    boolean isUnavailable() {
        return unavailable;
    }

    PlacementEvent getCode() {
        return code;
    }

    String getErrorMessage() {
        return errorMessage;
    }
}
