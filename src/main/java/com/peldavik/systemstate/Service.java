package com.peldavik.systemstate;

import com.google.protobuf.ByteString;
import com.peldavik.proto.DIRDATAMODEL.DeviceContent.ContentType;
import com.peldavik.proto.DIRDATAMODEL.NetworkEndpoint;
import com.peldavik.proto.DIRDATAMODEL.NetworkServiceRegistration;
import com.peldavik.proto.DIRDATAMODEL.NetworkServiceRegistration.ServiceType;
import com.peldavik.proto.DIRREGISTRY.FailureDomainInfo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentSkipListSet;
import java.util.function.Predicate;

/**
 * A service known to the registry: its registration (if it registered), the devices whose
 * content it serves, and its live state from the {@link ServiceDirectory}.
 */
public abstract class Service {

    protected final String uuid;
    protected final ServiceDirectory serviceDirectory;
    protected final FailureDomainProvider failureDomainProvider;
    /** Null for a service only known from the content of a device. */
    protected volatile NetworkServiceRegistration registration;
    /** The device content type this service serves, null for services without devices. */
    protected final ContentType type;
    /**
     * A concurrent sorted set with no comparator: devices need a natural order, occur once each,
     * and may be iterated while others add or remove them.
     */
    protected final Set<DeviceView> devices = new ConcurrentSkipListSet<>();

    protected Service(String uuid, NetworkServiceRegistration registration, ContentType type,
            ServiceDirectory serviceDirectory, FailureDomainProvider failureDomainProvider) {
        this.uuid = uuid;
        this.registration = registration;
        this.type = type;
        this.serviceDirectory = serviceDirectory;
        this.failureDomainProvider = failureDomainProvider;
    }

    public static boolean isSupportedServiceType(ServiceType serviceType) {
        // Any non-null type passes, including types that toContentType maps to null.
        return serviceType != null;
    }

    /**
     * The device content type a service of the given type serves, or null for types without
     * devices (clients, proxies).
     */
    static ContentType toContentType(ServiceType serviceType) {
        // A null serviceType throws NullPointerException from the switch.
        switch (serviceType) {
            case DIRECTORY_SERVICE:
                return ContentType.DIR_DEVICE;
            case METADATA_SERVICE:
                return ContentType.METADATA_DEVICE;
            case STORAGE_SERVICE:
                return ContentType.DATA_DEVICE;
            default:
                return null;
        }
    }

    public String getUuid() {
        return uuid;
    }

    /**
     * Builds a new ByteString holding the UTF-8 bytes of the uuid on each call.
     */
    public ByteString getUuidBytes() {
        return ByteString.copyFromUtf8(uuid);
    }

    public ContentType getType() {
        return type;
    }

    public ServiceType getServiceType() {
        // The volatile field is read once, so the null check and the use see the same
        // registration; the other readers below follow the same rule.
        NetworkServiceRegistration data = registration;
        if (data != null) {
            return data.getServiceType();
        }
        // Without a registration the type comes from the device content type; any content other
        // than DIR_DEVICE and METADATA_DEVICE maps to STORAGE_SERVICE.
        switch (type) {
            case DIR_DEVICE:
                return ServiceType.DIRECTORY_SERVICE;
            case METADATA_DEVICE:
                return ServiceType.METADATA_SERVICE;
            default:
                return ServiceType.STORAGE_SERVICE;
        }
    }

    public String getHostname() {
        NetworkServiceRegistration data = registration;
        return data == null ? "" : data.getHostname();
    }

    public Collection<DeviceView> getDevices() {
        // A live read-only view: it shows later device changes, and iterating it does not throw on
        // concurrent changes.
        return Collections.unmodifiableCollection(devices);
    }

    /** The devices of this service that pass the filter. */
    public Collection<DeviceView> getDevices(Predicate<DeviceView> filter) {
        // A snapshot list; later changes to the devices do not show in it.
        List<DeviceView> result = new ArrayList<>();
        for (DeviceView device : devices) {
            if (filter.test(device)) {
                result.add(device);
            }
        }
        return result;
    }

    public Collection<Long> getDeviceIds() {
        List<Long> deviceIds = new ArrayList<>(devices.size());
        for (DeviceView device : devices) {
            deviceIds.add(device.getDeviceId());
        }
        return deviceIds;
    }

    /** The revision the service was set up with (0 before it was set up). */
    public long getServiceRevision() {
        NetworkServiceRegistration data = registration;
        return data == null ? 0L : data.getServiceRevision();
    }

    public boolean isDeleted() {
        NetworkServiceRegistration data = registration;
        return data != null && ServiceEntry.isDeleted(data);
    }

    /** Inactive means deleted, or not (or no longer) registered. */
    public boolean isInactive() {
        return isDeleted() || !isRegistered();
    }

    /** Registered means the service reported network addresses or a status server address. */
    public boolean isRegistered() {
        NetworkServiceRegistration data = registration;
        // A registration with neither network addresses nor a status server IP counts as
        // unregistered, as does having no registration at all.
        return data != null && (data.getNetworkAddressesCount() > 0
                || !data.getStatusServer().getIpAddress().isEmpty());
    }

    public List<NetworkEndpoint> getNetworkAddressesList() {
        NetworkServiceRegistration data = registration;
        return data == null ? Collections.emptyList() : data.getNetworkAddressesList();
    }

    /** The failure domains of this service. */
    public List<FailureDomainInfo> getServices() {
        return failureDomainProvider.getDomainList(uuid);
    }

    public boolean isReachable() {
        return serviceDirectory.isReachable(uuid);
    }

    public long getLastSeenTimestampMs() {
        return serviceDirectory.getLastSeenMs(uuid);
    }

    public long getStartedAtMs() {
        return serviceDirectory.getStartedAtMs(uuid);
    }

    public String getReleaseVersion() {
        return serviceDirectory.getReleaseVersion(uuid);
    }

    /**
     * A device content is available as long as its service is reachable: while it is, the
     * content counts as seen when the service was last seen.
     */
    public long getLastSeenTimestampMs(long timestampMs) {
        // Example: given 1000 while the service is reachable and was last seen at 1500, returns
        // 1500; given 2000, returns 2000. While unreachable, the given value comes back unchanged.
        if (!isReachable()) {
            return timestampMs;
        }
        return Math.max(timestampMs, getLastSeenTimestampMs());
    }

    @Override
    public String toString() {
        return getServiceType() + " " + uuid;
    }
}
