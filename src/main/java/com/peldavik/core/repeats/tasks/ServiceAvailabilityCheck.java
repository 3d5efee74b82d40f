/*
 * Reports unreachable services without acting on them. evaluate logs each such service in the
 * round's state, and fillStatus adds one system health reason for each. Both use the same
 * unavailability test, so a service counts the same way in the log and in the status.
 */
package com.peldavik.core.repeats.tasks;

import com.peldavik.health.capacity.DeviceGroupHealth;
import com.peldavik.healthmanager.decisions.HealthDecision;
import com.peldavik.healthmanager.tasks.HealthCheck;
import com.peldavik.proto.DIRDATAMODEL.NetworkServiceRegistration.ServiceType;
import com.peldavik.proto.GLOBALCONFIGURATION.SystemConfiguration.HealthManagerConfig;
import com.peldavik.proto.HEALTHMANAGER.HealthManagerStatus;
import com.peldavik.systemstate.Service;
import com.peldavik.systemstate.SystemState;
import com.peldavik.systemstate.SystemStateProvider;

import java.util.Collection;

/**
 * The services of the cluster (clients aside) as the system health sees them: a registered service
 * that is not reachable degrades the system. It decides on no change.
 */
public class ServiceAvailabilityCheck extends HealthCheck {

    @Override
    public String getName() {
        return "Service availability";
    }

    @Override
    public HealthDecision evaluate(long now, SystemState state, DeviceGroupHealth deviceGroups,
            HealthManagerConfig config) {
        // Each unavailable service gets one log line per round and nothing else happens.
        for (Service service : state.getServices()) {
            if (isUnavailable(service)) {
                log("%s %s on %s is not reachable", service.getServiceType(), service.getUuid(),
                        service.getHostname());
            }
        }
        return null;
    }

    @Override
    public void fillStatus(Collection unhealthyVolumes, Collection unhealthyDevices,
            HealthManagerStatus.Builder status) {
        // The state comes from SystemStateProvider, not from a parameter, so the reasons reflect
        // the state that is current when the status is built. The two collection parameters are
        // not read.
        for (Service service : SystemStateProvider.getCurrentSystemState().getServices()) {
            if (isUnavailable(service)) {
                // For example, one registered, undeleted storage service that is not reachable
                // adds exactly one reason naming its type, uuid and hostname.
                status.addSystemHealthReason(String.format("%s %s on %s is not reachable",
                        service.getServiceType(), service.getUuid(), service.getHostname()));
            }
        }
    }

    /**
     * Clients never count, and neither do deleted or unregistered services. Only a registered,
     * undeleted, unreachable non-client service is unavailable.
     */
    private static boolean isUnavailable(Service service) {
        return service.getServiceType() != ServiceType.CLIENT && !service.isDeleted() && service.isRegistered()
                && !service.isReachable();
    }
}
