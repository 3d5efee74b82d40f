package com.peldavik.systemstate;

import com.peldavik.proto.DIRDATAMODEL.NetworkServiceRegistration.ServiceType;

import java.util.Map;

/**
 * Told of the services the system state adds and removes.
 */
public interface ServiceIndex {
    /**
     * Each call names one service by its uuid together with its service type.
     */
    void onServiceAdded(ServiceType serviceType, String serviceUuid);

    void onServiceRemoved(ServiceType serviceType, String serviceUuid);

    /** Replaces the indexed services with the given ones (uuid to type). */
    void setServices(Map<String, ServiceType> servicesByUuid);
}
