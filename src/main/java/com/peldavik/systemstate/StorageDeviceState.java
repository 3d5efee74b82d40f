/*
 * Holds a storage device record as an unchanged protobuf plus a lazily created builder, together
 * with one DeviceContentState per content type. Setters compare against getDeviceProto, which
 * prefers the builder, and call getMutableBuilder only on a real change. The flag passed to
 * getMutableBuilder decides whether the change also raises changed, so timestamp-only updates are
 * written without signalling. Status moves into or out of the unavailable set propagate to content
 * availability. Callers check hasPendingUpdates, then consumeChangeFlag, then buildDevice, which
 * asserts the flag was reset and adds every content onto a builder stripped of the stored content
 * list.
 */
package com.peldavik.systemstate;

import com.google.protobuf.ByteString;
import com.peldavik.foundation.Clock;
import com.peldavik.proto.DIRDATAMODEL;

import java.util.Collection;
import java.util.Collections;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.Set;

public class StorageDeviceState extends DeviceView {
    /** Protobuf object unchanged after initialization. */
    private final DIRDATAMODEL.StorageDevice storageDevice;

    /** Builder for the device object being updated. Lazily set from storageDevice. */
    private DIRDATAMODEL.StorageDevice.Builder deviceBuilder;

    /**
     * At most one content per type. EnumMap iterates in enum declaration order, which fixes the
     * order of contents in buildDevice.
     */
    protected final EnumMap<DIRDATAMODEL.DeviceContent.ContentType, DeviceContentState> contents;
    /**
     * Signals a notable change, which is separate from having pending updates. It is raised by new
     * or sealed contents, service changes and getMutableBuilder(true), and read and reset by
     * consumeChangeFlag.
     */
    private boolean changed;

    /**
     * An existing device: no builder is created until the first change.
     */
    StorageDeviceState(DeviceStore store, DIRDATAMODEL.StorageDevice storageDevice) {
        super(store);
        this.storageDevice = storageDevice;
        this.contents = new EnumMap<>(DIRDATAMODEL.DeviceContent.ContentType.class);
    }

    /**
     * A new device has no stored proto. The builder and changed are set at once, so
     * hasPendingUpdates is immediately true and getMutableBuilder never needs to copy.
     */
    StorageDeviceState(DeviceStore store, long deviceId) {
        super(store);
        this.storageDevice = null;
        deviceBuilder = DIRDATAMODEL.StorageDevice.newBuilder().setDeviceId(deviceId);
        changed = true;
        this.contents = new EnumMap<>(DIRDATAMODEL.DeviceContent.ContentType.class);
    }

    void addContent(DeviceContentState deviceContent) {
        // With assertions off, a duplicate type replaces the earlier content.
        assert !contents.containsKey(deviceContent.getContentType());
        contents.put(deviceContent.getContentType(), deviceContent);
    }

    public void setup(DIRDATAMODEL.StorageDevice.Status deviceStatus,
            String deviceModel, String deviceSerialNumber, ByteString fsUuid,
            long createdAtMs, Collection<String> tags, long createdByRpcRequestId) {
        // Requires the builder from the new-device constructor. Cleanup and fstrim are stamped
        // with the creation time, and an empty fsUuid leaves that field unset.
        assert storageDevice == null : "Setup is only supported for newly created devices.";

        deviceBuilder.setDeviceStatus(deviceStatus)
            .setLedStatus(DIRDATAMODEL.StorageDevice.LEDStatus.OFF)
            .setDeviceModel(deviceModel)
            .setDeviceSerialNumber(deviceSerialNumber)
            .setMountState(DIRDATAMODEL.StorageDevice.MountState.MOUNTED)
            .setLastCleanupMs(createdAtMs)
            .setLastFstrimMs(createdAtMs)
            .addAllTags(tags)
            .setCreatedByRpcRequestId(createdByRpcRequestId);
        if (!fsUuid.isEmpty()) {
            deviceBuilder.setFsUuidBytes(fsUuid);
        }
    }

    @Override
    public DeviceContentState getContent(DIRDATAMODEL.DeviceContent.ContentType contentType) {
        // Returns null when no content of that type exists.
        return contents.get(contentType);
    }

    @Override
    public Collection<DeviceContentState> getContents() {
        return Collections.unmodifiableCollection(contents.values());
    }

