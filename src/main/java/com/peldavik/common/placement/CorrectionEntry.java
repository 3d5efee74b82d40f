/*
 * Immutable pairing of a correction action with a target device id. Equality and hashing use both
 * fields, but ordering uses only the action's declaration order. Sorting therefore puts
 * unrecoverable and metadata deletes before adds, and adds before deletes. toProto converts an
 * entry into the management message.
 */
package com.peldavik.common.placement;

import com.peldavik.proto.MRCMANAGEMENT;
import com.peldavik.proto.MRCMANAGEMENT.ReplicaCorrection;
import com.peldavik.proto.MRCMANAGEMENT.ReplicaCorrection.Action;

public class CorrectionEntry implements Comparable {

    private final CorrectionType action;
    private final long deviceId;

    public CorrectionEntry(CorrectionType action, long deviceId) {
        assert deviceId > 0;
        assert action != null;
        this.action = action;
        this.deviceId = deviceId;
    }

    public CorrectionType getAction() {
        return action;
    }

    public long getTargetDeviceId() {
        return deviceId;
    }

    @Override
    public String toString() {
        return action.name() + " (" + Long.toString(deviceId) + ")";
    }

    @Override
    public int hashCode() {
        return action.hashCode() + Long.hashCode(deviceId);
    }

    @Override
    public boolean equals(Object other) {
        if (other instanceof CorrectionEntry) {
            CorrectionEntry change = (CorrectionEntry) other;
            return action == change.action && deviceId == change.deviceId;
        } else {
            return false;
        }
    }

    /**
     * Entries with the same action compare as 0 whatever their devices, so a stable sort keeps
     * their existing relative order.
     */
    public int compareByAction(CorrectionEntry change) {
        return Integer.compare(action.ordinal(), change.action.ordinal());
    }

    MRCMANAGEMENT.ReplicaCorrection toProto() {
        return MRCMANAGEMENT.ReplicaCorrection.newBuilder()
                .setTargetDeviceId(deviceId)
                .setAction(toProtoAction(action)).build();
    }

    private MRCMANAGEMENT.ReplicaCorrection.Action toProtoAction(CorrectionType action)
    {
        switch (action) {
            case ADD:
                return MRCMANAGEMENT.ReplicaCorrection.Action.ADD;
            case DELETE:
                return MRCMANAGEMENT.ReplicaCorrection.Action.DELETE;
            // Both metadata-only delete kinds map to the same wire action, so the distinction is
            // lost in the message.
            case UNRECOVERABLE_DELETE:
            case METADATA_DELETE:
                return MRCMANAGEMENT.ReplicaCorrection.Action.METADATA_DELETE;
            default:
                // Reached only by an action constant beyond the four handled above.
                throw new UnsupportedOperationException("Unsupported action: " + action.name());
        }
    }

    @Override
    public int compareTo(Object o) {
        return compareByAction((CorrectionEntry) o);
    }
}
