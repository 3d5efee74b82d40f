/*
 * Gives access to remote file stubs and volume connections stored in a volume, through the
 * VolumeManager. A stub fetch runs as a transaction whose body, StubFetchCallback, looks the stub
 * up by its three-part key and commits. A connection lookup uses a short non-isolated session that
 * is closed once the connection is returned.
 */
package com.peldavik.metadata.filestub;

import com.google.protobuf.ByteString;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.metadata.volume.AccessSession;
import com.peldavik.metadata.volume.IsolationMode;
import com.peldavik.metadata.volume.VolumeManager;
import com.peldavik.proto.MRCDATAMODEL;

public class RemoteStubClient {

    private final VolumeManager store;

    public RemoteStubClient(VolumeManager store) {
        this.store = store;
    }

    /**
     * Fetch the remote file stub with the given key from the given volume.
     */
    public MRCDATAMODEL.RemoteFileStub fetchRemoteFileStub(ByteString volumeUuid, long uuidHigh, long uuidMid, long uuidLow)
            throws ErrorResponseException {
        // Any ErrorResponseException raised by the callback while it looks up the stub propagates
        // out of runTransaction to the caller.
        return store.runTransaction(volumeUuid, new StubFetchCallback(this, uuidHigh, uuidMid, uuidLow));
    }

    public MRCDATAMODEL.VolumeConnection fetchVolumeConnection(String volumeUuid, int connection) throws ErrorResponseException {
        // Here the volume uuid arrives as a String and is turned into bytes with UTF-8, so it has
        // to be the UTF-8 text of the volume id.
        try (AccessSession tx = store.openOnlineVolume(ByteString.copyFromUtf8(volumeUuid), IsolationMode.NON_ISOLATED)) {
            return tx.getVolumeConnection(connection);
        }
    }
}