    /** Returns the volume databases of this device. */
    @Override
    public Collection<AbstractVolume> getVolumeDatabases() {
        return Collections.unmodifiableCollection(volumeDatabases.values());
    }

    public void setLastCleanupMs(long lastCleanupMs) {
        // Only a later time is stored: with 5000 stored, 4000 and 5000 are ignored. The write does
        // not raise changed.
        if (lastCleanupMs <= getLastCleanupMs()) return;
        getMutableBuilder(false).setLastCleanupMs(lastCleanupMs);
    }

    public void setLastFstrimMs(long lastFstrimMs) {
        if (lastFstrimMs <= getLastFstrimMs()) return;
        getMutableBuilder(false).setLastFstrimMs(lastFstrimMs);
    }

    public void setTags(Collection<String> tags) {
        // Always raises changed and replaces the whole tag list, even when the tags are equal.
        getMutableBuilder(true).clearTags()
            .addAllTags(tags);
    }

    /**
     * setDeviceStatus compares membership in this set before and after a transition, and
     * updateAvailability uses it to decide whether the device counts as available.
     */
    private static final Set<DIRDATAMODEL.StorageDevice.Status> UNAVAILABLE_STATUSES
            = Collections.unmodifiableSet(EnumSet.of(
                    DIRDATAMODEL.StorageDevice.Status.DECOMMISSIONED,
                    DIRDATAMODEL.StorageDevice.Status.OFFLINE,
                    DIRDATAMODEL.StorageDevice.Status.REGENERATE));

    /**
     * Returns false only when both the status and the owner are unchanged. Leaving the set, for
     * example moving to OFFLINE from a status outside it, marks every content unavailable as of
     * now. Leaving the set the other way marks reachable contents available unless they are still
     * recorded as unavailable. Moves within the set, such as OFFLINE to DECOMMISSIONED, touch no
     * content. Both checks read the old status, so they run before the new status is written.
     */
    public boolean setDeviceStatus(DIRDATAMODEL.StorageDevice.Status status,
            DIRDATAMODEL.StorageDevice.OwnerType candidateOwner) {
        if (getDeviceStatus() == status && getLatestDeviceModeChangeOwner() == candidateOwner) {
            return false;
        }

        if (!UNAVAILABLE_STATUSES.contains(getDeviceStatus()) && UNAVAILABLE_STATUSES.contains(status)) {
            final long lastSeenMs = Clock.currentTimeMillis();
            markContentsUnavailable(lastSeenMs);
        }

        if (UNAVAILABLE_STATUSES.contains(getDeviceStatus()) && !UNAVAILABLE_STATUSES.contains(status)) {
            markContentsCatchUpAvailable(Clock.currentTimeMillis());
        }

        final DIRDATAMODEL.StorageDevice.Builder builder = getMutableBuilder(true).setDeviceStatus(status);
        // A null owner keeps the previously recorded owner.
        if (candidateOwner != null) {
            builder.setLatestDeviceModeChangeOwner(candidateOwner);
        }
        return true;
    }

    public void setDeviceEmptySinceMs(long deviceEmptySinceMs) {
        if (deviceEmptySinceMs == getDeviceEmptySinceMs()) return;
        // Zero or a negative value clears the field rather than storing it.
        if (deviceEmptySinceMs > 0) {
            getMutableBuilder(false).setDeviceEmptySinceMs(deviceEmptySinceMs);
        } else {
            getMutableBuilder(false).clearDeviceEmptySinceMs();
        }
    }

    public boolean setDeviceHealth(DIRDATAMODEL.StorageDevice.DeviceHealth newDeviceHealth) {
        if (getDeviceHealth().equals(newDeviceHealth)) return false;

        getMutableBuilder(true).setDeviceHealth(newDeviceHealth);
        return true;
    }

    public boolean setDeviceHealthMetricSample
            (DIRDATAMODEL.StorageDevice.DeviceHealthMetricSample newHealthMetricSample) {
        final DIRDATAMODEL.StorageDevice.DeviceHealthMetricSample proto = getDeviceHealthMetricSample();
        // A null current sample always counts as different.
        if (proto != null && proto.equals(newHealthMetricSample)) return false;

        getMutableBuilder(true).setDeviceHealthMetricSample(newHealthMetricSample);
        return true;
    }

