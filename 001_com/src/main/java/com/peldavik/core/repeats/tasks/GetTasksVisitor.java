package com.peldavik.core.repeats.tasks;

import com.peldavik.health.capacity.DeviceGroupHealth;
import com.peldavik.healthmanager.decisions.HealthDecision;
import com.peldavik.healthmanager.tasks.HealthCheck;
import com.peldavik.proto.DIRDATAMODEL.DeviceContent.ContentType;
import com.peldavik.proto.GLOBALCONFIGURATION.SystemConfiguration.HealthManagerConfig;
import com.peldavik.proto.GLOBALCONFIGURATION.SystemConfiguration.RegistryConfig;
import com.peldavik.proto.GLOBALCONFIGURATION.SystemConfiguration.RegistryPlacementPolicy;
import com.peldavik.systemstate.DeviceView;
import com.peldavik.systemstate.SystemState;

/**
 * The health manager's policy for the registry's own replicas, run every round before the health
 * policies: it reports the registry devices of the system state, those that are not usable, and
 * whether the primary's device is among them. The registry configuration and placement policy hold
 * no settings, so it decides on no change and suspends nothing.
 */
public class GetTasksVisitor extends HealthCheck {

    @Override
    public String getName() {
        return "Registry replicas";
    }

    /** Its work is done in {@link #applyRegistryPolicy}. */
    @Override
    public HealthDecision evaluate(long now, SystemState state, DeviceGroupHealth deviceGroups,
            HealthManagerConfig config) {
        return null;
    }

    public void applyRegistryPolicy(SystemState state, long now, RegistryConfig registryConfig,
            RegistryPlacementPolicy placementPolicy, long primaryDeviceId) {
        boolean primaryFound = false;
        int replicas = 0;
        for (DeviceView device : state.getDevices()) {
            if (!device.hasContent(ContentType.DIR_DEVICE)) {
                continue;
            }
            replicas++;
            primaryFound |= device.getDeviceId() == primaryDeviceId;
            if (!device.isOnlineContentUsable(ContentType.DIR_DEVICE)) {
                log("Registry device %d (%s) is not usable", device.getDeviceId(), device.getDeviceStatus());
            }
        }
        log("%d registry devices, the primary on device %d", replicas, primaryDeviceId);
        if (!primaryFound) {
            log("The primary's device %d is not among the registry devices", primaryDeviceId);
        }
    }

    /** Whether the health policies are suspended: no setting suspends them. */
    public static boolean isSuspended() {
        return false;
    }
}
