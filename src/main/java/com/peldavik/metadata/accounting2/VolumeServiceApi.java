package com.peldavik.metadata.accounting2;

import com.google.protobuf.ByteString;

import java.util.Set;

/**
 * What the volume service tells the accounting of the volumes it serves.
 */
public interface VolumeServiceApi {

    /** The ids of the devices with a registered database system. */
    Set<Long> getDevices();

    /** The uuids of the volumes that currently have an open backend on this service. */
    Set<ByteString> getDeviceIds();
}
