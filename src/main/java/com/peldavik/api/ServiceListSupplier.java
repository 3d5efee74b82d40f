/*
 * Fetches service registrations from the registry over RPC and converts each one into a management
 * API service description. The optional type and uuid filters go into a single request, which is
 * sent inside the scope opened by RpcControl.withNoDelegation, and every entry in the reply is
 * mapped field by field into a new list.
 */
package com.peldavik.api;

import com.google.common.base.Strings;
import com.peldavik.foundation.pbrpc.client.RpcControl;
import com.peldavik.proto.DIRDATAMODEL;
import com.peldavik.proto.DIRREGISTRY;
import com.peldavik.proto.DIRREGISTRYServiceClient;
import com.peldavik.proto.MGMTAPI;

import java.util.ArrayList;
import java.util.List;

/** The services registered with the registry, as the management API describes them. */
class ServiceListSupplier {
    private final DIRREGISTRYServiceClient registryClient;

    ServiceListSupplier(DIRREGISTRYServiceClient registryClient) {
        this.registryClient = registryClient;
    }

    /**
     * @param serviceTypes only services of these types (MGMTAPI.ServiceDescription.ServiceType); all
     *     types when null or empty
     * @param serviceUuid only the service with this uuid; all when null or empty
     */
    List<MGMTAPI.ServiceDescription> getServicesFromRegistry(List<?> serviceTypes, String serviceUuid) {
        DIRREGISTRY.GetServicesRequest.Builder request = DIRREGISTRY.GetServicesRequest.newBuilder();
        if (serviceTypes != null) {
            for (Object type : serviceTypes) {
                // Elements are cast to the management enum and mapped by constant name, so a
                // non-matching element fails with ClassCastException and a name absent from the
                // registry enum fails in valueOf.
                request.addServiceType(DIRDATAMODEL.NetworkServiceRegistration.ServiceType.valueOf(
                        ((MGMTAPI.ServiceDescription.ServiceType) type).name()));
            }
        }
        // An empty uuid leaves the field unset, the same as null, so no uuid filter is applied.
        if (!Strings.isNullOrEmpty(serviceUuid)) {
            request.setServiceUuid(serviceUuid);
        }
        List<MGMTAPI.ServiceDescription> services = new ArrayList<>();
        // Try-with-resources closes the scope after the loop or when the call throws, and any
        // exception reaches the caller.
        try (RpcControl.Scope scope = RpcControl.withNoDelegation()) {
            for (DIRREGISTRY.ServiceDescription description
                    : registryClient.getServices(request.build()).getServiceList()) {
                // The service name is filled from the registry's hostname bytes.
                MGMTAPI.ServiceDescription.Builder service = MGMTAPI.ServiceDescription.newBuilder()
                        .setServiceUuidBytes(description.getServiceUuidBytes())
                        .setServiceNameBytes(description.getHostnameBytes())
                        .setServiceType(ProtoConverter.toServiceType(description.getServiceType()))
                        .setLastSeenTimestampMs(description.getLastSeenTimestampMs())
                        .setIsAvailable(description.getIsAvailable())
                        .setIsRegistered(description.getIsRegistered())
                        .setRdmaEnabled(description.getRdmaEnabled())
                        .setStatusServer(ProtoConverter.toNetworkEndpoint(description.getStatusServer()));
                // The fingerprint is copied only when present, so its absence is kept in the
                // result.
                if (description.hasX509CertificateFingerprint()) {
                    service.setX509CertificateFingerprintBytes(
                            description.getX509CertificateFingerprintBytes());
                }
                services.add(service.build());
            }
        }
        // The list is empty when the reply holds no services.
        return services;
    }
}
