package com.peldavik.core.repeats.tasks;

import com.google.protobuf.ByteString;
import com.peldavik.health.capacity.DeviceGroupHealth;
import com.peldavik.healthmanager.decisions.HealthDecision;
import com.peldavik.healthmanager.tasks.HealthCheck;
import com.peldavik.proto.DIRDATAMODEL.DeviceContent.ContentType;
import com.peldavik.proto.DIRREPLICATION;
import com.peldavik.proto.GLOBALCONFIGURATION.SystemConfiguration.HealthManagerConfig;
import com.peldavik.proto.GLOBALCONFIGURATION.SystemConfiguration.RegistryConfig;
import com.peldavik.proto.GLOBALCONFIGURATION.SystemConfiguration.RegistryPlacementPolicy;
import com.peldavik.registry.certificate.ReplicaSetService;
import com.peldavik.systemstate.DeviceView;
import com.peldavik.systemstate.SystemState;

import java.util.Collection;

/**
 * The health manager's policy for the registry's own replicas, run every round before the health
 * policies: the registry devices of the system state that are online and usable join the registry's
 * replica set, and the replica set's devices that are no longer in use (decommissioned or gone) leave
 * it, the primary's device never. While the primary's device is not among the registry devices, the
 * state does not show the registry as it runs and nothing is changed. The registry configuration and
 * placement policy hold no settings, so they narrow none of it.
 */
public class GetTasksVisitor extends HealthCheck {

    private static final ByteString ACTOR_NAME = ByteString.copyFromUtf8("HealthManager");

    private final ReplicaSetService replicaSet;

    public GetTasksVisitor(ReplicaSetService replicaSet) {
        this.replicaSet = replicaSet;
    }

    /**
     * The same text labels this check in the health manager's log and status.
     */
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

    /**
     * The primary counts as found on any registry device with its id, whether usable or not.
     * Usability only decides which devices are added.
     */
    public void applyRegistryPolicy(SystemState state, long now, RegistryConfig registryConfig,
            RegistryPlacementPolicy placementPolicy, long primaryDeviceId) {
        // The replica set is read once, before any change, so devices added in this round are not
        // reconsidered for removal.
        Collection<Long> replicas = state.getDeviceIds();
        boolean primaryFound = false;
        int registryDevices = 0;
        for (DeviceView device : state.getDevices()) {
            if (!device.hasContent(ContentType.DIR_DEVICE)) {
                continue;
            }
            registryDevices++;
            primaryFound |= device.getDeviceId() == primaryDeviceId;
            if (!device.isOnlineContentUsable(ContentType.DIR_DEVICE)) {
                log("Registry device %d (%s) is not usable", device.getDeviceId(), device.getDeviceStatus());
            }
        }
        log("%d registry devices, replica set %s, the primary on device %d", registryDevices, replicas,
                primaryDeviceId);
        // With the primary outside the registry devices, neither additions nor removals are made
        // in this round.
        if (!primaryFound) {
            log("The primary's device %d is not among the registry devices: no change", primaryDeviceId);
            return;
        }
        // A device is added only if it holds registry content, is outside the replica set and its
        // registry content is online and usable.
        for (DeviceView device : state.getDevices()) {
            if (device.hasContent(ContentType.DIR_DEVICE) && !replicas.contains(device.getDeviceId())
                    && device.isOnlineContentUsable(ContentType.DIR_DEVICE)) {
                log("--> Decision: add registry device %d to the replica set", device.getDeviceId());
                replicaSet.addDevice(ACTOR_NAME, DIRREPLICATION.AddDirReplicaRequest.newBuilder()
                        .setDeviceId(Long.toString(device.getDeviceId()))
                        .setComment("Online registry device outside the replica set").build());
            }
        }
        // The primary's device is never removed, even if the state no longer knows it. A replica
        // device missing from the state is removed.
        for (long deviceId : replicas) {
            DeviceView device = state.getDevice(deviceId);
            if (deviceId != primaryDeviceId && (device == null || !deviceFilter.test(device))) {
                log("--> Decision: remove device %d from the replica set", deviceId);
                replicaSet.removeDevice(Long.toString(deviceId), ACTOR_NAME,
                        ByteString.copyFromUtf8("Replica on a device no longer in use"));
            }
        }
    }

    /** Whether the health policies are suspended: no setting suspends them. */
    public static boolean isSuspended() {
        return false;
    }
}
