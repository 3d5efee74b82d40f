package com.peldavik.registry.certificate;

import com.peldavik.foundation.Clock;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.foundation.pbrpc.client.AvailabilityListener;
import com.peldavik.foundation.pbrpc.client.AvailabilityMonitor;
import com.peldavik.proto.DIRDATAMODEL;
import com.peldavik.registry.database.accounting.ServiceRegistrationQuery;
import com.peldavik.systemstate.ServiceDirectory;

import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;

/**
 * The live sessions of the registered services. A service has a session once it has registered a
 * network address: its first address is then watched by the availability monitor (pings), which
 * tells whether the service is reachable, when it last answered and when it (re)started.
 * Services without a registered address have no session.
 */
public class SessionModel implements ServiceDirectory, AvailabilityListener {

    /**
     * Releases are not tracked, so every service with a session reports this.
     */
    private static final String UNKNOWN_RELEASE = "unknown";

    private final ServiceRegistrationQuery services;
    private final AvailabilityMonitor monitor;
    /**
     * The two maps are kept in step under this object's lock, with at most one session per
     * address.
     */
    private final Map<String, Session> sessionsByUuid = new HashMap<>();
    private final Map<InetSocketAddress, Session> sessionsByAddress = new HashMap<>();

    public SessionModel(ServiceRegistrationQuery services, AvailabilityMonitor monitor) {
        this.services = services;
        this.monitor = monitor;
        monitor.addListener(this);
    }

    /**
     * Returns null for a service without a session. Clients and proxies are watched like the
     * other services, at the first address they registered.
     */
    public ServiceStatus getServiceStatus(String serviceUuid, boolean isClientOrProxy) {
        Session session = getSession(serviceUuid);
        if (session == null) {
            return null;
        }
        // The monitor updates these fields from its own calls, so they are read under the session
        // lock.
        synchronized (session) {
            // A service counts as available only once it has been seen at least once.
            return new ServiceStatus(session.lastSeenMs,
                    session.available && session.lastSeenMs > 0, UNKNOWN_RELEASE);
        }
    }

    @Override
    public boolean isReachable(String serviceUuid) {
        ServiceStatus status = getServiceStatus(serviceUuid, false);
        return status != null && status.getIsAvailable();
    }

    @Override
    public long getLastSeenMs(String serviceUuid) {
        ServiceStatus status = getServiceStatus(serviceUuid, false);
        return status == null ? 0 : status.getLastSeenMs();
    }

    @Override
    public long getStartedAtMs(String serviceUuid) {
        Session session = getSession(serviceUuid);
        return session == null ? 0 : session.startedAtMs;
    }

    @Override
    public String getReleaseVersion(String serviceUuid) {
        // Empty for a service without a session, the fixed marker otherwise.
        return getSession(serviceUuid) == null ? "" : UNKNOWN_RELEASE;
    }

    @Override
    public void onAvailabilityChanged(boolean available, InetSocketAddress address) {
        Session session;
        // The model lock is released before the session lock is taken, so the shown code never
        // holds both.
        synchronized (this) {
            session = sessionsByAddress.get(address);
        }
        // Events for an address without a session, such as one just ended, are ignored.
        if (session == null) {
            return;
        }
        synchronized (session) {
            if (available) {
                // Every ping answer is reported, so this is the last time the service was seen.
                session.lastSeenMs = Clock.currentTimeMillis();
            } else if (session.available) {
                Logging.logMessage(Logging.LEVEL_INFO, this, "Service %s at %s is unavailable",
                        session.serviceUuid, address);
            }
            session.available = available;
        }
    }

    @Override
    public void onServiceRestarted(long startTimeMs, InetSocketAddress address) {
        Session session;
        synchronized (this) {
            session = sessionsByAddress.get(address);
        }
        if (session != null) {
            // Written without the session lock, so the field is volatile.
            session.startedAtMs = startTimeMs;
        }
    }

    /**
     * Opens the session of a registered service on first use, and moves it when the service
     * registered another first address since. Sessions of services gone from the registry end.
     */
    private synchronized Session getSession(String serviceUuid) {
        // The registry is read on every call, so a deleted or readdressed service is noticed at
        // its next lookup.
        DIRDATAMODEL.NetworkServiceRegistration registration = services.findService(serviceUuid);
        Session session = sessionsByUuid.get(serviceUuid);
        InetSocketAddress address = null;
        if (registration != null && !registration.getDeleted()
                && registration.getNetworkAddressesCount() > 0) {
            DIRDATAMODEL.NetworkEndpoint endpoint = registration.getNetworkAddresses(0);
            address = new InetSocketAddress(endpoint.getIpAddress(), endpoint.getPort());
        }
        // A missing address (service gone, deleted or without addresses) never equals the
        // session's, so the session ends.
        if (session != null && !session.address.equals(address)) {
            endSession(session);
            session = null;
        }
        // When another service's session already holds this address, no session is opened and null
        // is returned.
        if (session == null && address != null && !sessionsByAddress.containsKey(address)) {
            session = new Session(serviceUuid, address);
            sessionsByUuid.put(serviceUuid, session);
            sessionsByAddress.put(address, session);
            // The monitor's first answer is the initial availability. lastSeenMs is stamped so the
            // status reads available at once.
            session.available = monitor.startMonitoring(address);
            if (session.available) {
                session.lastSeenMs = Clock.currentTimeMillis();
            }
        }
        return session;
    }

    private void endSession(Session session) {
        sessionsByUuid.remove(session.serviceUuid);
        sessionsByAddress.remove(session.address);
        // Removed from both maps first, so a late callback for this address finds no session.
        monitor.stopMonitoring(session.address);
    }

    private static final class Session {
        final String serviceUuid;
        final InetSocketAddress address;
        boolean available;
        long lastSeenMs;
        volatile long startedAtMs;

        Session(String serviceUuid, InetSocketAddress address) {
            this.serviceUuid = serviceUuid;
            this.address = address;
        }
    }
}
