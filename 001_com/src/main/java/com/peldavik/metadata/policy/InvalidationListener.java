package com.peldavik.metadata.policy;

import com.google.protobuf.ByteString;

/** Told when the resolved policies of volumes are dropped and must be resolved anew. */
public interface InvalidationListener {

    void onAllInvalidated();

    void onVolumeInvalidated(ByteString volumeUuid);
}
