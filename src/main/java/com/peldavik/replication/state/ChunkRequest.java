/*
 * Describes what state a replica asks a device for: a database, the target device, an LSN range
 * starting after firstLsnExcl, and optionally a log file position to continue from. toRequest
 * turns it into a GetStateRequest message and adds the log position only when one was given.
 */
package com.peldavik.replication.state;

import com.peldavik.proto.DBREPLICATION;
import com.peldavik.replication.log.LogSequenceNumber;
import com.peldavik.db.replication.DeviceId;
import com.peldavik.proto.DBREPLICATION.GetStateRequest;
import com.peldavik.proto.DBREPLICATION.GetStateRequest.Builder;
import com.peldavik.proto.DBREPLICATION.LogPosition;

public class ChunkRequest {

    private final String databaseName;
    private final DeviceId targetDevice;
    /**
     * Exclusive lower bound: only state strictly after this LSN is requested.
     */
    private final LogSequenceNumber firstLsnExcl;
    /**
     * Optional end of the range; null when the caller gave none.
     */
    private final LogSequenceNumber endLsn;
    private final String logHandle;
    /**
     * -1 marks that no log position is set and always goes with a null logHandle.
     */
    private final long logOffset;

    public ChunkRequest(String databaseName, DeviceId targetDevice,
            LogSequenceNumber firstLsnExcl) {
        assert databaseName != null;
        assert targetDevice != null;
        assert firstLsnExcl != null;

        this.databaseName = databaseName;
        this.targetDevice = targetDevice;
        this.firstLsnExcl = firstLsnExcl;
        this.endLsn = null;
        this.logHandle = null;
        this.logOffset = -1;
    }

    /**
     * The check that endLsn lies after firstLsnExcl is made only in the constructor that also
     * takes a log position.
     */
    public ChunkRequest(String databaseName, DeviceId targetDevice,
            LogSequenceNumber firstLsnExcl, LogSequenceNumber endLsn) {
        assert databaseName != null;
        assert targetDevice != null;
        assert firstLsnExcl != null;

        this.databaseName = databaseName;
        this.targetDevice = targetDevice;
        this.firstLsnExcl = firstLsnExcl;
        this.endLsn = endLsn;
        this.logHandle = null;
        this.logOffset = -1;
    }

    /**
     * Package-private, and the only constructor that sets a log position. It requires a non-null
     * handle and a non-negative offset.
     */
    ChunkRequest(String databaseName, DeviceId targetDevice, LogSequenceNumber firstLsnExcl,
            LogSequenceNumber endLsn, String logHandle, long logOffset) {
        assert databaseName != null;
        assert targetDevice != null;
        assert firstLsnExcl != null;
        assert logHandle != null;
        assert logOffset >= 0;

        // An end LSN, when given, must be strictly after the start, so equal start and end fail
        // the assertion.
        assert endLsn == null || firstLsnExcl.compareWith(endLsn) < 0
                : firstLsnExcl + ">=" + endLsn;

        this.databaseName = databaseName;
        this.targetDevice = targetDevice;
        this.firstLsnExcl = firstLsnExcl;
        this.endLsn = endLsn;
        this.logHandle = logHandle;
        this.logOffset = logOffset;
    }

    public DBREPLICATION.GetStateRequest toRequest(boolean preferLogs) {
        DBREPLICATION.GetStateRequest.Builder builder = DBREPLICATION.GetStateRequest.newBuilder()
                .setDatabaseName(databaseName)
                .setTargetDevice(targetDevice.toString())
                .setFirstLsnExcl(firstLsnExcl.toProto())
                .setPreferLogs(preferLogs);

        // The log position field is set only for requests built with a handle; otherwise it stays
        // unset in the message.
        if (logHandle != null) {
            builder.setLogPosition(getNextLogPosition());

        }
        return builder.build();
    }

    DBREPLICATION.LogPosition getNextLogPosition() {
        // Returns null when there is no handle, matching hasLogPosition.
        if (logHandle == null) {
            return null;
        } else {
            DBREPLICATION.LogPosition position = DBREPLICATION.LogPosition.newBuilder()
                    .setHandle(logHandle)
                    .setOffset(logOffset)
                    .build();
            return position;
        }
    }

    public String getDatabaseName() {
        return databaseName;
    }

    public String getTargetDevice() {
        // The device's string form, the same form used in toRequest.
        return targetDevice.toString();
    }

    public DeviceId getDevice() {
        return targetDevice;
    }

    public LogSequenceNumber getFirstLsnExcl() {
        return firstLsnExcl;
    }

    public LogSequenceNumber getEndLsn() {
        return endLsn;
    }

    public boolean hasLogPosition() {
        return this.logHandle != null;
    }

    @Override
    public String toString() {
        if (logHandle == null) {
            return "(" + firstLsnExcl + ", " + endLsn + ") from d:" + targetDevice;
        } else {
            return logHandle + ":" + logOffset + " -> d:" + targetDevice
                    + " (" + firstLsnExcl + ", " + endLsn + ")";
        }
    }

    @Override
    public boolean equals(Object obj) {
        // Two requests are equal when all six fields match. A null end LSN or log handle matches
        // only null.
        ChunkRequest cn = (ChunkRequest) obj;
        return this.databaseName.equals(cn.databaseName)
                && this.targetDevice.equals(cn.targetDevice)
                && (this.firstLsnExcl == null && cn.firstLsnExcl == null || this.firstLsnExcl
                        .equals(cn.firstLsnExcl))
                && (this.endLsn == null ? cn.endLsn == null : this.endLsn
                        .equals(cn.endLsn))
                && (this.logHandle == null ? cn.logHandle == null : this.logHandle.equals(cn.logHandle))
                && this.logOffset == cn.logOffset;
    }

}
