package com.peldavik.registry.placement;

import com.google.common.base.Predicate;
import com.peldavik.common.placement.failuredomain.FailureDomain;

/**
 * Basic filter to cluster out devices which are not a valid replica
 * candidate.
 */
class DeviceEligibilityFilter implements Predicate {
    /**
     * Candidates need a failure domain value at or above this level.
     */
    final FailureDomain minDomainLevel;
    final ReplicaPlacer placer;

    DeviceEligibilityFilter(ReplicaPlacer placer,
            FailureDomain minFailureDomainType) {
        this.placer = placer;
        this.minDomainLevel = minFailureDomainType;
    }

    /**
     * Every condition must hold. The free-space check needs free minus used capacity to be
     * strictly greater than the minimum.
     */
    public boolean isEligible(ReplicaCandidate candidate) {
        return (candidate.isAvailable()
                && candidate.isWritable()
                && candidate.isDataReplica()
                // Failure domain level must be at least the required one.
                && (candidate.getFailureDomainType().getValue() >= minDomainLevel.getValue())
                && !candidate.isOverloaded()
                && !candidate.isDraining()
                && !candidate.isExcluded()
                && !candidate.isDecommissioning()
                // Exclude devices with less than minFreeDeviceSpaceBytes.
                && (candidate.getFreeCapacity()
            - candidate.getUsedCapacity()) > placer.minFreeDeviceSpaceBytes);
    }

    @Override
    public boolean apply(Object arg) {
        return isEligible((ReplicaCandidate) arg);
    }
}
