/*
 * Keeps one device content record as an unchanged protobuf plus a copy-on-write builder. Reads go
 * through getContentProto, which returns the builder once a mutation has created it and the
 * original proto otherwise. The mutators call contentBuilder() only when a value actually changes,
 * so a non-null builder means there are pending edits. Availability is stored as a last-available
 * and a last-unavailable timestamp, and the setters only move these forward. seal drops the
 * builder and makes addContentTo leave the content out of the parent device, while
 * hasPendingChanges still reports it as a change.
 */
package com.peldavik.systemstate;

import com.google.protobuf.ByteString;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.proto.DIRDATAMODEL;
import com.peldavik.util.IsoTimestamp;

/**
 * Mutable state of a single device content.
 */
public class DeviceContentState extends DeviceContentView {
    /** Protobuf object unchanged after initialization. */
    private final DIRDATAMODEL.DeviceContent contentProto;

    /** Builder for the content object being updated. Lazily set from contentProto. */
    private DIRDATAMODEL.DeviceContent.Builder contentBuilder;

    /**
     * Set once by seal(). After that, addContentTo adds nothing and hasPendingChanges stays true.
     */
    private boolean sealed;

    /**
     * The builder's service becomes the owner only if its uuid equals the content's current or
     * last seen service uuid. Otherwise setOwner is not called.
     */
    DeviceContentState(DeviceContentBuilder builder, DIRDATAMODEL.DeviceContent content) {
        super(builder);
        contentProto = content;
        final Service service = builder.getService();
        if (service != null) {
            final String serviceUuid = service.getUuid();
            if (serviceUuid.equals(content.getServiceUuid()) || serviceUuid.equals(content.getLastSeenServiceUuid())) {
                setOwner(service);
            }
        }
    }

    /**
     * Wraps an existing record without an owner. No builder exists until the first real change.
     */
    DeviceContentState(long deviceId, DIRDATAMODEL.DeviceContent content) {
        super(deviceId, content.getContentType());
        this.contentProto = content;
    }

    /**
     * A brand-new content has no stored proto. Its builder is created at once, so
     * hasPendingChanges is immediately true and addContentTo emits the builder.
     */
    DeviceContentState(long deviceId, DIRDATAMODEL.DeviceContent.ContentType contentType) {
        super(deviceId, contentType);
        this.contentProto = null;
        contentBuilder = DIRDATAMODEL.DeviceContent.newBuilder().setContentType(contentType);
    }

    /**
     * Writes the inherited service field directly, with no uuid check.
     */
    void setOwner(Service service) {
        this.service = service;
    }

    /**
     * Updates the current and last seen service of this content.
     *
     * @return true if any of the attributes have changed
     */
    boolean updateLastSeenService(String uuid, String name, String deviceLocation, String mountPoint) {
        // All five fields are compared first, so an identical update creates no builder and
        // returns false. A single difference, such as a new mount point, rewrites all five and
        // also clears the deregistration time set by deregisterServiceUuid. uuid must not be null.
        if (!(uuid.equals(getContentProto().getServiceUuid())
                && uuid.equals(getContentProto().getLastSeenServiceUuid())
                && name.equals(getContentProto().getLastSeenServiceName())
                && deviceLocation.equals(getContentProto().getLastSeenDeviceLocation())
                && mountPoint.equals(getContentProto().getLastSeenMountPath()))) {
            contentBuilder().setServiceUuid(uuid)
                .setLastSeenServiceUuid(uuid)
                .setLastSeenServiceName(name)
                .setLastSeenDeviceLocation(deviceLocation)
                .setLastSeenMountPath(mountPoint)
                .clearDeregisteredAtMs();
            return true;
        }
        return false;
    }

    /**
     * Clears the current service uuid and records it as last seen service uuid if
     * {@code candidateUuid} equals the current service uuid.
     * 
     * @return true if this method has changed the device content
     */
    boolean deregisterServiceUuid(ByteString candidateUuid, long currentTimeMs) {
        // ByteString equality compares the bytes. A candidate that does not match leaves the
        // builder untouched, so several contents can be offered the same uuid and only the
        // matching ones change.
        if (candidateUuid.equals(getServiceUuidBytes())) {
            contentBuilder()
                .clearServiceUuid()
                .setLastSeenServiceUuidBytes(candidateUuid)
                .setDeregisteredAtMs(currentTimeMs);
            return true;
        }
        return false;
    }
    
    /**
     * Removes the last seen device location.
     */
    void clearLastSeenDeviceLocation() {
        // The assertion states the precondition that a location is set. With assertions off, the
        // call still creates a builder even when there was nothing to clear.
        assert !getContentProto().getLastSeenDeviceLocationBytes().isEmpty();
        contentBuilder().clearLastSeenDeviceLocation();
    }

    void clearContentAvailability() {
        // When hasContentTransition() is false, nothing is cleared and no builder is created.
        if (!hasContentTransition()) return;

        contentBuilder()
                .clearLastContentAvailableMs()
                .clearLastContentUnavailableMs();
    }

