package com.peldavik.registry.placement;

import com.google.common.base.Predicate;

/** A replica on a device that is gone for good: decommissioned (or regenerating) and unavailable. */
class UnrecoverableFilter implements Predicate<ReplicaCandidate> {
    final CorrectionPlanner planner;

    UnrecoverableFilter(CorrectionPlanner planner) {
        this.planner = planner;
    }

    @Override
    public boolean apply(ReplicaCandidate candidate) {
        // Both are needed: a decommissioning device that is still available matches neither this
        // filter nor RecoverableFilter.
        return candidate.isDecommissioning() && !candidate.isAvailable();
    }
}
