/*
 * Collects device attributes through chained setters and turns them into a DeviceInfo in build(),
 * which requires only a host and a device key. The failure domain list is kept sorted by domain
 * type number. Both setHost and mergeFailureDomains go through mergeDomainLists, where entries
 * from the second list replace first-list entries of the same type. build() hands the device its
 * own copy of that list and sets objectLoadingBytes after construction. The two createDevice
 * factories return builders preset to an online, available device.
 */
package com.peldavik.common.device;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.peldavik.common.ids.DeviceTarget;
import com.peldavik.common.ids.ServerContext;
import com.peldavik.proto.DIRDATAMODEL;
import com.peldavik.proto.DIRREGISTRY;
import com.peldavik.proto.DIRTYPES;
import com.peldavik.proto.GLOBALCONFIGURATION;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class DeviceInfoBuilder {
    
    /* package */ DeviceInfoBuilder() {
        // The empty list gives merges a base. usedBytes starts at UNSET_USED_BYTES (-1), so
        // DeviceInfo.hasSizeInfo() stays false unless setUsedBytes is called with a value of zero
        // or more.
        failureDomains = Collections.emptyList();
        usedBytes = DeviceInfo.UNSET_USED_BYTES;
    }
    
    /**
     * Sets hostname. If the host name was not yet set will then add a machine failure domain.
     */
    public DeviceInfoBuilder setHost(String host) {
        // Null or empty names are rejected before a ServerContext is made from the string.
        Preconditions.checkArgument(!Strings.isNullOrEmpty(host));
        return setHost(new ServerContext(host));
    }

    /**
     * Sets host context. If the host context was not yet set will then add a machine failure domain set to the return 
     * value of {@code ServerContext.toString()}.
     */
    public DeviceInfoBuilder setHost(ServerContext host) {
        this.host = host;
        // The new MACHINE entry is the left list and the current domains are the right one, so a
        // MACHINE entry that is already present wins. After a second setHost call, host changes
        // but the domain keeps the first name. An empty context is named NO_NAME ("none").
        this.failureDomains = mergeDomainLists(Collections.singletonList(
                DIRREGISTRY.FailureDomainInfo.newBuilder()
                        .setDomainType(GLOBALCONFIGURATION.FailureDomainType.MACHINE)
                        .setName(host.isEmpty() ? DeviceInfo.NO_NAME : host.toString())
                        .build()), failureDomains);
        return this;
    }
    
    /** 
     * Sets deviceId and type to DATA_DEVICE.
     */
    public DeviceInfoBuilder setDeviceId(long deviceId) {
        // DEFAULT_TYPE is DATA_DEVICE.
        return setDeviceIdAndType(deviceId, DEFAULT_TYPE);
    }
    
    public DeviceInfoBuilder setDeviceIdAndType(long id, DIRTYPES.ServiceOrDeviceType type) {
        // Ids of zero or below are rejected here and again by setDeviceKey.
        Preconditions.checkArgument(id > 0);
        return setDeviceKey(new DeviceTarget(id, type));
    }

    public DeviceInfoBuilder setDeviceKey(DeviceTarget deviceKey) {
        // A null key fails with a NullPointerException from getDeviceId(), not with an
        // IllegalArgumentException.
        Preconditions.checkArgument(deviceKey.getDeviceId() > 0);
        this.deviceKey = deviceKey;
        return this;
    }

    public DeviceInfoBuilder setTotalBytes(long totalBytes) {
        // Nothing is checked here; the DeviceInfo constructor turns a negative total into 0.
        this.totalBytes = totalBytes;
        return this;
    }
    
    public DeviceInfoBuilder setUsedBytes(long usedBytes) {
        this.usedBytes = usedBytes;
        return this;
    }

    public DeviceInfoBuilder setReservedBytes(long reservedBytes) {
        this.reservedBytes = reservedBytes;
        return this;
    }

    public DeviceInfoBuilder setVolumeCount(long volumeCount) {
        // Long.MIN_VALUE is the "unknown" marker, so it cannot be set on purpose. Leaving the
        // count unset makes DeviceInfo.getVolumeCount() fail its assertion.
        Preconditions.checkArgument(volumeCount != DeviceInfo.UNSET_VOLUME_COUNT);
        this.volumeCount = volumeCount;
        return this;
    }

    public DeviceInfoBuilder setAvailable(boolean available) {
        this.available = available;
        return this;
    }
    
    public DeviceInfoBuilder setStatus(DIRDATAMODEL.StorageDevice.Status status) {
        Preconditions.checkArgument(status != null);
        this.status = status;
        return this;
    }
    
    public DeviceInfoBuilder setTags(Collection<String> tags) {
        // DeviceInfo copies the tags into its own HashSet, so later changes to this collection do
        // not reach a built device.
        Preconditions.checkArgument(tags != null);
        this.tags = tags;
        return this;
    }

    /**
     * Adds the given failure domains to this device's failure domain list. Entries of the same
     * domain type will replace previous ones.
     */
    public DeviceInfoBuilder mergeFailureDomains(List<DIRREGISTRY.FailureDomainInfo> fds) {
        Preconditions.checkArgument(fds != null);
        // The current list is the left side and fds the right side, so fds entries win for each
        // type. Both lists must be sorted ascending by type number; the merge relies on that, and
        // the DeviceInfo constructor asserts it.
        this.failureDomains = mergeDomainLists(this.failureDomains, fds);
        return this;
    }
    
    public DeviceInfoBuilder clearFailureDomains() {
        // This also drops the MACHINE entry added by setHost. A later setHost call adds it again.
        this.failureDomains = Collections.emptyList();
        return this;
    }
    
    public DeviceInfoBuilder setHardwareType(DIRREGISTRY.DeviceHardwareType hardwareType) {
        Preconditions.checkArgument(hardwareType != null);
        this.hardwareType = hardwareType;
        return this;
    }
    
    /** Set device addresses. */
    public DeviceInfoBuilder setObjectLoaderFetchingBytes(long objectLoaderFetchingBytes) {
        // This value is kept out of the constructor call. build() copies it into
        // objectLoadingBytes.
        this.objectLoaderFetchingBytes = objectLoaderFetchingBytes;
        return this;
    }

    public DeviceInfoBuilder setAddresses(Collection<InetAddress> addresses) {
        // The collection is stored as given. A null value is allowed, and DeviceInfo then reports
        // no address.
        this.addresses = addresses;
        return this;
    }
    
    public DeviceInfo build() {
        // status may still be null at this point. Only host and deviceKey are enforced.
        Preconditions.checkArgument(host != null);
        Preconditions.checkArgument(deviceKey != null);
        // The domain list is copied because the builder's list may be an immutable empty or
        // singleton list, or a list the caller passed in.
        DeviceInfo info = new DeviceInfo(host,
                deviceKey,
                addresses,
                status,
                tags,
                available,
                totalBytes,
                usedBytes,
                reservedBytes,
                volumeCount,
                new ArrayList<>(failureDomains),
                hardwareType);
        // This is set after construction because the constructor has no parameter for it.
        info.objectLoadingBytes = objectLoaderFetchingBytes;
        return info;
    }

    public static DeviceInfoBuilder createDevice(String host, long deviceId) {
        // usedBytes 0 with a 1 TiB total makes hasSizeInfo() true, and free space is the whole 1
        // TiB because reserved stays 0.
        return new DeviceInfoBuilder()
                .setHost(host)
                .setDeviceId(deviceId)
                .setStatus(DIRDATAMODEL.StorageDevice.Status.ONLINE)
                .setAvailable(true)
                .setUsedBytes(0)
                .setTotalBytes(DEFAULT_TOTAL_BYTES);
    }

    public static DeviceInfoBuilder createDevice(ServerContext host, DeviceTarget deviceKey) {
        // No sizes are set here, so totalBytes stays 0 and usedBytes stays -1, and hasSizeInfo()
        // is false.
        return new DeviceInfoBuilder()
                .setHost(host)
                .setDeviceKey(deviceKey)
                .setStatus(DIRDATAMODEL.StorageDevice.Status.ONLINE)
                .setAvailable(true);
    }

    /**
     * Example with types numbered 1, 3 and 5: left [A(1), B(3)] and right [B'(3), C(5)]. For B', A
     * is added, B is skipped as the same type, then B' is added. For C, left is used up, so C is
     * added. The result is [A, B', C]. An early return gives back the other argument itself, not a
     * copy.
     */
    private static List<DIRREGISTRY.FailureDomainInfo> mergeDomainLists(
            List<DIRREGISTRY.FailureDomainInfo> left, List<DIRREGISTRY.FailureDomainInfo> right) {
        // Exit early for merge with empty new.
        if (left == null || left.isEmpty()) return right;
        if (right == null || right.isEmpty()) return left;

        // Merge both sorted lists.
        List<DIRREGISTRY.FailureDomainInfo> result = new ArrayList<>();
        // prev is the next unconsumed index into left. It only moves forward, so each left entry
        // is looked at once.
        int prev = 0; // In-order merge, right entries replace left ones of the same type.
        for (DIRREGISTRY.FailureDomainInfo rightEntry : right) {
            while (prev < left.size() && left.get(prev).getDomainType().getNumber() <= rightEntry.getDomainType().getNumber()) {
                // A left entry of the same type as the right entry is dropped here, which is how
                // right entries replace left ones.
                if (left.get(prev).getDomainType() != rightEntry.getDomainType()) {
                    result.add(left.get(prev));
                }
                prev++;
            }
            result.add(rightEntry);
        }
        // Appends the left entries whose type numbers are above every right entry.
        while (prev < left.size()) {
            result.add(left.get(prev));
            prev++;
        }
        return result;
    }

    private DeviceTarget deviceKey;
    private ServerContext host;
    private Collection<InetAddress> addresses;
    private DIRDATAMODEL.StorageDevice.Status status;
    private Collection<String> tags;
    private boolean available;
    private long totalBytes;
    private long usedBytes;
    private long reservedBytes;
    /**
     * Starts at the unknown marker so that devices built without setVolumeCount report no count in
     * toString().
     */
    private long volumeCount = DeviceInfo.UNSET_VOLUME_COUNT;
    private long objectLoaderFetchingBytes;
    private List<DIRREGISTRY.FailureDomainInfo> failureDomains;
    private DIRREGISTRY.DeviceHardwareType
            hardwareType = DIRREGISTRY.DeviceHardwareType.UNKNOWN;

    private final static DIRTYPES.ServiceOrDeviceType DEFAULT_TYPE = DIRTYPES.ServiceOrDeviceType.DATA_DEVICE;

    /** Total size of devices made by createDevice(String, long): 1 TiB. */
    private final static long DEFAULT_TOTAL_BYTES = 1024L * 1024 * 1024 * 1024;
}
