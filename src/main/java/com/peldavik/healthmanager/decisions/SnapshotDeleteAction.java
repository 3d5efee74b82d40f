/*
 * Holds one snapshot to delete, named by volume uuid and snapshot name, with an audit comment that
 * getAuditDetails() encodes as UTF-8 bytes. All three fields are fixed at construction.
 */
package com.peldavik.healthmanager.decisions;

import com.google.protobuf.ByteString;

/** A volume snapshot the health manager decided to delete, with the comment of its audit event. */
public class SnapshotDeleteAction {

    private final String volumeUuid;
    private final String snapshotName;
    private final String auditDetails;

    public SnapshotDeleteAction(String volumeUuid, String snapshotName, String auditDetails) {
        this.volumeUuid = volumeUuid;
        this.snapshotName = snapshotName;
        this.auditDetails = auditDetails;
    }

    public String getVolumeUuid() {
        return volumeUuid;
    }

    public String getSnapshotName() {
        return snapshotName;
    }

    public ByteString getAuditDetails() {
        return ByteString.copyFromUtf8(auditDetails);
    }

    @Override
    public String toString() {
        // The audit comment is left out here, unlike in DeviceAction's toString().
        return "delete snapshot " + snapshotName + " of volume " + volumeUuid;
    }
}
