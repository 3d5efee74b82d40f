package com.peldavik.metadata.layout;

import com.peldavik.proto.DIRREGISTRY;
import com.peldavik.common.device.DeviceInfo;
import com.peldavik.common.device.DeviceSet;
import com.peldavik.common.device.S3Exception;
import com.peldavik.common.placement.rules.ConstraintBuilder;
import com.peldavik.proto.DIRREGISTRY.FailureDomainInfo;
import com.peldavik.proto.GLOBALCONFIGURATION.FailureDomainType;

import java.net.InetAddress;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Places replicas of a file segment across failure domains of the current type.
 * Keeps the devices chosen so far and derives from them which failure domains are
 * still free; usage counts are tracked in a {@link FilePlacement}.
 * <p>
 * If no free domain is left, placement continues round robin over further levels and
 * finally falls back to lower failure domain types, which marks the placement as compromised.
 * <p>
 * Devices without a failure domain of the current type are assigned to the domain "none".
 */
class FailureDomainPlacer {

    private final DeviceSet provider;

    private final FilePlacement filePlacement;

    private final ConstraintBuilder topology;

    private final ConstraintBuilder exclusions;

    private final InetAddress clientAddress;

    private final Set chosen;

    private final int numDevices;

    private int roundRobinNum;

    private com.peldavik.proto.GLOBALCONFIGURATION.FailureDomainType currentFailureDomain;

    private S3Exception candidates;

    private boolean failureDomainCompromised;


    /**
     * Both constraint copies come from the caller's builder: topology is bound to this segment,
     * exclusions drop the segment, and the caller's builder itself is not changed.
     */
    FailureDomainPlacer(DeviceSet provider, com.peldavik.proto.GLOBALCONFIGURATION.FailureDomainType startDomain, ConstraintBuilder topology, FilePlacement filePlacement, InetAddress clientAddress, long segmentOffset, int numDevices) {
        // Client locality only applies when placement starts at MACHINE, so a client address with
        // any other start type breaks this assertion.
        assert clientAddress == null || startDomain == com.peldavik.proto.GLOBALCONFIGURATION.FailureDomainType.MACHINE : "Client locality is only supported for failure domain type MACHINE.";
        assert numDevices > 0;
        this.provider = provider;
        this.filePlacement = filePlacement;
        this.topology = topology.copy().forSegment(segmentOffset);
        this.exclusions = topology.copy().withoutSegment();
        this.numDevices = numDevices;
        this.clientAddress = clientAddress;
        chosen = new HashSet<>();
        currentFailureDomain = startDomain;
        // Sets roundRobinNum and candidates from an empty chosen set, so a new placer starts on
        // level 0.
        updateCandidates();
    }


    com.peldavik.proto.GLOBALCONFIGURATION.FailureDomainType getFailureDomainType() {
        return currentFailureDomain;
    }


    /**
     * Returns if the failure domain type had to be lowered or dropped during placement,
     * i.e. the failure domain properties of the file are no longer guaranteed.
     */
    boolean isCompromised() {
        return failureDomainCompromised;
    }


    /**
     * Returns if this placer is valid, i.e. if it has any devices left to place replicas on.
     */
    boolean hasCandidates() {
        return candidates != null && !candidates.isEmpty();
    }


    Iterable allCandidates() {
        // All devices of the provider that pass the segment's constraints, including already chosen ones.
        return topology.filter((Iterable) provider);
    }


    Iterable candidatesExcluding(Set excluded) {
        // A fresh copy keeps the exclusions off the shared topology builder, which place and
        // allCandidates still use unchanged.
        return topology.copy().excluding(excluded).filter((Iterable) provider);
    }


    /**
     * Counts devices that pass the constraints, chosen ones included, and stops once numReplicas
     * are seen; zero or less returns false only when there are no candidates at all.
     */
    boolean hasAtLeast(int numReplicas) {
        int i = 0;
        for (Object candidate : allCandidates()) {
            i++;
            if (i >= numReplicas) {
                return true;
            }
        }
        return false;
    }


    /**
     * Replaces the tracked replicas and recomputes the round robin level, so earlier placements do
     * not affect the next choice.
     */
    void reset(Collection replicas) {
        chosen.clear();
        chosen.addAll(replicas);
        updateCandidates();
    }


    /**
     * Chooses one suitable replica for the file in the current segment using {@link FilePlacement#chooseReplica}.
     */
    DeviceInfo place() {
        return placeInternal(Collections.emptyList(), false);
    }


    DeviceInfo placeWith(Collection others) {
        return placeInternal(others, false);
    }


