package com.peldavik.common.placement.rules;

import com.peldavik.common.device.DeviceInfo;
import com.peldavik.common.placement.DiskTypeEstimator;
import com.peldavik.proto.DIRREGISTRY;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

/**
 * The rules a device must meet to take a new replica, built up step by step; a device matches when
 * it meets all of them. Builders are changed in place: copy() one to vary it for one use.
 */
public class ConstraintBuilder<T extends DeviceInfo> {

    /**
     * Rules are only ever appended. The segment rule is the only one that can be dropped again.
     */
    private final List<Predicate<DeviceInfo>> rules;

    /** The rule forSegment added, kept apart so withoutSegment can drop it; null when none. */
    private Predicate<DeviceInfo> segmentRule;

    public ConstraintBuilder() {
        this.rules = new ArrayList<>();
    }

    private ConstraintBuilder(List<Predicate<DeviceInfo>> rules, Predicate<DeviceInfo> segmentRule) {
        // The list is copied so that rules added to the copy leave this builder unchanged. The
        // predicates themselves are shared.
        this.rules = new ArrayList<>(rules);
        this.segmentRule = segmentRule;
    }

    /** Available, online (not draining or removed) and with the free space every disk keeps. */
    public ConstraintBuilder<T> withDefaults() {
        rules.add(DeviceInfo::isAvailableAndOnline);
        // MIN_FREE_SPACE is read on every test, so a changed setting applies to builders already
        // made.
        rules.add(device -> device.hasFreeSpace(DiskTypeEstimator.MIN_FREE_SPACE.get()));
        return this;
    }

    /** The free space a disk keeps by its kind: hard disks (and unknown kinds), SSDs, NVMe SSDs. */
    public ConstraintBuilder<T> withDiskTypeLimits(long hddLimit, long ssdLimit, long nvmeLimit) {
        rules.add(device -> {
            DIRREGISTRY.DeviceHardwareType type = device.getHardwareType();
            // A null or unknown type falls to hddLimit. The limits are fixed when the rule is
            // added, unlike in withDefaults.
            long limit = type == DIRREGISTRY.DeviceHardwareType.SOLID_STATE_DISK_NVME ? nvmeLimit
                    : type == DIRREGISTRY.DeviceHardwareType.SOLID_STATE_DISK ? ssdLimit : hddLimit;
            return device.hasFreeSpace(limit);
        });
        return this;
    }

    /** Every one of the tags. */
    public ConstraintBuilder<T> requireTags(Collection<String> tags) {
        // The tags are copied, so later changes to the caller's collection do not affect the rule.
        // No tags means every device passes.
        Set<String> required = new HashSet<>(tags);
        rules.add(device -> device.getTags().containsAll(required));
        return this;
    }

    /** None of the tags. */
    public ConstraintBuilder<T> forbidTags(Collection<String> tags) {
        // No tags forbids nothing.
        Set<String> forbidden = new HashSet<>(tags);
        rules.add(device -> !device.hasAnyTag(forbidden));
        return this;
    }

    /** At most this share (0..1) of the capacity in use. */
    public ConstraintBuilder<T> limitSpaceUtilization(float maxUtilization) {
        // A device with 0 total bytes never matches. For example, 80 used of 100 is 0.8, which
        // passes a limit of 0.8.
        rules.add(device -> device.getTotalBytes() > 0
                && (double) device.getUsedBytes() / device.getTotalBytes() <= maxUtilization);
        return this;
    }

    /** Only the devices with these ids. */
    public ConstraintBuilder<T> withDeviceIds(Set<Long> deviceIds) {
        // An empty set matches no device at all.
        Set<Long> ids = new HashSet<>(deviceIds);
        rules.add(device -> ids.contains(device.getDeviceKey().getDeviceId()));
        return this;
    }

    /** None of these devices (given as devices or as their keys). */
    public ConstraintBuilder<T> excluding(Set<?> excluded) {
        Set<?> devices = new HashSet<>(excluded);
        rules.add(device -> !devices.contains(device) && !devices.contains(device.getDeviceKey()));
        return this;
    }

    /**
     * For the devices that take new data of a segment: each must offer at least this many free
     * bytes (the minimal quota the placement's caller asks for; 0 asks for nothing more).
     */
    public ConstraintBuilder<T> forSegment(long minimalQuota) {
        // This replaces any earlier segment rule, so only one quota applies at a time.
        segmentRule = device -> device.hasFreeSpace(minimalQuota);
        return this;
    }

    /** Without the segment's quota: for devices that already hold the data. */
    public ConstraintBuilder<T> withoutSegment() {
        segmentRule = null;
        return this;
    }

    public ConstraintBuilder<T> copy() {
        // The copy gets its own rule list, so the two builders can then be varied apart.
        return new ConstraintBuilder<>(rules, segmentRule);
    }

    public boolean matches(DeviceInfo device) {
        // The segment rule is tested first, then the rules in the order they were added, stopping
        // at the first failure. A builder with no rules matches every device.
        if (segmentRule != null && !segmentRule.test(device)) {
            return false;
        }
        for (Predicate<DeviceInfo> rule : rules) {
            if (!rule.test(device)) {
                return false;
            }
        }
        return true;
    }

    /** The devices that match, in their order. */
    public List<T> filter(Iterable<? extends T> devices) {
        List<T> matching = new ArrayList<>();
        for (T device : devices) {
            if (matches(device)) {
                matching.add(device);
            }
        }
        return matching;
    }
}
