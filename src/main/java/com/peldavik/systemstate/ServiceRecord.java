package com.peldavik.systemstate;

import com.peldavik.proto.DIRDATAMODEL.DeviceContent.ContentType;
import com.peldavik.proto.DIRDATAMODEL.NetworkServiceRegistration;
import com.peldavik.replication.log.LogSequenceNumber;

/**
 * The entry of a service in the {@link SystemStateCache}, updated from the registry database.
 */
class ServiceRecord extends Service {
    /** Log position of the registration currently held; guarded by this object's monitor. */
    private LogSequenceNumber version;

    ServiceRecord(NetworkServiceRegistration data, ServiceDirectory serviceDirectory,
            FailureDomainProvider failureDomainProvider, LogSequenceNumber version) {
        super(data.getUuid(), data, toContentType(data.getServiceType()), serviceDirectory,
                failureDomainProvider);
        this.version = version;
    }

    /**
     * A service only known from the content of a device: it has no registration yet.
     */
    ServiceRecord(String serviceUuid, ContentType contentType, ServiceDirectory serviceDirectory,
            FailureDomainProvider failureDomainProvider) {
        // No registration and no version, so the first update is taken whatever its version.
        super(serviceUuid, null, contentType, serviceDirectory, failureDomainProvider);
    }

    /**
     * Takes the newer registration.
     *
     * @return false if the update is stale (not newer than the held one) and ignored.
     */
    synchronized boolean update(LogSequenceNumber newVersion, NetworkServiceRegistration data) {
        assert uuid.equals(data.getUuid()) : "uuid must not change";
        // A held version rejects a null newVersion and any version not strictly newer; with no
        // version held, any update is taken, even a null one. Example: held 5, new 5 is ignored,
        // new 6 is taken.
        if (version != null && (newVersion == null || version.compareWith(newVersion) >= 0)) {
            return false;
        }
        version = newVersion;
        registration = data;
        return true;
    }

    void addDevice(DeviceView device) {
        devices.add(device);
    }

    /**
     * @return true if the service has no devices left and no registration that keeps it, i.e.
     *     it should leave the cache.
     */
    boolean removeDevice(DeviceView device) {
        devices.remove(device);
        NetworkServiceRegistration data = registration;
        // A service with a live registration stays even with no devices left; one known only from
        // device content leaves with its last device.
        return devices.isEmpty() && (data == null || ServiceEntry.isDeleted(data));
    }
}
