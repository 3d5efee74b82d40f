package com.peldavik.common.device;

import com.google.common.base.Strings;
import com.google.common.collect.Sets;
import com.peldavik.common.ids.DeviceTarget;
import com.peldavik.common.ids.ServerContext;
import com.peldavik.proto.DIRDATAMODEL;
import com.peldavik.proto.DIRREGISTRY;
import com.peldavik.proto.GLOBALCONFIGURATION;
import com.peldavik.util.UnitFormatter;

import java.net.InetAddress;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;

/**
 * Identity is the device key alone: equals and hashCode ignore status, space and tags, while
 * compareTo orders by availability and status, so ordering is not consistent with equals.
 */
public class DeviceInfo implements Comparable<DeviceInfo> {

    public static DeviceInfoBuilder builder() {
        return new DeviceInfoBuilder();
    }

    /**
     * The failure domain list must be in strictly ascending order of domain type number with no
     * duplicates; this is only checked when assertions are enabled. The list is kept as given, not
     * copied.
     */
    DeviceInfo(ServerContext host, DeviceTarget deviceKey, Collection<InetAddress> addresses, DIRDATAMODEL.StorageDevice.Status status, Collection<String> tags, boolean isAvailable, long totalBytes, long usedBytes, long reservedBytes, long volumeCount, List<DIRREGISTRY.FailureDomainInfo> failureDomains, DIRREGISTRY.DeviceHardwareType hardwareType) {
        assert hasSortedDomains(failureDomains) : "Invalid failure domain infos: " + failureDomains;
        this.host = host;
        this.deviceKey = deviceKey;
        this.addresses = addresses;
        this.status = status;
        if (tags == null) {
            this.tags = Collections.emptySet();
        } else {
            // Tags are copied into a new set, so later changes to the caller's collection do not
            // show here; duplicates collapse.
            this.tags = Sets.newHashSet(tags);
        }
        this.available = isAvailable;
        // Negative or zero total sizes are stored as 0, which makes hasSizeInfo false.
        this.totalBytes = totalBytes > 0L ? totalBytes : 0L;
        this.usedBytes = usedBytes;
        this.reservedBytes = reservedBytes;
        this.volumeCount = volumeCount;
        this.failureDomains = failureDomains;
        this.hardwareType = hardwareType;
    }

    /**
     * Note the argument order: usedBytes comes before totalBytes here but after it in the package
     * constructor. Reserved bytes are 0 and the volume count is left unset.
     */
    public DeviceInfo(ServerContext ServerContext, DeviceTarget deviceKey, List<InetAddress> resolvedEndpoints, DIRDATAMODEL.StorageDevice.Status status, Collection<String> tags, boolean isAvailable, long usedBytes, long totalBytes, List<DIRREGISTRY.FailureDomainInfo> failureDomains) {
        this(ServerContext, deviceKey, resolvedEndpoints, status, tags, isAvailable, totalBytes, usedBytes, 0, UNSET_VOLUME_COUNT, failureDomains, DIRREGISTRY.DeviceHardwareType.UNKNOWN);
    }

    public ServerContext getHost() {
        return host;
    }

    public DeviceTarget getDeviceKey() {
        return deviceKey;
    }

    public boolean isAvailable() {
        return available;
    }

    /**
     * Returns if usedBytes and totalBytes are known.
     *
     * @return Whether size information for the device is known.
     */
    public boolean hasSizeInfo() {
        // Used bytes of -1 (UNSET_USED_BYTES) marks an unknown used size.
        return totalBytes > 0 && usedBytes >= 0;
    }

    public InetAddress getFirstAddress() {
        // Returns null when there are no addresses; the first element follows the collection's own
        // iteration order.
        return addresses != null && addresses.size() > 0 ? addresses.iterator().next() : null;
    }

    public boolean hasAddress(InetAddress address) {
        return address != null && addresses != null && addresses.contains(address);
    }

    /**
     * Whether the device's data can still be worked on: it is reachable and not decommissioned
     * (an unreachable device's replicas can only be dropped from the metadata).
     */
    public boolean isUsable() {
        return available && status != DIRDATAMODEL.StorageDevice.Status.DECOMMISSIONED;
    }

    public boolean isAvailableAndOnline() {
        return available && status == DIRDATAMODEL.StorageDevice.Status.ONLINE;
    }

    public boolean isAvailableOnlineOrDraining() {
        return available && (status == DIRDATAMODEL.StorageDevice.Status.ONLINE
                || status == DIRDATAMODEL.StorageDevice.Status.DRAIN);
    }

    /**
     * Returns whether the free space on this device is at least minFree.
     */
    public boolean hasFreeSpace(long minFree) {
        // Free bytes can be negative when used plus reserved exceed the total, so a zero minFree
        // is not met in that case.
        return getFreeBytes() >= minFree;
    }

    public boolean isDrainingOrRemoved() {
        return status == DIRDATAMODEL.StorageDevice.Status.DRAIN
                || status == DIRDATAMODEL.StorageDevice.Status.REGENERATE
                || status == DIRDATAMODEL.StorageDevice.Status.DECOMMISSIONED;
    }

    public boolean isRegeneratingOrDecommissioned() {
        return status == DIRDATAMODEL.StorageDevice.Status.REGENERATE
                || status == DIRDATAMODEL.StorageDevice.Status.DECOMMISSIONED;
    }

    public boolean isDecommissioned() {
        return status == DIRDATAMODEL.StorageDevice.Status.DECOMMISSIONED;
    }

    public Collection<String> getTags() {
        return tags;
    }

    public boolean hasAnyTag(Iterable<String> tags) {
        // An empty own tag set can never match, so the argument is not iterated.
        if (this.tags.isEmpty()) { // Skip trivial case.
            return false;
        }
        for (String t : tags) {
            if (this.tags.contains(t)) {
                return true;
            }
        }
        return false;
    }