    /**
     * With returnNull set, this returns null once the round robin levels are used up, so the
     * failure domain is never relaxed; optimizeReplica and swapReplica rely on that.
     */
    private DeviceInfo placeInternal(Collection others, boolean returnNull) {
        // Devices named in others are resolved so that chooseReplica can prefer candidates on the
        // same hosts.
        Collection selectable = provider.getDirectory().resolve(others);

        // Get segment dependent part of overall view. If no candidates can be
        // found, fall back to round robin or reduced failure domain.
        DeviceInfo bestReplica = null;
        // Each pass either chooses a replica, moves to the next round robin level or lowers the
        // domain type, and candidates becomes null after MACHINE, so the loop ends.
        while (bestReplica == null && candidates != null) {
            if (candidates.isEmpty()) {
                roundRobinNum++;
                // Each domain may be used once per level and there are numDevices levels; for
                // example, with 3 devices the levels are 0, 1 and 2, and reaching 3 means
                // relaxing.
                if (roundRobinNum < numDevices) {
                    // An empty domain filter is passed here, so every domain of the current type
                    // is offered again on the new level.
                    candidates = provider.byFailureDomain(this.currentFailureDomain, Collections.emptySet());
                } else {
                    if (returnNull) {
                        return null;
                    }
                    relaxFailureDomain();
                }
            } else {
                // Client locality is used only for the first replica; later replicas are ordered
                // without it.
                Iterable segmentCandidates = candidates.orderedDevices(chosen.isEmpty() ? this.clientAddress : null, filePlacement, others);
                // Also exclude replicas from in-progress placements
                Set excluded = this.chosen;
                if (!others.isEmpty()) {
                    excluded = new HashSet<>(this.chosen);
                    excluded.addAll(others);
                }
                // Apply topology rules on candidates
                segmentCandidates = (excluded.isEmpty() ? topology : topology.copy().excluding(excluded)).filter(segmentCandidates);
                // Finally, choose the best replica from what's left
                bestReplica = filePlacement.chooseReplica(segmentCandidates, selectable);
            }
        }
        // No failure domain is left, so choose from all devices that pass the constraints.
        if (bestReplica == null) {
            // The loop ends with a null replica only when MACHINE has been relaxed as well.
            assert candidates == null;
            Set excluded = this.chosen;
            if (!others.isEmpty()) {
                excluded = new HashSet<>(this.chosen);
                excluded.addAll(others);
            }
            Iterable segmentCandidates = candidatesExcluding(excluded);
            bestReplica = filePlacement.chooseReplica(segmentCandidates, selectable);
        }
        if (bestReplica != null) {
            // Recorded before returning so the next call excludes it and counts its domain.
            this.chosen.add(bestReplica);
        }
        return bestReplica;
    }


    /**
     * Removes the devices that the exclusion constraints do not accept from the file placement.
     *
     * @return the removed devices
     */
    Set filterSelectable(Collection suggested) {
        Set rejected = new HashSet<>();
        for (DeviceInfo device : (Collection<DeviceInfo>) suggested) {
            // The devices that the exclusions reject are collected and also removed from the file
            // placement.
            if (!exclusions.matches(device)) {
                rejected.add(device);
                filePlacement.removeReplica(device);
            }
        }
        return rejected;
    }


    /**
     * Keeps the replicas from "keepReplicas" and adds as many replicas from "newReplicas" as the
     * current failure domain allows. Must only be invoked if this placer is not compromised.
     *
     * @return replicas from "newReplicas" that cannot be placed due to a failure domain violation
     */
    Set correctDomains(Collection newReplicas, Collection keepReplicas) {
        assert !failureDomainCompromised : "Failure domain correction is not available if failure domain properties are compromised.";
        chosen.clear();
        chosen.addAll(keepReplicas);
        // Levels are built from keepReplicas only, so kept replicas claim their domains before any
        // new replica.
        Set[] availableFailureDomains = computeDomainSets();
        Set illegal = new HashSet<>();
        for (DeviceInfo device : (Collection<DeviceInfo>) newReplicas) {
            String domain = domainNameOf(currentFailureDomain, device);
            // The last level holds a domain only when every level has it, so a further device
            // there would be over capacity.
            if ("none".equals(domain) || (chosen.contains(device)) || ((availableFailureDomains[availableFailureDomains.length - 1] != null) && (availableFailureDomains[availableFailureDomains.length - 1].contains(domain)))) {
                // the device has no failure domain, is already chosen, or its domain is used on every level
                illegal.add(device);
                filePlacement.removeReplica(device);
            } else {
                // assign the domain to the lowest level that does not contain it yet
                for (int i = 0; i < availableFailureDomains.length; ++i) {
                    // Levels above the highest one in use are still null after computeDomainSets.
                    if (availableFailureDomains[i] == null) {
                        availableFailureDomains[i] = new HashSet(); // avoid NPE at assignment
                    }
                    if (availableFailureDomains[i].add(domain)) {
                        break;
                    }
                }
                chosen.add(device);
            }
        }
        // Also resets roundRobinNum to match the corrected chosen set.
        updateCandidates();
        return illegal;
    }


    boolean containsReplica(DeviceInfo dev) {
        return filePlacement.fileContains(dev);

    }


