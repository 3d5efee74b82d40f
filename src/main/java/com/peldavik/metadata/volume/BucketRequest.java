package com.peldavik.metadata.volume;

import com.google.protobuf.ByteString;

/**
 * Told by the {@link VolumeMapper} when a volume backend is requested for the first time on this
 * service (its backend was just created).
 */
public interface BucketRequest {

    /**
     * Only on a volume's first request; later requests do not call it.
     */
    void onVolumeRequested(ByteString volumeId);
}
