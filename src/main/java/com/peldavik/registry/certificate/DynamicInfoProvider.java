package com.peldavik.registry.certificate;

import com.peldavik.proto.DIRVOLUMES;
import com.google.protobuf.ByteString;

/**
 * Source of the dynamic (usage, replication, access) information of a volume.
 */
public interface DynamicInfoProvider {
    /**
     * Both lookups take the volume UUID as raw bytes, not text.
     */
    long getLastAccessTimestamp(ByteString volumeUuid);

    DIRVOLUMES.DynamicVolumeInfo getVolumeDynamicInfo(ByteString volumeUuid);
}