    /**
     * Tries to move a replica of the current segment to a device that the segment does not hold yet.
     * Only to be called if this placer is not compromised.
     *
     * @return the new device, or null if no such device was found; in that case the previous state is restored
     */
    DeviceInfo optimizeReplica(DeviceInfo oldDev) {
        assert !failureDomainCompromised : "Performance optimization is not available if failure domain properties are compromised.";
        assert chosen.contains(oldDev);
        // Read before removal, because the removal clears the segment record.
        boolean hasSegmentReplica = filePlacement.segmentContains(oldDev);
        com.peldavik.proto.GLOBALCONFIGURATION.FailureDomainType originalDomain = currentFailureDomain;
        removeReplica(oldDev);

        // Asks for null rather than relaxing, so the domain type cannot drop during optimization.
        DeviceInfo candidate = placeInternal(Collections.emptyList(), true);
        assert !failureDomainCompromised : String.format("attempting to move a replica from %s to %s for placement optimization compromised the files failure domain property", oldDev, candidate);
        // Either candidates == null, or re-placement failed
        if (candidate == null) {
            // Restores the type and state as they were, so a failed attempt leaves the placer
            // unchanged.
            currentFailureDomain = originalDomain;
            filePlacement.addReplica(oldDev);
            chosen.add(oldDev);
            updateCandidates();
            return null;
        } else {
            // The move is accepted only if the old device held a segment replica and the new
            // device adds one the segment lacks; otherwise the swap is undone.
            if (!filePlacement.segmentContains(candidate) && hasSegmentReplica) {
                return candidate;
            } else {
                filePlacement.removeReplica(candidate);
                filePlacement.addReplica(oldDev);
                chosen.remove(candidate);
                chosen.add(oldDev);
                updateCandidates();
                return null;
            }
        }
    }


    DeviceInfo swapReplica(DeviceInfo oldReplica) {
        assert chosen.contains(oldReplica);
        boolean hasSegmentReplica = filePlacement.segmentContains(oldReplica);
        boolean hasFileReplica = filePlacement.fileContains(oldReplica);
        removeReplica(oldReplica);
        // Keeps the old device from being picked again, and chooseReplica may still prefer its
        // host.
        Set exclude = Collections.singleton(oldReplica);
        DeviceInfo candidate = placeInternal(exclude, true);
        // Rejects candidates that would add a replica to the segment or file where the old device
        // held none; the caller keeps the changed state.
        if (candidate == null || failureDomainCompromised
                || (!hasSegmentReplica && filePlacement.segmentContains(candidate))
                || (!hasFileReplica && filePlacement.fileContains(candidate))) {
            return null;
        } else {
            return candidate;
        }
    }


    /**
     * Removes the device from current chosen placement. This means that this replica is not tracked by this failure domain placer anymore.
     */
    void removeReplica(DeviceInfo dev) {
        filePlacement.removeReplica(dev);
        chosen.remove(dev);
        updateCandidates();
    }


    private void relaxFailureDomain() {
        // Set before any return, so even dropping the last level counts as compromised.
        failureDomainCompromised = true;
        if (currentFailureDomain == com.peldavik.proto.GLOBALCONFIGURATION.FailureDomainType.MACHINE) {
            candidates = null; // no failure domain left
            currentFailureDomain = null;
            return;
        }

        // reduce current failure domain and continue on next lower one
        currentFailureDomain = com.peldavik.proto.GLOBALCONFIGURATION.FailureDomainType.forNumber(currentFailureDomain.getNumber() - 1);
        updateCandidates();
    }


    // Refreshes the candidates for the current failure domain and round robin level
    private void updateCandidates() {
        if (currentFailureDomain == null) {
            assert candidates == null;
            return;
        }
        Set[] availableDomains = computeDomainSets();
        // The level is clamped; roundRobinNum equal to numDevices means every level is full and
        // the last level's set is offered.
        candidates = provider.byFailureDomain(currentFailureDomain, availableDomains[Math.min(roundRobinNum, availableDomains.length - 1)]);
    }


    private Set[] computeDomainSets() {
        // Assigns the domain of each chosen device to the lowest level that does not contain it yet;
        // the highest level in use becomes the round robin level.
        Set[] availableFailureDomains = new Set[numDevices];
        // Reset here because the level depends only on the current chosen set.
        roundRobinNum = 0;
        availableFailureDomains[roundRobinNum] = new HashSet<>();
        next:
        for (DeviceInfo device : (Set<DeviceInfo>) chosen) {
            String domain = domainNameOf(currentFailureDomain, device);
            for (int i = 0; i < availableFailureDomains.length; ++i) {
                if (availableFailureDomains[i] == null) {
                    availableFailureDomains[i] = new HashSet(); // avoid NPE at assignment
                }
                if (availableFailureDomains[i].add(domain)) {
                    roundRobinNum = Math.max(i, roundRobinNum);
                    continue next;
                }
            }
            // domain is already present on every level
            roundRobinNum = numDevices;
        }
        return availableFailureDomains;
    }


    private static String domainNameOf(com.peldavik.proto.GLOBALCONFIGURATION.FailureDomainType type, DeviceInfo dev) {
        for (DIRREGISTRY.FailureDomainInfo domainInfo : dev.getFailureDomains()) {
            if (type == domainInfo.getDomainType()) {
                return domainInfo.getName();
            }
        }
        // Devices with no domain of this type all share the one domain "none".
        return "none";
    }


}
