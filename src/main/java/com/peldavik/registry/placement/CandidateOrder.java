/*
 * Orders placement candidates by a chain of comparators, each deciding only when the earlier ones
 * tie.
 */
package com.peldavik.registry.placement;

import java.util.Collection;
import java.util.Comparator;

/**
 * The placer's order of candidates: the given comparators in turn, then the device id.
 */
class CandidateOrder implements Comparator<ReplicaCandidate> {
    final ReplicaPlacer placer;
    final Collection<Comparator<ReplicaCandidate>> comparators;

    CandidateOrder(ReplicaPlacer placer, Collection comparators) {
        this.placer = placer;
        this.comparators = comparators;
    }

    @Override
    public int compare(ReplicaCandidate c1, ReplicaCandidate c2) {
        for (Comparator<ReplicaCandidate> comparator : comparators) {
            int result = comparator.compare(c1, c2);
            if (result != 0) {
                return result;
            }
        }
        // Device id breaks every remaining tie, so distinct devices never compare equal; ids 7 and
        // 12 give a negative result.
        return Long.compare(c1.getDevice().getDeviceId(), c2.getDevice().getDeviceId());
    }
}
