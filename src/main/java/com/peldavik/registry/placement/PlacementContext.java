package com.peldavik.registry.placement;

import com.peldavik.monitoring2.MetricGauge;
import com.peldavik.registry.placement.balance.PrimaryBalancer;
import com.peldavik.registry.placement.balance.VolumeMove;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Where the primaries of the volumes run, per failure domain (the host of the device), as the
 * primary balancer counts them from the primary device gauge; relocations planned on it are
 * applied to the counts.
 */
class PlacementContext {

    private final Map<String, VolumePlacement> volumes;
    private final PrimaryBalancer balancer;

    PlacementContext(Map<String, VolumePlacement> volumes, Map<Long, DeviceUsage> devices,
            MetricGauge primaryDeviceIds) {
        this.volumes = volumes;
        Set<String> primaryVolumes = new HashSet<>();
        Set<String> highLoadVolumes = new HashSet<>();
        for (VolumePlacement volume : volumes.values()) {
            (volume.isHighLoadVolume() ? highLoadVolumes : primaryVolumes).add(volume.getVolumeUuid());
        }
        Set<String> domains = new HashSet<>();
        Map<Long, String> deviceToDomain = new HashMap<>();
        for (DeviceUsage device : devices.values()) {
            // Domains are keyed by their string form, so devices whose failure domains print alike
            // count as one domain.
            String domain = device.getFailureDomain().toString();
            domains.add(domain);
            deviceToDomain.put(device.getDeviceId(), domain);
        }
        this.balancer = new PrimaryBalancer(primaryVolumes, highLoadVolumes, domains, deviceToDomain,
                primaryDeviceIds);
    }

    boolean hasNoUnknownPrimaries() {
        return balancer.hasNoUnknownPrimaries();
    }

    Collection getUnknownPrimaryVolumes() {
        return balancer.getUnknownPrimaryVolumes();
    }

    /** The failure domains that hold primaries. */
    Collection getFailureDomains() {
        // A copy, so callers changing the list leave the balancer's domains alone.
        return new ArrayList(balancer.getKnownServices());
    }

    Collection getPrimaryVolumes(String domain) {
        List<VolumePlacement> result = new ArrayList<>();
        for (Object uuid : balancer.getPrimaryVolumesByService().get(domain)) {
            result.add(volumes.get(uuid));
        }
        return result;
    }

    int getPrimaryCount(String domain) {
        return balancer.getPrimaryVolumesByService().get(domain).size();
    }

    int getHighLoadPrimaryCount(String domain) {
        return balancer.getHighLoadVolumesByService().get(domain).size();
    }

    double getPrimaryAverage() {
        return balancer.getPrimaryAverage();
    }

    double getHighLoadAverage() {
        return balancer.getHighLoadAverage();
    }

    /** A domain with this many primaries or more is overloaded. */
    int getMaxPrimaryCount() {
        return maxCount(balancer.getPrimaryAverage());
    }

    int getMaxHighLoadPrimaryCount() {
        return maxCount(balancer.getHighLoadAverage());
    }

    /**
     * The balancer's tolerance: a count that far or farther above the average is unbalanced.
     */
    private static int maxCount(double average) {
        // E.g. average 4.0 with a setting of 2: ceil(4.0 + 0.5 + 1.0) = 6. Dividing by 2.0 keeps
        // halves: average 3.2 with a setting of 1 gives ceil(3.2 + 0.5 + 0.5) = 5.
        return (int) Math.ceil(average + 0.5 + PrimaryBalancer.maxPrimariesDiffOnServices.get() / 2.0);
    }

    void applyRelocation(RelocationPlan plan) {
        VolumePlacement volume = plan.getVolume();
        // The high-load flag travels with the move, as the balancer keeps high-load volumes apart
        // from the others.
        balancer.moveVolume(new VolumeMove(volume.getVolumeUuid(), volume.isHighLoadVolume(),
                plan.getSourceDomain(), plan.getTargetDomain()));
    }
}
