package com.peldavik.registry;

import com.google.protobuf.ByteString;
import com.peldavik.common.lookup.EventDispatcher;
import com.peldavik.constants.BooleanConstant;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.proto.DIRDATAMODEL;
import com.peldavik.proto.DIRDATAMODEL.NetworkServiceRegistration.ServiceType;
import com.peldavik.proto.MRCMANAGEMENT;
import com.peldavik.proto.VOLUMECONFIGURATION;
import com.peldavik.registry.certificate.QuotaManager;
import com.peldavik.registry.database.accounting.PolicyView;
import com.peldavik.registry.database.accounting.VolumeConfigFactory;
import com.peldavik.systemstate.MaintenanceSettings;
import com.peldavik.systemstate.PolicyLoader;
import com.peldavik.systemstate.ReplicaLocator;
import com.peldavik.systemstate.ServiceIndex;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * What the registry's system state asks of the registry beside its tables: the policies of a volume
 * (the policy rules resolved for it), the snapshots of a volume (asked of its metadata service) and
 * the snapshot settings of the volumes, the maintenance switch, and the index of the services the
 * state holds.
 */
public class SystemStateSources implements PolicyLoader, ReplicaLocator, MaintenanceSettings, ServiceIndex {

    private static final BooleanConstant maintenanceEnabled =
            new BooleanConstant("registry.maintenance.enabled", true);

    /**
     * The source of the policy views loadPolicies resolves for a volume.
     */
    private final VolumeConfigFactory policies;
    private final QuotaManager quotas;
    private final EventDispatcher volumes;
    /**
     * Snapshot settings keyed by volume UUID. ConcurrentHashMap rejects null keys and values, so a
     * null configuration passed to update throws.
     */
    private final Map<String, VOLUMECONFIGURATION.VolumeSnapshotConfiguration> snapshotSettings =
            new ConcurrentHashMap<>();
    /**
     * Service types keyed by service UUID, kept current by the add, remove and setServices
     * callbacks.
     */
    private final Map<String, ServiceType> services = new ConcurrentHashMap<>();

    public SystemStateSources(VolumeConfigFactory policies, QuotaManager quotas, EventDispatcher volumes) {
        this.policies = policies;
        this.quotas = quotas;
        this.volumes = volumes;
    }

    @Override
    public PolicyView loadPolicies(DIRDATAMODEL.FilesystemVolumeOrBuilder volume) throws ErrorResponseException {
        // Policies are resolved from the volume's tenant, UUID and name.
        return policies.createPolicyView(volume.getTenantId(), volume.getUuid(), volume.getName());
    }

    /** Quota is enforced on the volumes of a tenant that has used up a quota. */
    @Override
    public boolean isQuotaEnforced(DIRDATAMODEL.FilesystemVolumeOrBuilder volume) {
        // The quota manager takes the tenant id as its UTF-8 bytes.
        return quotas.isTenantOutOfQuota(ByteString.copyFromUtf8(volume.getTenantId()));
    }

    /** Neither the volume's record nor its policies carry a lock: no volume is locked. */
    @Override
    public boolean isLocked(DIRDATAMODEL.FilesystemVolumeOrBuilder volume) {
        return false;
    }

    /**
     * The snapshots are kept by the volume's metadata service: asked of it as the management API's
     * listSnapshots asks; none while it cannot be reached.
     */
    @Override
    public Collection<MRCMANAGEMENT.VolumeSnapshot> getReplicas(String volumeUuid) {
        try {
            return volumes.listSnapshots(volumeUuid);
        } catch (Exception e) { // also the PBRPCException (an IOException) the blocking client throws undeclared
            Logging.logMessage(Logging.LEVEL_WARN, this, "Could not list the snapshots of volume %s: %s", volumeUuid, e);
            return Collections.emptyList();
        }
    }

    @Override
    public void removeVolume(String volumeUuid) {
        snapshotSettings.remove(volumeUuid);
    }

    @Override
    public void update(String volumeUuid, VOLUMECONFIGURATION.VolumeSnapshotConfiguration snapshotConfiguration) {
        // A later update for the same volume replaces the earlier settings.
        snapshotSettings.put(volumeUuid, snapshotConfiguration);
    }

    @Override
    public boolean isMaintenanceEnabled() {
        // Read on every call, so a changed setting takes effect without a restart.
        return maintenanceEnabled.get();
    }

    /** A volume's replicas are placed when the volume is created, so no volume waits for placement. */
    @Override
    public boolean isPendingPlacement(String volumeUuid) {
        return false;
    }

    @Override
    public void onServiceAdded(ServiceType serviceType, String serviceUuid) {
        services.put(serviceUuid, serviceType);
    }

    @Override
    public void onServiceRemoved(ServiceType serviceType, String serviceUuid) {
        // Removal goes by UUID alone; the service type is not checked.
        services.remove(serviceUuid);
    }

    @Override
    public void setServices(Map<String, ServiceType> servicesByUuid) {
        // Replaces the whole index. Services missing from the new map are dropped.
        services.clear();
        services.putAll(servicesByUuid);
    }
}
