package com.peldavik.systemstate;

import static com.peldavik.proto.Metrics.MetricDescription.Unit.MILLISECONDS;

import com.google.protobuf.ByteString;
import com.peldavik.metrics.Metric;
import com.peldavik.proto.DIRDATAMODEL.DeviceContent;
import com.peldavik.proto.DIRDATAMODEL.DeviceContent.ContentType;
import com.peldavik.proto.DIRDATAMODEL.DeviceContentOrBuilder;
import com.peldavik.proto.DIRREGISTRY.FailureDomainInfo;
import com.peldavik.proto.DIRTYPES.ServiceOrDeviceType;

import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

/**
 * Storage device (persistent) content state
 *
 */
public abstract class DeviceContentView {
    /** Supported content types. */
    static final Set<ContentType> contentTypes = Collections.unmodifiableSet(
            EnumSet.of(ContentType.DATA_DEVICE, ContentType.DIR_DEVICE, ContentType.METADATA_DEVICE));

    /**
     * Shared by all content views; readings are in milliseconds.
     */
    protected static final Metric availabilityMetric = new Metric(
            "/health_manager/device_availability", MILLISECONDS,
            "Timestamp of the last reported device availability.");
    private static final String ID_TAG = "device-id=";
    private static final String TYPE_TAG = "device-type=";

    /** Add some tag, like device id and type. */
    protected final String[] tags;
    /** The id of the device, the device content is attached to. */
    protected final long deviceId;
    /** Optional service. */
    protected Service service;

    protected DeviceContentView(DeviceContentBuilder builder) {
        this.tags = builder.tags;
        this.deviceId = builder.deviceId;
    }

    protected DeviceContentView(long deviceId, ContentType deviceType) {
        assert (DeviceContentView.isSupportedContentType(deviceType));
        this.deviceId = deviceId;
        // Tags are built from the id and type, e.g. id 7 and DATA_DEVICE give "device-id=7" and
        // "device-type=DATA_DEVICE".
        this.tags = new String[]{ID_TAG + deviceId, TYPE_TAG + deviceType};
    }

    public Service getService() {
        return service;
    }

    /**
     * Get the last seen timestamp of the device content. If a service is attached, it adjusts
     * the last content available timestamp.
     *
     * @return the timestamp in milliseconds.
     */
    long getLastSeenTimestampMs() {
        long lastSeen = getLastContentAvailableMs();
        if (service != null) {
            // The attached service may shift the raw timestamp; without a service the stored value
            // is returned unchanged.
            lastSeen = service.getLastSeenTimestampMs(lastSeen);
        }
        return lastSeen;
    }

    /**
     * Checks if the service of this device content is reachable.
     */
    public boolean isServiceReachable() {
        // A current service UUID is checked first so the service is only queried when one is
        // assigned and a service is attached.
        return hasServiceUuid() && service != null && service.isReachable();
    }

    /**
     * Get the service proxies.
     *
     * @return the list of services.
     */
    public Collection<FailureDomainInfo> getServiceList() {
        return service == null ? Collections.emptyList() : service.getServices();
    }

    public ContentType getContentType() {
        return getContentProto().getContentType();
    }

    public ServiceOrDeviceType getServiceOrDeviceType() {
        return toServiceOrDeviceType(getContentType());
    }

    public String getTypeName() {
        switch (getContentType()) {
            case DIR_DEVICE:
                return "registry";
            case METADATA_DEVICE:
                return "metadata";
            case DATA_DEVICE:
                return "data";
            default:
                throw new UnsupportedOperationException("unsupported device type " + getContentType());
        }
    }

    public String getServiceUuid() {
        // The current UUID wins; the last seen UUID is a fallback, and if neither is set the
        // result is an empty string.
        return getServiceUuidBytes().isEmpty() ?
                getLastSeenServiceUuidBytes().toStringUtf8() :
                getServiceUuidBytes().toStringUtf8();
    }

    /**
     * Return either current (preferred) or if not set, the last known service UUID (empty string if
     * none of both are present).
     */
    public ByteString getServiceUuidOrLastSeen() {
        return getServiceUuidBytes().isEmpty() ?
                getLastSeenServiceUuidBytes() :
                getServiceUuidBytes();
    }

    public ByteString getServiceUuidBytes() {
        return getContentProto().getServiceUuidBytes();
    }

