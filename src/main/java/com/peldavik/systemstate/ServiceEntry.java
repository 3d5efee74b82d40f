package com.peldavik.systemstate;

import com.google.protobuf.ByteString;
import com.peldavik.proto.DIRDATAMODEL.DeviceContent.ContentType;
import com.peldavik.proto.DIRDATAMODEL.NetworkEndpoint;
import com.peldavik.proto.DIRDATAMODEL.NetworkServiceRegistration;
import com.peldavik.proto.DIRDATAMODEL.NetworkServiceRegistration.ServiceType;

import java.util.List;

/**
 * A service as a transaction on the system state sees it: a copy the transaction changes; its
 * registration is written on commit.
 */
public class ServiceEntry extends Service {

    /** Set by every change; only changed entries are written. */
    private boolean changed;
    /** Set by {@link #markDeleted()}: the stored registration is removed. */
    private boolean removed;

    protected ServiceEntry(String uuid, NetworkServiceRegistration registration,
            ServiceDirectory serviceDirectory, FailureDomainProvider failureDomainProvider) {
        // The registration must not be null here, because its service type is read.
        super(uuid, registration, toContentType(registration.getServiceType()), serviceDirectory,
                failureDomainProvider);
    }

    /** A copy of the cached service, with its devices. */
    ServiceEntry(Service service, NetworkServiceRegistration registration) {
        super(service.uuid, registration, service.type, service.serviceDirectory, service.failureDomainProvider);
        // The copy has its own device set holding the same device objects, so the transaction can
        // add or drop devices without touching the cached service.
        devices.addAll(service.devices);
    }

    /** Whether the registration marks its service as deleted. */
    public static boolean isDeleted(NetworkServiceRegistration registration) {
        return registration.getDeleted();
    }

    /** Follows the service type the entry is set up with. */
    @Override
    public ContentType getType() {
        NetworkServiceRegistration data = registration;
        return data == null ? type : toContentType(data.getServiceType());
    }

    /** (Re-)sets the service up; a deregistered service is registered again only after this. */
    public void setup(String hostname, ServiceType serviceType, long serviceRevision, long nowMs) {
        // Starts from the current registration, so endpoints and other fields stay; clearDeleted
        // lifts the deleted mark left by deregister or markDeleted.
        change(registration.toBuilder()
                .setHostname(hostname)
                .setServiceType(serviceType)
                .setServiceRevision(serviceRevision)
                .setLastRegisteredTimestampMs(nowMs)
                .clearDeleted()
                .build());
    }

    /** Records the endpoints the service registered. */
    public void register(List<NetworkEndpoint> networkAddresses, NetworkEndpoint statusServer,
            NetworkEndpoint additionalServiceAddress, boolean rdmaEnabled, ByteString statusServerToken,
            ByteString certificateFingerprint, long nowMs) {
        // The addresses are cleared first, so the new list replaces the old one instead of being
        // appended to it.
        NetworkServiceRegistration.Builder builder = registration.toBuilder()
                .clearNetworkAddresses()
                .addAllNetworkAddresses(networkAddresses)
                .setStatusServer(statusServer)
                .setAdditionalServiceAddress(additionalServiceAddress)
                .setRdmaEnabled(rdmaEnabled)
                .setStatusServerTokenBytes(statusServerToken)
                .setLastRegisteredTimestampMs(nowMs);
        // A null fingerprint removes any fingerprint stored before instead of keeping it.
        if (certificateFingerprint == null) {
            builder.clearX509CertificateFingerprint();
        } else {
            builder.setX509CertificateFingerprintBytes(certificateFingerprint);
        }
        change(builder.build());
    }

    /** Drops the endpoints; the stored registration is kept, marked deleted. */
    public void deregister() {
        // Afterwards isDeleted is true and isRegistered is false, so the service counts as
        // inactive.
        change(registration.toBuilder()
                .clearNetworkAddresses()
                .clearStatusServer()
                .clearAdditionalServiceAddress()
                .clearStatusServerToken()
                .clearX509CertificateFingerprint()
                .setDeleted(true)
                .build());
    }

    public boolean isDeregistered() {
        return isDeleted();
    }

    /** Unlike {@link #deregister()}, the stored registration is removed. */
    public void markDeleted() {
        // Only the deleted flag is set; the endpoints stay in this copy.
        change(registration.toBuilder().setDeleted(true).build());
        removed = true;
    }

    private void change(NetworkServiceRegistration newRegistration) {
        // Every mutator goes through here, so changed is set on any call, even one that writes
        // equal values.
        registration = newRegistration;
        changed = true;
    }

    boolean isChanged() {
        return changed;
    }

    boolean isRemoved() {
        return removed;
    }

    NetworkServiceRegistration getRegistration() {
        return registration;
    }
}
