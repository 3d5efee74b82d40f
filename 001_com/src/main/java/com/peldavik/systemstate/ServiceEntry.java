package com.peldavik.systemstate;

import com.peldavik.proto.DIRDATAMODEL.NetworkServiceRegistration;

/**
 * A service as a transaction on the system state sees it.
 */
public abstract class ServiceEntry extends Service {

    protected ServiceEntry(String uuid, NetworkServiceRegistration registration,
            ServiceDirectory serviceDirectory, FailureDomainProvider failureDomainProvider) {
        super(uuid, registration, toContentType(registration.getServiceType()), serviceDirectory,
                failureDomainProvider);
    }

    /** Whether the registration marks its service as deleted. */
    public static boolean isDeleted(NetworkServiceRegistration registration) {
        return registration.getDeleted();
    }
}
