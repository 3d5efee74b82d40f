package com.peldavik.systemstate;

import com.peldavik.health.capacity.DeviceGroupHealth;
import com.peldavik.healthmanager.tasks.HealthCheck;
import com.peldavik.proto.DIRDATAMODEL.DeviceContent.ContentType;
import com.peldavik.proto.GLOBALCONFIGURATION.SystemConfiguration.HealthManagerConfig;
import com.peldavik.proto.GLOBALCONFIGURATION.SystemConfiguration.RegistryConfig;
import com.peldavik.proto.HEALTHMANAGER.HealthManagerStatus;
import com.peldavik.proto.HEALTHMANAGER.HealthManagerStatus.SystemHealth;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The health of the whole system as the health manager last evaluated it: defective devices,
 * online devices whose content is unavailable and device groups short of targets or space make
 * it DEGRADED, each with a reason. The policies add their figures to the status.
 */
public class HealthManagerState {
    private final List<HealthCheck> policies;
    private final DeviceGroupHealth deviceGroups;
    /** Healthy until the first evaluation finds otherwise. */
    private volatile HealthManagerStatus status =
            HealthManagerStatus.newBuilder().setSystemHealth(SystemHealth.HEALTHY).build();

    public HealthManagerState(List<HealthCheck> policies, DeviceGroupHealth deviceGroups) {
        this.policies = policies;
        this.deviceGroups = deviceGroups;
    }

    public void evaluate(HealthManagerConfig config, RegistryConfig registryConfig, SystemState state) {
        HealthManagerStatus.Builder builder = HealthManagerStatus.newBuilder();

        Collection<DeviceView> unhealthyDevices = new ArrayList<>();
        Set<Long> unhealthyDeviceIds = new HashSet<>();
        for (DeviceView device : state.getDevices()) {
            Collection<ContentType> unavailable = device.getOnlineContentTypes();
            // A defective device gets only the defective reason, even if content types are also
            // listed; a device with neither is skipped and is not handed to the policies.
            if (device.isDefective()) {
                builder.addSystemHealthReason(String.format("Device %d is defective", device.getDeviceId()));
            } else if (!unavailable.isEmpty()) {
                builder.addSystemHealthReason(String.format("Device %d is online, but its %s content is unavailable",
                        device.getDeviceId(), unavailable));
            } else {
                continue;
            }
            unhealthyDevices.add(device);
            unhealthyDeviceIds.add(device.getDeviceId());
        }

        // A volume is unhealthy while one of its database replicas is on an unhealthy device.
        Collection<AbstractVolume> unhealthyVolumes = new ArrayList<>();
        for (AbstractVolume volume : state.getVolumes()) {
            for (long deviceId : volume.getReplicaDeviceIds()) {
                if (unhealthyDeviceIds.contains(deviceId)) {
                    unhealthyVolumes.add(volume);
                    break;
                }
            }
        }

        // Device group reasons go in first, then each policy in list order adds to the same
        // builder.
        deviceGroups.appendHealthReasons(builder);
        for (HealthCheck policy : policies) {
            policy.fillStatus(unhealthyDevices, unhealthyVolumes, builder);
        }
        // HEALTHY only when no device, no device group and no policy added a reason; any single
        // reason makes the whole system DEGRADED.
        builder.setSystemHealth(builder.getSystemHealthReasonCount() == 0
                ? SystemHealth.HEALTHY : SystemHealth.DEGRADED);
        // Published in one write of the volatile field, so readers see the old status or the
        // complete new one, never a half-built builder.
        status = builder.build();
    }

    public HealthManagerStatus getHealthManagerStatus() {
        return status;
    }
}
