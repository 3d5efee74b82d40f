/*
 * Checks that ResetEcFileHandler's allowed access modes for a reset request rule out a read-only
 * capability. Checks.checkCapability, given those modes, must throw an ErrorResponseException of
 * type CAPABILITY_INVALID.
 */
package com.peldavik.data.replication;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.proto.FILEDATAMODEL;
import com.peldavik.proto.RPC;
import com.peldavik.proto.STORAGESERVICE;
import java.util.Collections;
import org.junit.jupiter.api.Test;

/** Resetting an erasure-coded file changes its data, so it needs a writable capability. */
public class ResetEcFileHandlerTest {

    @Test
    public void readOnlyCapabilityIsRejected() {
        // buildPartial skips protobuf's required-field check, so only the access mode needs to be
        // set.
        FILEDATAMODEL.FileAccessCapability readOnly = FILEDATAMODEL.FileAccessCapability.newBuilder()
                .setAccessMode(FILEDATAMODEL.FileAccessCapability.Mode.READ_ONLY).buildPartial();
        // A reset request carrying only a truncate epoch is enough for the handler to derive its
        // modes.
        STORAGESERVICE.StorageServiceRequest request = STORAGESERVICE.StorageServiceRequest.newBuilder()
                .setResetEcFileRequest(STORAGESERVICE.ResetEcFileRequest.newBuilder().setTruncateEpoch(1))
                .buildPartial();
        // The handler is built with an empty map, because allowedAccessModes here needs nothing
        // from it.
        ResetEcFileHandler handler = new ResetEcFileHandler(Collections.emptyMap());

        // The check runs on the modes the handler allows for this request, so the request's
        // content decides the outcome.
        ErrorResponseException e = assertThrows(ErrorResponseException.class,
                () -> Checks.checkCapability(readOnly, handler.allowedAccessModes(request)));
        assertEquals(RPC.ErrorType.CAPABILITY_INVALID, e.getErrorType());
    }
}
