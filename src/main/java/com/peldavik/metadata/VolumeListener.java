package com.peldavik.metadata;

import com.google.protobuf.ByteString;

/**
 * Notified when a volume is marked deleted or renamed.
 */
public interface VolumeListener {
    /**
     * Receives the volume uuid only; look the record up in the stream for details.
     */
    void onVolumeDeleted(ByteString volumeUuid);
    void onVolumeRenamed(ByteString volumeUuid);
}