    public boolean setLedStatus(DIRDATAMODEL.StorageDevice.LEDStatus ledStatus) {
        if (getLedStatus() == ledStatus) return false;

        getMutableBuilder(true).setLedStatus(ledStatus);
        return true;
    }

    public boolean setDeviceLabel(ByteString labelBytes) {
        if (labelBytes.equals(getLabelBytes())) return false;

        getMutableBuilder(true).setDeviceLabelBytes(labelBytes);
        return true;
    }

    public boolean updateMountState(DIRDATAMODEL.StorageDevice.MountState mountState) {
        // A missing field is written even if the value equals its default, so the mount state
        // becomes explicitly set.
        if (getDeviceProto().hasMountState() && mountState == getMountState()) return false;

        getMutableBuilder(true).setMountState(mountState);
        return true;
    }

    public boolean updateFilesystemCheckBeforeMount(
            DIRDATAMODEL.StorageDevice.FileSystemCheckBeforeMount filesystemCheck) {
        if (filesystemCheck == getFilesystemCheckBeforeMount()) return false;

        getMutableBuilder(true).setFilesystemCheckBeforeMount(filesystemCheck);
        return true;
    }

    public boolean updateTrimDeviceMethod(DIRDATAMODEL.StorageDevice.TrimDeviceMethod trimMethod) {
        if (trimMethod == getTrimDeviceMethod()) return false;

        getMutableBuilder(true).setTrimDeviceMethod(trimMethod);
        return true;
    }

    public void updateDetectedDiskType(DIRDATAMODEL.StorageDevice.HardwareType diskType) {
        if (diskType == getDetectedDiskType()) return;

        getMutableBuilder(true).setDetectedDiskType(diskType);
    }

    public void updateDeviceCapacity(long deviceCapacity) {
        if (deviceCapacity == getDeviceProto().getDeviceCapacity()) return;

        getMutableBuilder(true).setDeviceCapacity(deviceCapacity);
    }

    public void updateFsUuid(ByteString fsUuid) {
        // An empty uuid is ignored, so this method never clears the stored uuid.
        if (!fsUuid.isEmpty() && !fsUuid.equals(getFsUuidBytes())) {
            getMutableBuilder(true).setFsUuidBytes(fsUuid);
        }
    }

    public void updateAvailability(boolean updateContentAvailability) {
        // The device's last-available time is the largest last-seen time among its contents, and
        // it is recorded only outside the unavailable statuses and when some content has been
        // seen. For example, contents seen at 100 and 300 record 300 if that is later than the
        // stored value.
        final boolean isNotInMaintenanceNorOffline = !UNAVAILABLE_STATUSES.contains(getDeviceStatus());
        long lastSeenTimestampMs = 0L;
        for (DeviceContentState content : contents.values()) {
            content.refreshAvailability(isNotInMaintenanceNorOffline, updateContentAvailability);
            lastSeenTimestampMs = Math.max(lastSeenTimestampMs, content.getLastSeenTimestampMs());
        }

        if (isNotInMaintenanceNorOffline && lastSeenTimestampMs > 0) {
            setLastDeviceAvailableMs(lastSeenTimestampMs);
        }
    }

    public void refreshContentAvailability() {
        for (DeviceContentState content : contents.values()) {
            content.clearContentAvailability();
        }
    }

    /**
     * The new content owns a fresh builder, so it is pending and raises changed.
     */
    public boolean addContentOfType(DIRDATAMODEL.DeviceContent.ContentType 
            contentType) {
        if (contents.containsKey(contentType)) return false;

        changed = true;
        contents.put(contentType, new DeviceContentState(getDeviceId(), contentType));
        return true;
    }

    /**
     * A sealed content is left out of the built device. Returns false for an absent type.
     */
    public boolean sealContent(DIRDATAMODEL.DeviceContent.ContentType contentType) {
        final DeviceContentState content = contents.get(contentType);
        if (content == null) return false;

        changed = true;
        content.seal();
        return true;
    }

    public void updateContentService(DIRDATAMODEL.DeviceContent.ContentType contentType,
            String serviceUuid, String serviceName, String deviceLocation,
            String mountPoint) {
        // An existing content is first marked unavailable as of now and only then given the new
        // service fields. changed rises for a new content or when any service field differed.
        DeviceContentState content = contents.get(contentType);
        if (content == null) {
            changed = true;
            content = new DeviceContentState(getDeviceId(), contentType);
            contents.put(contentType, content);
        } else {
            content.setContentUnavailable(Clock.currentTimeMillis());
        }
        changed |= content.updateLastSeenService(serviceUuid,
                serviceName, deviceLocation, mountPoint);
    }

