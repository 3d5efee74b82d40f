package com.peldavik.registry.audit;

import com.peldavik.proto.DIRDATAMODEL;

import java.util.Collections;
import java.util.function.Function;

/**
 * Keys of the audit log's time index.
 */
public final class AuditLog {

    /**
     * Time index key of an audit event: its timestamp, zero-padded so keys sort in time order.
     */
    public static final Function keyFunction =
            record -> Collections.singletonList(timeKey(((DIRDATAMODEL.AuditEvent) record).getTimestampMs()));

    private AuditLog() {
    }

    /**
     * Padding to 19 digits holds every non-negative long, so string order matches numeric order.
     * For example, 1700000000000 becomes "0000001700000000000".
     */
    public static String timeKey(long timestampMs) {
        return String.format("%019d", timestampMs);
    }
}