    public ByteString getLastSeenServiceUuidBytes() {
        return getContentProto().getLastSeenServiceUuidBytes();
    }

    public ByteString getLastSeenServiceNameBytes() {
        return getContentProto().getLastSeenServiceNameBytes();
    }

    public ByteString getLastSeenMountPathBytes() {
        return getContentProto().getLastSeenMountPathBytes();
    }

    public ByteString getLastSeenDeviceLocationBytes() {
        return getContentProto().getLastSeenDeviceLocationBytes();
    }

    /**
     * Get the timestamp in milliseconds when this device was available.
     * Return 0 of those timestamp is missing.
     */
    public long getLastContentAvailableMs() {
        return getContentProto().getLastContentAvailableMs();
    }

    /**
     * Get the timestamp in milliseconds when this device was unavailable.
     * Return 0 of those timestamp is missing.
     */
    public long getLastContentUnavailableMs() {
        return getContentProto().getLastContentUnavailableMs();
    }

    /**
     * Whether this content has availability and unavailability timestamps.
     */
    public boolean hasContentTransition() {
        // Both timestamps must be non-zero, because 0 means the timestamp was never recorded.
        return getLastContentAvailableMs() != 0 &&
                getLastContentUnavailableMs() != 0;
    }

    /**
     * Whether the unavailability is the current state.
     */
    public boolean isCurrentlyUnavailable() {
        // Unavailable only when the unavailable mark is strictly newer; equal timestamps count as
        // available.
        return hasContentTransition() &&
                getLastContentAvailableMs() < getLastContentUnavailableMs();
    }

    /**
     * The current unavailability period. Zero if the unavailability record is outdated
     * or was never set.
     */
    public long getUnavailableDurationMs() {
        // Measures the gap between the two marks, not the time until now, e.g. available at 1000
        // and unavailable at 4000 give 3000.
        return isCurrentlyUnavailable() ?
                getLastContentUnavailableMs() - getLastContentAvailableMs() :
                0;
    }

    /**
     * Get the deregistration/removal timestamp from proto.
     *
     * @return timestamp in milliseconds.
     */
    public long getDeregisteredAtMs() {
        return getContentProto().getDeregisteredAtMs();
    }

    @Override
    public String toString() {
        return ID_TAG + deviceId + " " + TYPE_TAG + getContentType();
    }

    @Override
    public boolean equals(Object o) {
        // Two views are equal when they share device id and content type; the attached service and
        // other proto fields are ignored.
        return o instanceof DeviceContentView &&
                this.deviceId == ((DeviceContentView) o).deviceId &&
                this.getContentType() == ((DeviceContentView) o).getContentType();
    }

    @Override
    public int hashCode() {
        return 31 * Long.hashCode(deviceId) + getContentType().hashCode();
    }

    protected abstract DeviceContentOrBuilder getContentProto();

    protected boolean hasServiceUuid() {
        return !getContentProto().getServiceUuidBytes().isEmpty();
    }

    protected boolean matchesService(DeviceContent deviceContent) {
        // Without an attached service, a match requires the content to name no service at all,
        // neither current nor last seen.
        if (service == null) {
            return deviceContent.getServiceUuidBytes().isEmpty() &&
                    deviceContent.getLastSeenServiceUuidBytes().isEmpty();
        }
        // A last seen UUID, when present, takes precedence over the current UUID for matching.
        if (deviceContent.getLastSeenServiceUuidBytes().isEmpty()) {
            return deviceContent.getServiceUuidBytes().equals(service.getUuidBytes());
        } else {
            return deviceContent.getLastSeenServiceUuidBytes().equals(service.getUuidBytes());
        }
    }

    public static boolean isSupportedContentType(ContentType type) {
        return contentTypes.contains(type);
    }

    public static ServiceOrDeviceType toServiceOrDeviceType(ContentType contentType) {
        assert isSupportedContentType(contentType):"Unsupported contentType " + contentType;
        switch (contentType) {
            case DIR_DEVICE:
                return ServiceOrDeviceType.DIR_DEVICE;

            case METADATA_DEVICE:
                return ServiceOrDeviceType.METADATA_DEVICE;

            case DATA_DEVICE:
                return ServiceOrDeviceType.DATA_DEVICE;

            default:
                throw new IllegalArgumentException("Unknown ContentType " + contentType);
        }
    }
}
