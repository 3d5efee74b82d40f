package com.peldavik.registry.database.usage;

import com.peldavik.proto.ACCOUNTINGDATAMODEL;

/**
 * A volume's usage record that is due to be written to the usage table.
 */
public class VolumeUsageResult {
    /**
     * Both fields are final: the volume id and the usage record to write for it.
     */
    public final String volumeId;
    public final ACCOUNTINGDATAMODEL.VolumeUsage usage;

    public VolumeUsageResult(String volumeId, ACCOUNTINGDATAMODEL.VolumeUsage usage) {
        this.volumeId = volumeId;
        this.usage = usage;
    }
}
