/*
 * Copies the given ConvertFileResponse with changeApplied taken from the result. Only a Boolean
 * true counts, so null or any other object gives false.
 */
package com.peldavik.maintenance;

import com.google.protobuf.Message;
import com.peldavik.proto.REMOTEMAINTENANCE;

/**
 * Passes the client's changeApplied flag on in the ConvertFileResponse.
 */
class ConvertFileResultMapper implements OperationCallback {
    final RemoteMaintenanceService service;

    ConvertFileResultMapper(RemoteMaintenanceService service) {
        this.service = service;
    }

    @Override
    public Message toResponse(Message response, Object result) {
        return ((REMOTEMAINTENANCE.ConvertFileResponse) response).toBuilder()
                .setChangeApplied(Boolean.TRUE.equals(result))
                .build();
    }
}
