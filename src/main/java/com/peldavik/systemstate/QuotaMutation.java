package com.peldavik.systemstate;

import com.peldavik.proto.QUOTADATAMODEL.QuotaPool;

/**
 * A change of a quota pool: the pool before (null if it is new) and after (null if it is
 * deleted).
 */
public class QuotaMutation {
    private final QuotaPool oldPool;
    private final QuotaPool newPool;

    public QuotaMutation(QuotaPool oldPool, QuotaPool newPool) {
        this.oldPool = oldPool;
        this.newPool = newPool;
    }

    /**
     * A change with both pools null also counts as a deletion; a new pool has only oldPool null.
     */
    public boolean isDeletion() {
        return newPool == null;
    }

    /** The pool after the change, null for a deletion. */
    public QuotaPool getMessage() {
        return newPool;
    }

    public QuotaPool getOldPool() {
        return oldPool;
    }
}
