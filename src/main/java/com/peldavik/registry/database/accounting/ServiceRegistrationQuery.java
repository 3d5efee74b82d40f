package com.peldavik.registry.database.accounting;

import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.proto.DIRDATAMODEL;
import com.peldavik.proto.RPC;
import com.peldavik.registry.database.DatabaseTransaction;
import com.peldavik.registry.database.RecordVisitor;
import com.peldavik.registry.database.Table2;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * The service registrations (the service registry table), keyed by service uuid.
 */
public class ServiceRegistrationQuery {

    private final Table2<DIRDATAMODEL.NetworkServiceRegistration> services;

    public ServiceRegistrationQuery(Table2 services) {
        this.services = services;
    }

    /** @return the registration of the service, null if it is not registered */
    public DIRDATAMODEL.NetworkServiceRegistration findService(String serviceUuid) {
        return services.get(serviceUuid);
    }

    public DIRDATAMODEL.NetworkServiceRegistration findServiceOrThrow(String serviceUuid)
            throws ErrorResponseException {
        DIRDATAMODEL.NetworkServiceRegistration registration = services.get(serviceUuid);
        if (registration == null) {
            throw new ErrorResponseException(RPC.ErrorType.ENTITY_NOT_FOUND,
                    "Service " + serviceUuid + " is not registered");
        }
        return registration;
    }

    /** @return the registrations of all services of the given types */
    public List<DIRDATAMODEL.NetworkServiceRegistration> findServices(
            Set<DIRDATAMODEL.NetworkServiceRegistration.ServiceType> types) {
        List<DIRDATAMODEL.NetworkServiceRegistration> result = new ArrayList<>();
        for (DIRDATAMODEL.NetworkServiceRegistration registration : services.listAll()) {
            // An empty set of types gives an empty list.
            if (types.contains(registration.getServiceType())) {
                result.add(registration);
            }
        }
        return result;
    }

    /** Visits every registration in uuid order. */
    public void scanRegistrations(RecordVisitor visitor) {
        services.forEach(visitor);
    }

    public void store(String serviceUuid, DIRDATAMODEL.NetworkServiceRegistration registration) {
        // The batch is closed whether or not commit is reached; if putIn throws, commit is never
        // called.
        try (DatabaseTransaction transaction = services.newBatch()) {
            services.putIn(serviceUuid, registration, transaction);
            transaction.commit();
        }
    }

    /** Stores the registration in the given transaction; the caller commits. */
    public void store(String serviceUuid, DIRDATAMODEL.NetworkServiceRegistration registration,
                      DatabaseTransaction transaction) {
        services.putIn(serviceUuid, registration, transaction);
    }

    /** Removes the registration in the given transaction; the caller commits. */
    public void remove(String serviceUuid, DatabaseTransaction transaction) {
        services.deleteIn(serviceUuid, transaction);
    }
}
