/*
 * Adapts correction entries to replica correction protos for use as a Guava Function: apply casts
 * its argument and delegates to convert, which builds the proto through the entry's toProto.
 */
package com.peldavik.common.placement;

import com.peldavik.proto.MRCMANAGEMENT;
import com.google.common.base.Function;
import com.peldavik.proto.MRCMANAGEMENT.ReplicaCorrection;

class ReplicaChangeToProto implements Function {
    final CorrectionList changeSet;

    ReplicaChangeToProto(CorrectionList changeSet) {
        this.changeSet = changeSet;
    }

    public MRCMANAGEMENT.ReplicaCorrection convert(CorrectionEntry from) {
        // Null entries map to null rather than failing.
        return from == null ? null
                : from.toProto();
    }

    @Override
    public Object apply(Object from) {
        // An argument that is not a CorrectionEntry fails here with a ClassCastException before
        // convert runs.
        return convert((CorrectionEntry) from);
    }
}
