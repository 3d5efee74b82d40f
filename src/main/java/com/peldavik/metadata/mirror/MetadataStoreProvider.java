/*
 * Opens an access session on the metadata store of the volume with the given uuid.
 */
package com.peldavik.metadata.mirror;

import com.google.protobuf.ByteString;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.metadata.volume.AccessSession;

public interface MetadataStoreProvider {
    AccessSession openStore(ByteString volumeUuid, Callback callback);
}
