/*
 * Picks at most one correction for a volume's replica placement by running four checks in priority
 * order and returning the first hit. Candidates come from the candidate source for the devices the
 * placement state lists for the volume. Unrecoverable and recoverable replicas are found with
 * filters, failure-domain violations by taking each replica out in turn, and surplus replicas by
 * sorting with a comparator built from the supplied comparators. A null result means no check
 * found anything to correct.
 */
package com.peldavik.registry.placement;

import com.google.common.collect.Collections2;
import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.Comparator;
import java.util.List;

class CorrectionPlanner {
  private final PlacementState state;
  private final CandidateSource index;
  private final Comparator comparator;

  CorrectionPlanner(CandidateSource index, PlacementState state, Collection comparators) {
    this.index = index;
    this.state = state;
    this.comparator = createComparator(comparators);
  }

  /**
   * Order decides the outcome: an unrecoverable candidate wins even when a recoverable one, a
   * domain violation or a surplus replica also exists.
   */
  Correction planCorrection(VolumePlacement volume) {
    Collection allCandidates = index.getCandidates(state.getDevicesOf(volume), volume);
    ReplicaCandidate candidate = findUnrecoverable(allCandidates);
    if (candidate != null)
      return new Correction(com.peldavik.common.placement.CorrectionType.UNRECOVERABLE_DELETE,
          candidate.getDevice());

    candidate = findRecoverable(allCandidates);
    if (candidate != null) {
      // Data replicas get a plain DELETE and all other replicas get METADATA_DELETE.
      com.peldavik.common.placement.CorrectionType type = candidate.isDataReplica()
          ? com.peldavik.common.placement.CorrectionType.DELETE
          : com.peldavik.common.placement.CorrectionType.METADATA_DELETE;
      return new Correction(type, candidate.getDevice());
    }

    candidate = findDomainViolation(volume);
    if (candidate != null) {
      com.peldavik.common.placement.CorrectionType type = candidate.isDataReplica()
          ? com.peldavik.common.placement.CorrectionType.DELETE
          : com.peldavik.common.placement.CorrectionType.METADATA_DELETE;
      return new Correction(type, candidate.getDevice());
    }

    candidate = findExcessReplica(volume);
    if (candidate != null)
      return new Correction(com.peldavik.common.placement.CorrectionType.DELETE,
          candidate.getDevice());
    return null;
  }

  private ReplicaCandidate findUnrecoverable(Collection candidates) {
    // Collections2.filter returns a lazy view, so the predicate runs during isEmpty and iteration,
    // and the first accepted candidate in source order is returned.
    Collection unrecoverable = Collections2.filter(candidates, new UnrecoverableFilter(this));
    if (unrecoverable.isEmpty()) {
      return null;
    }
    return (ReplicaCandidate) unrecoverable.iterator().next();
  }

  private ReplicaCandidate findRecoverable(Collection candidates) {
    Collection recoverable = Collections2.filter(candidates, new RecoverableFilter(this));
    if (recoverable.isEmpty()) {
      return null;
    }
    return (ReplicaCandidate) recoverable.iterator().next();
  }

  private ReplicaCandidate findDomainViolation(VolumePlacement volume) {
    // A volume with zero or one replica never reports a domain violation.
    if (volume.getReplicaDeviceIds().size() <= 1) {
      return null;
    }
    VolumePlacement metaview = VolumePlacement.copyOf(volume);
    com.peldavik.common.placement.failuredomain.FailureDomain ft =
        com.peldavik.common.placement.failuredomain.FailureDomain.getForType(
            metaview.getFailureDomainType());
    // Each replica id is taken out of the view, judged against the remaining replicas, then added
    // back so the next pass sees the full set again.
    for (Long id : volume.getReplicaDeviceIds()) {
      metaview.getReplicaDeviceIds().remove(id);
      ReplicaCandidate c = index.candidateFor(state.getDeviceMap().get(id), metaview);
      // A replica whose failure-domain value is below that of the volume's configured type is
      // returned at once.
      if (c.getFailureDomainType().getValue() < ft.getValue()) {
        return c;
      }
      metaview.getReplicaDeviceIds().add(id);
    }
    return null;
  }

  private ReplicaCandidate findExcessReplica(VolumePlacement volume) {
    // For example, 5 replicas with a replication factor of 3 give 2, while 2 replicas with a
    // factor of 3 give -1, which clamps to 0 and returns null.
    int excessReplicaCount =
        Math.max(0, volume.getReplicaDeviceIds().size() - volume.getReplicationFactor());
    if (excessReplicaCount <= 0) {
      return null;
    }
    List candidates = Lists.newArrayList(index.getCandidates(state.getDevicesOf(volume), volume));
    if (candidates.isEmpty()) {
      return null;
    }
    // Only the first candidate after sorting is returned, so with several surplus replicas each
    // call removes one.
    candidates.sort(comparator);
    return (ReplicaCandidate) candidates.get(0);
  }

  private Comparator createComparator(Collection<Comparator> comparators) {
    return new CandidateComparator(this, comparators);
  }
}
