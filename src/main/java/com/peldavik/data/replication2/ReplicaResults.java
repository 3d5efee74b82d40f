package com.peldavik.data.replication2;

import com.google.protobuf.TextFormat;
import com.peldavik.common.ids.DeviceTarget;
import com.peldavik.proto.RPC;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * The error responses of the replicas of a replicated operation, one per replica, in the order
 * they arrived.
 */
public class ReplicaResults {

    /**
     * LinkedHashMap keeps arrival order for first() and findError. A second error from the same
     * replica replaces the value but keeps its original position.
     */
    private final Map<DeviceTarget, RPC.RPCHeader.ErrorResponse> errors;

    public ReplicaResults(int replicaCount) {
        // The capacity is at least 1, so a replica count of zero or less still builds a map; a
        // negative capacity would throw.
        this.errors = new LinkedHashMap<>(Math.max(replicaCount, 1));
    }

    public void addError(DeviceTarget replica, RPC.RPCHeader.ErrorResponse error) {
        errors.put(replica, error);
    }

    public boolean hasErrorFrom(DeviceTarget replica) {
        return errors.containsKey(replica);
    }

    /** The first error (in arrival order) whose type is one of errorTypes, or null. */
    public RPC.RPCHeader.ErrorResponse findError(Set errorTypes) {
        for (RPC.RPCHeader.ErrorResponse error : errors.values()) {
            if (errorTypes.contains(error.getErrorType())) {
                return error;
            }
        }
        return null;
    }

    /** The error that arrived first; null if there is none. */
    public RPC.RPCHeader.ErrorResponse first() {
        return errors.isEmpty() ? null : errors.values().iterator().next();
    }

    /**
     * This is a live view: errors added later show up in it.
     */
    public Collection<RPC.RPCHeader.ErrorResponse> values() {
        return errors.values();
    }

    public boolean isEmpty() {
        return errors.isEmpty();
    }

    public int size() {
        return errors.size();
    }

    @Override
    public String toString() {
        StringBuilder result = new StringBuilder("replica errors: {");
        String separator = "";
        for (Map.Entry<DeviceTarget, RPC.RPCHeader.ErrorResponse> entry : errors.entrySet()) {
            result.append(separator).append(entry.getKey()).append('=')
                .append(TextFormat.shortDebugString(entry.getValue()));
            separator = ", ";
        }
        return result.append('}').toString();
    }
}
