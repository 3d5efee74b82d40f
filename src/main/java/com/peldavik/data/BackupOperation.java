package com.peldavik.data;

import com.google.protobuf.ByteString;
import com.peldavik.common.ids.DeviceTarget;

/**
 * A replica of a file on one local device: the file's id and the device that holds the replica.
 */
public abstract class BackupOperation {

    /** Prefix of the flease cell of a file. */
    public static final ByteString FILE_PREFIX = ByteString.copyFromUtf8("file/");

    /** The file id as sent by clients. */
    protected final ByteString fileKey;

    /** The file id as a string, as the on-disk file names and log messages use it. */
    protected final String fileId;

    /** The local device that holds this replica. */
    protected final DeviceTarget localDevice;

    /**
     * The file id string is decoded from the key once, here, as UTF-8.
     */
    protected BackupOperation(ByteString fileKey, DeviceTarget localDevice) {
        this.fileKey = fileKey;
        this.fileId = fileKey.toStringUtf8();
        this.localDevice = localDevice;
    }

    public String getFileId() {
        return fileId;
    }

    public ByteString getFileKey() {
        return fileKey;
    }

    public DeviceTarget getDeviceTarget() {
        return localDevice;
    }

    public long getDeviceId() {
        return localDevice.getDeviceId();
    }

    /** The flease cell that decides the primary of this file's replicas. */
    public ByteString getCellId() {
        return FILE_PREFIX.concat(fileKey);
    }
}
