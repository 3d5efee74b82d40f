/*
 * Turns the outcome of a segment consistency check into the final CheckConsistencyResponse. The
 * result object is read as a JniEcError. Only the code CONSISTENCY_CHECK_SEGMENT_INCONSISTENT
 * marks the segment INCONSISTENT and is logged as a warning. The request supplies the offset,
 * volume and file named in that warning.
 */
package com.peldavik.maintenance;

import com.google.protobuf.Message;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.proto.JNI;
import com.peldavik.proto.REMOTEMAINTENANCE;

/**
 * Maps the client's consistency error (empty when the segment is consistent) to the result of a
 * CheckConsistencyResponse.
 */
class CheckConsistencyResultMapper implements OperationCallback {
    final RemoteMaintenanceService service;
    final REMOTEMAINTENANCE.CheckConsistencyRequest request;

    CheckConsistencyResultMapper(RemoteMaintenanceService service,
            REMOTEMAINTENANCE.CheckConsistencyRequest request) {
        this.service = service;
        this.request = request;
    }

    @Override
    public Message toResponse(Message response, Object result) {
        // The cast throws ClassCastException if the result is neither a JniEcError nor null.
        JNI.JniEcError error = (JNI.JniEcError) result;
        REMOTEMAINTENANCE.CheckConsistencyResponse.Result consistency =
                REMOTEMAINTENANCE.CheckConsistencyResponse.Result.CONSISTENT;
        // A null error, or an error with any other code, leaves the default CONSISTENT.
        if (error != null && error.getEcErrorCode()
                == JNI.JniEcError.EcErrorCode.CONSISTENCY_CHECK_SEGMENT_INCONSISTENT) {
            Logging.logMessage(Logging.LEVEL_WARN, service, "segment at %d of file %s:%d is inconsistent: %s",
                    request.getSegmentOffset(), request.getVolumeId(), request.getFileId(),
                    error.getMessage());
            consistency = REMOTEMAINTENANCE.CheckConsistencyResponse.Result.INCONSISTENT;
        }
        return ((REMOTEMAINTENANCE.CheckConsistencyResponse) response).toBuilder()
                .setResult(consistency)
                .build();
    }
}
