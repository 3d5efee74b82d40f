/*
 * Reads the reply to a volume lookup by uuid and reports that volume's deleted flag to the wrapped
 * callback. The reply is cast to GetVolumesResponse; exactly one entry yields onSuccess with its
 * flag, any other count yields an entity-not-found failure, and an IOException while reading the
 * response becomes a failure built from that exception.
 */
package com.peldavik.registryclient;

import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.foundation.pbrpc.client.ResponseCallback;
import com.peldavik.foundation.pbrpc.client.RpcControl;
import com.peldavik.proto.DIRVOLUMES;
import com.peldavik.rpc.ErrorResponses;

import java.io.IOException;
import java.util.List;

class VolumeDeletedCallback implements ResponseCallback {

    VolumeDeletedCallback(StorageDeviceLookup owner, Callback callback, String volumeUuid) {
        this.owner = owner;
        this.callback = callback;
        this.volumeUuid = volumeUuid;
    }

    @Override
    public void handleResponse(RpcControl response) {
        try {
            final List<DIRVOLUMES.RegisteredVolume> volumes =
                    ((DIRVOLUMES.GetVolumesResponse) response.getResponse()).getVolumeList();
            
            // Example: zero entries, or two entries for the same uuid, both fail instead of
            // picking one entry.
            if (volumes.size() != 1) {
                callback.onFailure(
                        ErrorResponses.entityNotFound(
                                "Volume " + volumeUuid
                                + " could not be determined."));
            } else {
                callback.onSuccess(volumes.get(0).getDeleted());
            }
        } catch (IOException ex) {
            // IOException from getResponse is mapped to an error response, so the callback sees
            // onFailure rather than an exception.
            callback.onFailure(ErrorResponses.fromIOException(ex));
        }
    }

    final StorageDeviceLookup owner;

    final Callback callback;

    final String volumeUuid;
}
