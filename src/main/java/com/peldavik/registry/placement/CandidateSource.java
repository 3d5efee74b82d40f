package com.peldavik.registry.placement;

import com.peldavik.common.device.DeviceInfo;
import com.peldavik.common.placement.failuredomain.FailureDomain;
import com.peldavik.proto.DIRDATAMODEL;
import com.peldavik.proto.DIRREGISTRY;
import com.peldavik.proto.GLOBALCONFIGURATION;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Judges devices as replica holders for a volume: their state, whether the volume's tags allow
 * them, the failure domain that separates them from the volume's other replicas, and their
 * utilization with the replica on them.
 */
class CandidateSource {
    private final PlacementState state;

    CandidateSource(PlacementState state) {
        this.state = state;
    }

    /** One candidate per given device. */
    Collection getCandidates(Collection devices, VolumePlacement volume) {
        // One candidate per device, in the given order. An empty collection gives an empty list.
        List<ReplicaCandidate> candidates = new ArrayList<>(devices.size());
        // Every element must be a DeviceUsage, or iteration fails with a ClassCastException.
        for (DeviceUsage device : (Collection<DeviceUsage>) devices) {
            candidates.add(candidateFor(device, volume));
        }
        return candidates;
    }

    ReplicaCandidate candidateFor(DeviceUsage device, VolumePlacement volume) {
        DeviceInfo info = device.getDevice();
        // A device already holding a replica is judged as it is now.
        boolean holdsReplica = volume.getReplicaDeviceIds().contains(device.getDeviceId());
        // A replica placed here adds the volume's metadata to the device; one already here is counted.
        long addedBytes = holdsReplica ? 0L : volume.getMetadataSizeBytes();
        // Free bytes of zero or less mark the device full. A missing hardware type is passed as 0.
        return new ReplicaCandidate(device, volume,
                info.isAvailable(),
                info.isAvailableAndOnline(),
                info.isAvailable(),
                separation(device, volume),
                device.getFreeBytes() <= 0,
                info.getDeviceStatus() == DIRDATAMODEL.StorageDevice.Status.DRAIN,
                isExcluded(info, volume),
                info.isRegeneratingOrDecommissioned(),
                device.getFreeBytes(),
                device.getUsageRatio(),
                addedBytes,
                device.usageRatioFor(device.getUsedBytes() + addedBytes),
                info.getHardwareType() == null ? 0 : info.getHardwareType().getNumber());
    }

    /** The device lacks a tag the volume requires, or has one it forbids. */
    private static boolean isExcluded(DeviceInfo info, VolumePlacement volume) {
        // Every required tag must be present; the first missing one excludes the device.
        for (String tag : (List<String>) volume.getRequiredDeviceTags()) {
            if (!info.getTags().contains(tag)) {
                return true;
            }
        }
        // One forbidden tag is enough to exclude. With both tag lists empty, nothing is excluded.
        return info.hasAnyTag((List<String>) volume.getForbiddenDeviceTags());
    }

    /**
     * The widest failure domain that separates the device from every replica device of the volume
     * (the closest pair decides; NONE if the device holds one itself); the widest domain if the
     * volume has no replica.
     */
    private FailureDomain separation(DeviceUsage device, VolumePlacement volume) {
        // Starting at POWER_2 means any closer replica can only lower the result.
        FailureDomain result = FailureDomain.POWER_2;
        for (Long otherId : (List<Long>) volume.getReplicaDeviceIds()) {
            if (otherId == device.getDeviceId()) {
                // Placing a second replica on the same device separates nothing.
                return FailureDomain.NONE;
            }
            DeviceUsage other = state.getDeviceMap().get(otherId);
            // A replica device absent from the device map counts as widest, so it never narrows
            // the result.
            FailureDomain distance = other == null ? FailureDomain.POWER_2
                    : distance(device.getDevice(), other.getDevice(), volume.getFailureDomainType());
            // Keep the narrowest separation, since the closest replica decides.
            if (distance.getValue() < result.getValue()) {
                result = distance;
            }
        }
        return result;
    }

    /**
     * Machine, rack, room, cluster and metro nest; the power feeds are separate domains, looked at
     * only when the volume asks for one of them.
     */
    private static FailureDomain distance(DeviceInfo device, DeviceInfo other,
                                          GLOBALCONFIGURATION.FailureDomainType required) {
        // When a power feed is required, only power domains are compared below.
        boolean powerRequired = required == GLOBALCONFIGURATION.FailureDomainType.POWER_1
                || required == GLOBALCONFIGURATION.FailureDomainType.POWER_2;
        // Hosts are compared by string form. Two devices on one host are only DISK apart, whatever
        // their domains.
        if (!device.getHost().toString().equals(other.getHost().toString())) {
            // Different hosts are at least MACHINE apart.
            FailureDomain distance = FailureDomain.MACHINE;
            for (DIRREGISTRY.FailureDomainInfo domain : device.getFailureDomains()) {
                GLOBALCONFIGURATION.FailureDomainType type = domain.getDomainType();
                boolean isPower = type == GLOBALCONFIGURATION.FailureDomainType.POWER_1
                        || type == GLOBALCONFIGURATION.FailureDomainType.POWER_2;
                // MACHINE is already the floor, power domains other than the required one are
                // ignored, and so are non-power domains when power is required.
                if (type == GLOBALCONFIGURATION.FailureDomainType.MACHINE
                        || (isPower && type != required) || (!isPower && powerRequired)) {
                    continue;
                }
                DIRREGISTRY.FailureDomainInfo otherDomain = other.getFailureDomain(type);
                // A domain the other device lacks counts as no separation; only a differing name
                // counts.
                if (otherDomain != null && !otherDomain.getName().equals(domain.getName())) {
                    FailureDomain level = FailureDomain.getForType(type);
                    // The widest differing domain wins. For example, same rack name but different
                    // room gives ROOM.
                    if (level.getValue() > distance.getValue()) {
                        distance = level;
                    }
                }
            }
            return distance;
        }
        return FailureDomain.DISK;
    }
}
