package com.peldavik.registry.placement;

import java.util.Collection;
import java.util.Comparator;

/**
 * The planner's order of the replicas to remove: the given comparators in turn, then the device
 * id.
 */
class CandidateComparator implements Comparator<ReplicaCandidate> {
    final CorrectionPlanner planner;
    /**
     * Raw comparators; each is handed ReplicaCandidates and must accept them.
     */
    final Collection<Comparator> comparators;

    CandidateComparator(CorrectionPlanner planner, Collection<Comparator> comparators) {
        this.planner = planner;
        this.comparators = comparators;
    }

    @Override
    public int compare(ReplicaCandidate c1, ReplicaCandidate c2) {
        // The first comparator with a non-zero answer decides; later ones only break ties.
        for (Comparator comparator : comparators) {
            int result = comparator.compare(c1, c2);
            if (result != 0) {
                return result;
            }
        }
        // The device id as last key makes the order total and repeatable for distinct devices.
        return Long.compare(c1.getDevice().getDeviceId(), c2.getDevice().getDeviceId());
    }
}