    /**
     * Deregisters the given service uuid from every content whose current service uuid
     * matches it, using the same deregistration timestamp for all of them.
     */
    public void deregisterServiceUuid(ByteString currentServiceUuidBytes) {
        // One timestamp is shared so that every matching content records the same deregistration
        // time.
        final long currentTimeMs = Clock.currentTimeMillis();
        for (DeviceContentState content : contents.values()) {
            changed |= content.deregisterServiceUuid(currentServiceUuidBytes,
                    currentTimeMs);
        }
    }

    public void deregisterContent(DIRDATAMODEL.DeviceContent.ContentType contentType,
            ByteString deviceContentServiceUuidBytes) {
        // An unknown content type is ignored.
        final DeviceContentState content = contents.get(contentType);
        if (content == null) {
            return;
        }
        changed |= content.deregisterServiceUuid(deviceContentServiceUuidBytes,
                Clock.currentTimeMillis());
    }

    public void clearContentLocation(DIRDATAMODEL.DeviceContent.ContentType contentType) {
        // The type must exist, otherwise the call on null throws.
        final DeviceContentState content = contents.get(contentType);
        content.clearLastSeenDeviceLocation();
    }

    /**
     * Returns true if there are uncommitted updates to this device.
     */
    public boolean hasPendingUpdates() {
        // Pending means a device builder exists or any content has a builder or is sealed.
        if (deviceBuilder != null) {
            return true;
        }
        for (DeviceContentState content : contents.values()) {
            if (content.hasPendingChanges()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the flag and resets it, which buildDevice's assertion requires.
     */
    public boolean consumeChangeFlag() {
        assert hasPendingUpdates() : "Query before serializeUpdate()";
        boolean result = changed;
        changed = false;
        return result;
    }

    public DIRDATAMODEL.StorageDevice buildDevice() {
        // When only contents changed, the device builder is created here from the stored proto
        // without its contents, and every content then adds itself, so sealed ones drop out.
        assert !changed : "deviceChangeNotificationEvent not evaluated and reset";

        if (deviceBuilder == null) {
            assert hasPendingUpdates() : "The update flag has not been set.";
            deviceBuilder = storageDevice.toBuilder().clearContent();
        }

        for (DeviceContentState content : contents.values()) {
            content.addContentTo(deviceBuilder);
        }
        return deviceBuilder.build();
    }

    Iterator<DeviceContentState> contentIterator() {
        // Iterates the live map, so calling remove() on the iterator drops that content.
        return contents.values().iterator();
    }

    @Override
    protected DIRDATAMODEL.StorageDeviceOrBuilder getDeviceProto() {
        return (null == deviceBuilder) ? storageDevice : deviceBuilder;
    }

    private void markContentsCatchUpAvailable(long availableSinceMs) {
        for (DeviceContentState contentState : contents.values()) {
            // Only contents whose service is reachable are considered. Those already recorded as
            // unavailable stay so.
            if (contentState.isServiceReachable()) {
                contentState.markAvailableUnlessCatchUp(availableSinceMs);
            }
        }
    }

    private void markContentsUnavailable(long unavailableSinceMs) {
        for (DeviceContentState contentState : contents.values()) {
            contentState.setContentUnavailable(unavailableSinceMs);
        }
    }

    private void setLastDeviceAvailableMs(long lastDeviceAvailableMs) {
        // Only moves forward, and does not raise changed.
        if (lastDeviceAvailableMs <= getLastDeviceAvailableMs()) return;
        getMutableBuilder(false).setLastDeviceAvailableMs(lastDeviceAvailableMs);
    }

    /**
     * Contents are cleared from the copy because buildDevice adds them back from the content
     * states. The flag is OR-ed in, so passing false never resets an earlier true.
     */
    private DIRDATAMODEL.StorageDevice.Builder getMutableBuilder(boolean changed) {
        this.changed |= changed;
        if (deviceBuilder == null) {
            deviceBuilder = storageDevice.toBuilder().clearContent();
        }
        return deviceBuilder;
    }
}
