/*
 * Handles an external location lookup on behalf of a TaggingRequest. A live location is applied to
 * the parent's task, which then runs. A missing or deleted location, or a lookup error, fails the
 * task.
 */
package com.peldavik.copy;

import com.peldavik.proto.GLOBALCONFIGURATION;
import com.peldavik.proto.RPC;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.metadata.copy.CopyScheduler;
import com.peldavik.proto.GLOBALCONFIGURATION.ExternalStorageLocation;
import com.peldavik.proto.RPC.RPCHeader.ErrorResponse;
import com.peldavik.rpc.ErrorResponses;

class LocationLookupCallback extends Callback {

    final TaggingRequest parent;

    LocationLookupCallback(final TaggingRequest taggingRequest) {
        parent = taggingRequest;
    }

    public void handle(final GLOBALCONFIGURATION.ExternalStorageLocation location) {
        // A deleted location is counted in the metric here and then fails the task below.
        if ((location != null) && location.getDeleted()) {
            CopyScheduler.deletedLocationAccessMetric
                    .counter("external-location-id=" + parent.task.getExternalLocationId()).increment();
        }

        // A null location and a deleted one both end in entityNotFound.
        if ((location != null) && !location.getDeleted()) {
            parent.task.handleLocation(location);
            parent.task.run();
        } else {
            parent.task.fail(ErrorResponses.entityNotFound(
                    "External location " + parent.task.getExternalLocationId() + " cannot be found."));
        }
    }

    public void handleError(RPC.RPCHeader.ErrorResponse error) {
        parent.task.fail(error);
    }

    @Override
    public void handle(final Object result) {
        handle((GLOBALCONFIGURATION.ExternalStorageLocation) result);
    }

    @Override
    public void onError(final Object error) {
        handleError((RPC.RPCHeader.ErrorResponse) error);
    }
}
