package com.peldavik.common.device;

import com.peldavik.proto.GLOBALCONFIGURATION;

import java.util.AbstractCollection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * The devices suitable for placement, from one device directory. The set is kept when a new
 * directory does not change which devices are suitable; it is then only pointed at that directory.
 */
public class DeviceSet extends AbstractCollection<DeviceInfo> {

    /**
     * This instance is shared: updateDirectory on it would change the directory every user of
     * EMPTY sees.
     */
    public static final DeviceSet EMPTY =
            new DeviceSet(Collections.<DeviceInfo>emptyList(), DeviceDirectory.EMPTY);

    private final List<DeviceInfo> devices;
    /**
     * Volatile, so a directory set by updateDirectory is seen by readers on other threads without
     * locking.
     */
    private volatile DeviceDirectory directory;

    public DeviceSet(List<DeviceInfo> devices, DeviceDirectory directory) {
        // This is a read-only view, not a copy, so the caller must not change the list afterwards.
        this.devices = Collections.unmodifiableList(devices);
        this.directory = directory;
    }

    public void updateDirectory(DeviceDirectory directory) {
        this.directory = directory;
    }

    public DeviceDirectory getDirectory() {
        return directory;
    }

    /** The devices grouped by their failure domain of the type, but those in the excluded domains. */
    public S3Exception byFailureDomain(GLOBALCONFIGURATION.FailureDomainType type, Set<?> excludedDomains) {
        // Each call builds a fresh grouping, because orderedDevices uses it up.
        return new S3Exception(type, devices, excludedDomains);
    }

    @Override
    public Iterator<DeviceInfo> iterator() {
        return devices.iterator();
    }

    @Override
    public int size() {
        return devices.size();
    }
}
