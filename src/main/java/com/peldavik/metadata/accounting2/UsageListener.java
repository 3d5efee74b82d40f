package com.peldavik.metadata.accounting2;

import com.google.protobuf.ByteString;
import com.peldavik.metadata.volume.VolumeStatistics;

/**
 * Told of each change of the usage of a volume.
 */
public interface UsageListener {

    /**
     * Called once for each usage change, with the volume's uuid and its statistics.
     */
    void accumulate(ByteString volumeUuid, VolumeStatistics statistics);
}