    /**
     * The metric is updated whenever the content is reachable, even if updateContentAvailability
     * is false. An unreachable content is marked unavailable one millisecond after it was last
     * seen. For example, last seen 1000 gives unavailable since 1001, which passes
     * setContentUnavailable's check against a last-available stamp of 1000.
     */
    void refreshAvailability(boolean deviceIsAvailable, boolean updateContentAvailability) {
        final boolean isReachable = deviceIsAvailable && isServiceReachable();
        final long timestampMs = getLastSeenTimestampMs();
        if (isReachable) {
            assert timestampMs > 0 :
                "Device last seen timestamp is not set, despite the device being considered available.";
            availabilityMetric.set(tags, timestampMs);
        }

        if (!updateContentAvailability) return;

        if (isReachable) {
            markAvailableUnlessCatchUp(timestampMs);
        } else {
            // Unavailable right after the last time the content was seen.
            setContentUnavailable(timestampMs + 1);
        }
    }

    public void markContentAvailable(long timestampMs) {
        if (!hasContentTransition()) return;

        setContentAvailable(timestampMs);
    }

    /**
     * Marks content as available unless it is currently marked as unavailable
     * (a catch-up candidate).
     */
    void markAvailableUnlessCatchUp(long timestampMs) {
        // A content already recorded as unavailable is left as it is, so this path cannot flip it
        // back to available.
        if (isCurrentlyUnavailable()) return;

        setContentAvailable(timestampMs);
    }

    /**
     * Only a timestamp later than both stored stamps is written. For example, with available 500
     * and unavailable 800, 700 is ignored while 900 is written, which leaves available after
     * unavailable as the final assertion expects.
     */
    void setContentAvailable(long availableSinceTimestampMs) {
        assert availableSinceTimestampMs > 0
                : "invalid content availability timestamp 0";
        if (getLastContentAvailableMs() >= availableSinceTimestampMs) return;
        if (getLastContentUnavailableMs() >= availableSinceTimestampMs) return;

        assert availableSinceTimestampMs > 0L;
        contentBuilder().setLastContentAvailableMs(availableSinceTimestampMs);
        assert !isCurrentlyUnavailable()
                : "content should not be a catch-up candidate: " + getContentProto();
    }

    /**
     * Marks a content's unavailability only if it has been available once.
     */
    void setContentUnavailable(long unavailableSinceTimestampMs) {
        // Content that has never been available (stamp 0) is ignored. Content already unavailable,
        // because its available stamp is older than its unavailable stamp, keeps its earlier
        // unavailable stamp. Otherwise only a stamp later than both is logged and written, for
        // example 1001 after available 1000.
        assert unavailableSinceTimestampMs > 0
                : "invalid content unavailability timestamp 0";
        if (getLastContentAvailableMs() == 0) return;
        if (getLastContentAvailableMs() < getLastContentUnavailableMs()) {
            assert isCurrentlyUnavailable();
            return;
        }
        if (getLastContentUnavailableMs() >= unavailableSinceTimestampMs) return;
        if (getLastContentAvailableMs() >= unavailableSinceTimestampMs) return;

        assert unavailableSinceTimestampMs > 0L;
        Logging.logMessage(Logging.LEVEL_INFO, this,
            "Device or service %s of device Id %d is unavailable since %s",
            getContentType(), deviceId,
            IsoTimestamp.getIsoTimestampWithSeconds(unavailableSinceTimestampMs));
        contentBuilder().setLastContentUnavailableMs(unavailableSinceTimestampMs);
        assert isCurrentlyUnavailable()
                : "content should be a catch-up candidate: " + getContentProto();
    }

    /**
     * Dropping the builder discards any unsaved edits. The assertion forbids sealing twice.
     */
    void seal() {
        assert !sealed;

        sealed = true;
        contentBuilder = null;
    }

    boolean hasPendingChanges() {
        return contentBuilder != null || sealed;
    }

    /**
     * Sealed content is omitted. Unchanged content is added as the stored proto, and changed
     * content as its builder, which protobuf builds at this point.
     */
    void addContentTo(DIRDATAMODEL.StorageDevice.Builder builderOfParent) {
        if (sealed) {
            return;
        }

        if (contentBuilder == null) {
            builderOfParent.addContent(contentProto);
        } else {
            builderOfParent.addContent(contentBuilder);
        }
    }

    @Override
    protected DIRDATAMODEL.DeviceContentOrBuilder getContentProto() {
        // Returning the builder when one exists lets every getter see edits that are not yet
        // built.
        return  (null == contentBuilder) ? contentProto : contentBuilder;
    }

    /**
     * The builder is copied lazily from the stored proto, so reads alone never allocate one.
     */
    protected DIRDATAMODEL.DeviceContent.Builder contentBuilder() {
        if (contentBuilder == null) {
            contentBuilder = contentProto.toBuilder();
        }
        return contentBuilder;
    }
}
