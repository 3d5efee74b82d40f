/*
 * Finds one primary-replica move that spreads primaries more evenly across failure domains.
 * planRelocation keeps the context's domains that pass VolumeFilter and visits them from most to
 * fewest loaded, first by high-load primaries and then by all primaries. For each primary volume
 * in a domain it looks among that volume's replica devices for one whose domain passes
 * RelocationTargetFilter, and the first hit becomes the plan. compareDomains is the ordering
 * shared by both comparator classes.
 */
package com.peldavik.registry.placement;

import com.google.common.base.Predicate;
import com.google.common.collect.Lists;
import com.peldavik.registry.placement.balance.PrimaryBalancer;

import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

class RelocationPlanner {
    /**
     * Read once at class initialization as one more than the balancer's allowed primary
     * difference, e.g. an allowed difference of 2 gives 3, so a domain with 5 primaries may hand
     * one to a domain with at most 2.
     */
    static int defaultSpreadThreshold =
            PrimaryBalancer.maxPrimariesDiffOnServices.get() + 1;
    final int spreadThreshold;

    RelocationPlanner() {
        this(defaultSpreadThreshold);
    }

    RelocationPlanner(int spreadThreshold) {
        this.spreadThreshold = spreadThreshold;
    }


    /**
     * Returns a plan for at most one move, or null when no volume in any accepted domain has a
     * qualifying replica device; callers wanting more moves call it again with an updated context.
     */
    RelocationPlan planRelocation(PlacementContext context, Map deviceById) {
        List services =
                Lists.newArrayList(
                        com.google.common.collect.Collections2.filter(context.getFailureDomains(),
                                createFilter(context)));
        // Passing false reverses the count comparisons, so the most loaded domain is tried first.
        Collections.sort(services, createDomainOrder(context, false));
        // Ascending order puts the replica device in the least loaded domain first.
        Comparator targetOrder = createDeviceOrder(context, true);
        for (String service : (List<String>) services) {
            for (VolumePlacement volume : (Collection<VolumePlacement>) context.getPrimaryVolumes(service)) {
                // Candidates are only this volume's own replica devices, so a plan moves the
                // primary role to an existing replica rather than to a new device.
                List deviceUsages = Lists.newArrayList(
                    com.google.common.collect.Collections2.filter(
                        volume.mapReplicaDevices(deviceById),
                        createTargetFilter(service, volume, context)));

                if (!deviceUsages.isEmpty()) {
                    Collections.sort(deviceUsages, targetOrder);
                    // After sorting, index 0 is the candidate whose domain has the fewest
                    // high-load primaries, then fewest primaries, then smallest name.
                    DeviceUsage target = (DeviceUsage) deviceUsages.get(0);
                    DeviceUsage primaryDeviceUsage =
                            (DeviceUsage) deviceById.get(volume.getPrimaryReplicaDeviceId());

                    // These assertions only run when the JVM has assertions enabled.
                    assert primaryDeviceUsage != null : "Unknown primary " +
                            "device " +
                            "with ID " + volume.getPrimaryReplicaDeviceId();
                    assert primaryDeviceUsage != target : "Must relocate " +
                            "between " +
                            "different " +
                            "devices.";

                    return new RelocationPlan(volume, service,
                            primaryDeviceUsage,
                            target.getFailureDomain().toString(), target);
                }
            }
        }

        return null;
    }

    private static Predicate createFilter(PlacementContext context) {
        return new VolumeFilter(context);
    }

    private Predicate createTargetFilter(String service,
            VolumePlacement volume, PlacementContext context) {
        return new RelocationTargetFilter(this, service, volume, context);
    }

    /**
     * Orders devices by their failure domain, see {@link #compareDomains}.
     */
    private static Comparator createDeviceOrder(PlacementContext context,
            boolean ascending) {
        return new DomainOrderComparator(context, ascending);
    }

    /**
     * Orders failure domains, see {@link #compareDomains}.
     */
    private static Comparator createDomainOrder(PlacementContext context,
            boolean ascending) {
        return new DomainNameComparator(context, ascending);
    }

    /**
     * Sort by number of high-load primary replicas, then by number of primary
     * replicas and then by lexicographical order.
     */
    static int compareDomains(String domain1, String domain2,
            PlacementContext context, boolean ascending) {

        // Worked example with ascending false: domains a and b both with 1 high-load primary, a
        // with 4 primaries and b with 6; the first comparison ties, the second gives
        // Integer.compare(6, 4) = 1, so b sorts before a.
        int result = compareCounts(context.getHighLoadPrimaryCount(domain1),
                            context.getHighLoadPrimaryCount(domain2), ascending);
        if (result != 0) {
            return result;
        }

        result = compareCounts(context.getPrimaryCount(domain1),
                        context.getPrimaryCount(domain2), ascending);
        if (result != 0) {
            return result;
        }

        // The name tie-break always compares ascending, whatever the flag, so distinct names never
        // compare as equal.
        return domain1.compareTo(domain2);
    }

    private static int compareCounts(int count1, int count2,
            boolean ascending) {
        // Descending order is obtained by swapping the arguments rather than negating the result.
        int result = ascending
                ? Integer.compare(count1, count2)
                : Integer.compare(count2, count1);

        if (result != 0) {
            return result;
        }

        return 0;
    }
}
