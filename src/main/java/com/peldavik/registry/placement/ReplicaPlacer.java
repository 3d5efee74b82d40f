package com.peldavik.registry.placement;

import com.google.common.collect.Collections2;
import com.peldavik.common.placement.rules.DeviceCache;
import com.peldavik.common.placement.failuredomain.FailureDomain;

import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;

/**
 * Picks a device for placing a replica. Considers the failure domain and
 * general replica eligibility of the candidate devices.
 */
class ReplicaPlacer {
    private final CandidateSource candidateSource;
    final DeviceCache topology;
    final long minFreeDeviceSpaceBytes;
    private final Comparator deviceOrder;

    /**
     * The ordering is fixed at construction from the devices given here.
     */
    ReplicaPlacer(CandidateSource candidateSource, DeviceCache topology,
            Collection devices,
            long minFreeDeviceSpaceBytes) {

        // Checked only when assertions are enabled.
        assert minFreeDeviceSpaceBytes > 0 : "minFreeDeviceSpaceBytes must be > 0.";

        this.candidateSource = candidateSource;
        this.topology = topology;
        this.minFreeDeviceSpaceBytes = minFreeDeviceSpaceBytes;
        this.deviceOrder = createOrdering(devices);
    }

    /**
     * Selects a device for the next replica of the given volume to match the
     * volume's requirements.
     *
     * @param restrictedDevices contains the devices which are eligible for placing
     *                  a replica.
     * @param volume         defines the replication factor and failure domain.
     * @return the selected device if a feasible candidate was found, otherwise `null`.
     */
    DeviceUsage selectDevice(Collection restrictedDevices,
                                            VolumePlacement volume) {
        int replicaCount = volume.getReplicaDeviceIds().size();
        // Returns null when the volume already has its full replica count.
        if (replicaCount >= volume.getReplicationFactor()) {
            return null;
        }

        Collection candidates =
            candidateSource.getCandidates(restrictedDevices, volume);
        candidates = filterByFailureDomain(candidates, volume);

        return pickLeastUsed(candidates);
    }

    private Collection filterByFailureDomain(
            Collection candidates, VolumePlacement volume) {
        // Only the first replica may use any machine. Later ones need the volume's failure domain
        // level.
        FailureDomain minFailureDomain = volume.getReplicaDeviceIds().isEmpty()
                // For the head replica, a machine failure-domain always allowed.
                ? FailureDomain.MACHINE
                // For additional replicas, use the volume's failure domain type.
                : FailureDomain.getForType(volume.getFailureDomainType());

        // A lazy filtered view, so the predicate runs each time the result is iterated.
        return Collections2.filter(candidates,
                new DeviceEligibilityFilter(this, minFailureDomain));
    }

    private Comparator createOrdering(Collection devices) {
        return new CandidateOrder(this, devices);
    }

    /**
     * @return the device of the candidate ordered first by the device order.
     */
    private DeviceUsage pickLeastUsed(Collection candidates) {
        Iterator candidateIter = candidates.iterator();
        if (!candidateIter.hasNext()) {
            return null;
        }

        ReplicaCandidate minCandidate = (ReplicaCandidate) candidateIter.next();
        while (candidateIter.hasNext()) {
            ReplicaCandidate candidate = (ReplicaCandidate) candidateIter.next();
            if (deviceOrder.compare(candidate, minCandidate) < 0) {
                minCandidate = candidate;
            }
        }

        return minCandidate != null ? minCandidate.getDevice() : null;
    }
}