    public long getTotalBytes() {
        return totalBytes;
    }

    public long getUsedBytes() {
        return usedBytes;
    }

    public long getFreeBytes() {
        // Reserved bytes count as used. Example: 1000 total, 600 used, 100 reserved gives 300
        // free.
        return totalBytes - (usedBytes + reservedBytes);
    }

    public long getReservedBytes() {
        return reservedBytes;
    }

    public long getVolumeCount() {
        // Callers must only ask for the count when one was set; with assertions off the
        // Long.MIN_VALUE marker is returned.
        assert volumeCount != UNSET_VOLUME_COUNT : "Unknown volume reference count: " + this;
        return volumeCount;
    }

    public DIRDATAMODEL.StorageDevice.Status getDeviceStatus() {
        return status;
    }

    /**
     * Returns a list of this device's failure domains in ascending order (as proto field numbers) by domain type.
     */
    public List<DIRREGISTRY.FailureDomainInfo> getFailureDomains() {
        return failureDomains;
    }

    /**
     * Returns failure domain info of given type or null if device is not a member of that type.
     */
    public DIRREGISTRY.FailureDomainInfo getFailureDomain(GLOBALCONFIGURATION.FailureDomainType type) {
        // Linear scan; the list has at most one entry per domain type.
        for (DIRREGISTRY.FailureDomainInfo info : failureDomains) {
            if (info.getDomainType() == type) return info;
        }
        return null;
    }

    /** Bytes the device's object loader is fetching into it right now (0 when unknown). */
    public long getObjectLoadingBytes() {
        return objectLoadingBytes;
    }

    public DIRREGISTRY.DeviceHardwareType getHardwareType() {
        return hardwareType;
    }

    @Override
    public String toString() {
        // Unset volume count and empty tags or domains are left out; with no addresses the text
        // says UNRESOLVABLE ENDPOINT.
        return deviceKey.toString() + " ("
            + (available ? "available" : "not available")
            + ", mode: " + status.name()
            + ", free: " + UnitFormatter.formatBinaryBytes(getFreeBytes())
            + (volumeCount == UNSET_VOLUME_COUNT ? "" : ", volumes: " + volumeCount)
            + ", hardware-type: " + hardwareType
            + (tags.isEmpty() ? "" : ", tags: " + Arrays.toString(tags.toArray()))
            + (host != null && ! Strings.isNullOrEmpty(host.toString()) ?
                ", @" + host.toString() : "")
            + (addresses != null && !addresses.isEmpty() ?
                " on " + Arrays.toString(addresses.toArray()) : " UNRESOLVABLE ENDPOINT")
            + (failureDomains.isEmpty() ?
                "" : ", FDs " + Arrays.toString(failureDomains.toArray()))
            + ")";
    }

    @Override
    public int hashCode() {
        return deviceKey.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof DeviceInfo) {
            return deviceKey.equals(((DeviceInfo) obj).deviceKey);
        }
        return false;
    }

    /**
     * Compares one device to another, for use in sorting.
     * Devices are ordered according to availability status, unavailable is least important.
     * Within each availability group: ONLINE > DRAIN > OFFLINE > REGENERATE, DECOMMISSIONED.
     * Ordering elements according to this priority makes low priority objects go first.
     */
    public int compareDevices(DeviceInfo other) {
        // Unavailable sorts before available, so ascending sorts put the least useful devices
        // first.
        if (available != other.available) { // Devices lower in priority order if unavailable.
            return Boolean.compare(available, other.available);
        }
        return Integer.compare(statusRank(status), statusRank(other.status));
    }

    @Override
    public int compareTo(DeviceInfo other) {
        return compareDevices(other);
    }

    /**
     * REGENERATE and DECOMMISSIONED share the lowest rank, so they compare as equal. Any status
     * not listed throws, which also breaks sorting.
     */
    private static int statusRank(DIRDATAMODEL.StorageDevice.Status status) {
        switch (status) {
            case ONLINE:
                return 2; // Online is highest priority
            case DRAIN:
                return 1; // drain is intermediate
            case REGENERATE:
            case DECOMMISSIONED:
                return -1; // Status needs resolution
            case OFFLINE:
                return 0; // Offline devices rank below online and draining ones.
            default:
                throw new UnsupportedOperationException();
        }
    }

    private static boolean hasSortedDomains(List<DIRREGISTRY.FailureDomainInfo> domains) {
        int lastIdx = -1;
        for (DIRREGISTRY.FailureDomainInfo d : domains) {
            // Strict comparison rejects two entries of the same domain type as well as
            // out-of-order ones.
            if (d.getDomainType().getNumber() <= lastIdx) {
                return false;
            }
            lastIdx = d.getDomainType().getNumber();
        }
        return true;
    }

    /**
     * Long.MIN_VALUE marks an unknown volume count, so it cannot be set as a real value.
     */
    static final long UNSET_VOLUME_COUNT = Long.MIN_VALUE;

    private final Set<String> tags;
    private final DeviceTarget deviceKey;
    private final ServerContext host;
    private final Collection<InetAddress> addresses;
    private final boolean available;
    private final DIRDATAMODEL.StorageDevice.Status status;
    private final long totalBytes;
    private final long usedBytes;
    private final long reservedBytes;
    // UNSET_VOLUME_COUNT if the volume count is unknown.
    private final long volumeCount;
    // Set by DeviceInfoBuilder.build() after construction.
    long objectLoadingBytes;
    private final List<DIRREGISTRY.FailureDomainInfo> failureDomains;
    private final DIRREGISTRY.DeviceHardwareType hardwareType;

    public final static String NO_NAME = "none";

    public static final long UNSET_USED_BYTES = -1;
}
