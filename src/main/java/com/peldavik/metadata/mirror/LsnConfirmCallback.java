/*
 * Completion callback for the LSN confirmation RPC that VolumeRegistration sends: it frees the
 * registration's single in-flight slot and logs a warning if the response carries an error.
 */
package com.peldavik.metadata.mirror;

import com.peldavik.foundation.PBRPCException;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.foundation.pbrpc.client.ResponseCallback;
import com.peldavik.foundation.pbrpc.client.RpcControl;
import com.peldavik.replication.log.LogSequenceNumber;

class LsnConfirmCallback implements ResponseCallback {

    final VolumeRegistration registration;
    final LogSequenceNumber lsn;

    LsnConfirmCallback(VolumeRegistration registration, LogSequenceNumber lsn) {
        this.registration = registration;
        this.lsn = lsn;
    }

    @Override
    public void handleResponse(RpcControl ctl) {
        // The flag is cleared before the response is inspected, so a failed confirmation still
        // lets the next update be sent.
        assert registration.inFlight.get();
        registration.inFlight.set(false);
        try {
            ctl.getResponse();
        } catch (PBRPCException e) {
            Logging.logMessage(Logging.LEVEL_WARN, this,
                    "Could not confirm LSN %s of mirror %s at volume %s", lsn,
                    registration.mirrorVolumeUuid.toStringUtf8(),
                    registration.volumeUuid.toStringUtf8());
        }
    }
}
