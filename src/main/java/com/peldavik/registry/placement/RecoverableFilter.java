package com.peldavik.registry.placement;

import com.google.common.base.Predicate;

/**
 * A replica on a device that is unavailable but not gone for good: it is replaced, and deleted
 * from the metadata only, as its data can't be reached.
 */
class RecoverableFilter implements Predicate<ReplicaCandidate> {
    final CorrectionPlanner planner;

    RecoverableFilter(CorrectionPlanner planner) {
        this.planner = planner;
    }

    @Override
    public boolean apply(ReplicaCandidate candidate) {
        // Decommissioning devices are left to UnrecoverableFilter, so the two filters never match
        // the same candidate.
        return !candidate.isAvailable() && !candidate.isDecommissioning();
    }
}
