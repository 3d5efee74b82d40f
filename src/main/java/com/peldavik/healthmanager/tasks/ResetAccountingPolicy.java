/*
 * Schedules one bulk accounting-reset task covering every volume whose accounting layout is behind
 * its actual layout. The layout-version difference per volume comes from a metric gauge built by
 * createAttributeStore, which must be registered with the evaluation engine and passed to the
 * constructor. evaluate collects non-erased volumes with a negative difference that the task
 * checker does not hold back, then refuses to act while the metadata services report more than one
 * release version. The number of such volumes is kept for fillStatus.
 */
package com.peldavik.healthmanager.tasks;

import com.peldavik.proto.DIRDATAMODEL;
import com.peldavik.proto.GLOBALCONFIGURATION;
import com.peldavik.proto.HEALTHMANAGER;
import com.peldavik.proto.MAINTENANCEDATAMODEL;
import com.google.common.base.Strings;
import com.peldavik.constants.TimeConstant;
import com.peldavik.healthmanager.decisions.HealthAction;
import com.peldavik.healthmanager.decisions.HealthDecision;
import com.peldavik.systemstate.AbstractVolume;
import com.peldavik.health.capacity.DeviceGroupHealth;
import com.peldavik.proto.DIRDATAMODEL.NetworkServiceRegistration.ServiceType;
import com.peldavik.proto.GLOBALCONFIGURATION.SystemConfiguration.HealthManagerConfig;
import com.peldavik.proto.HEALTHMANAGER.HealthManagerStatus.Builder;
import com.peldavik.proto.MAINTENANCEDATAMODEL.TaskDescriptor;
import com.peldavik.proto.MAINTENANCEDATAMODEL.TaskType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class ResetAccountingPolicy extends HealthCheck {
    /**
     * Ten-minute window after a finished reaccount task, applied through withFinishedWindow in the
     * constructor.
     */
    private static final TimeConstant successGracePeriod = new TimeConstant(
        "healthManager.resetAccountingPolicy.successGracePeriod", 10L,
        TimeUnit.MINUTES);
    private static final String taskName = "ResetAccounting";

    private static final String layoutVersionAttribute = "/mrc/volume/attribute_layout/version_difference";
    private static final String volumeUuidKey = "volume-uuid";
    /**
     * Gauge entries are keyed by "volume-uuid=" followed by the uuid, so lookups must use this
     * same prefix.
     */
    static final String volumeUuidPrefix = volumeUuidKey + "=";
    private static final String serviceUuidKey = "service-uuid";

    private final com.peldavik.systemstate.TaskSkipChecker task;
    private final int taskPriority;
    private final com.peldavik.monitoring2.MetricGauge attributeStore;
    private int volumesNeedingReset;

    public ResetAccountingPolicy(com.peldavik.monitoring2.MetricGauge attributeStore) {
        this.attributeStore = attributeStore;
        this.taskPriority = HealthAction.accountingResetPriority.get();
        // The checker tracks the per-volume type REACCOUNT_VOLUME, while the task emitted is
        // REACCOUNT_VOLUMES restricted to a list of volumes.
        this.task =
            new com.peldavik.systemstate.TaskSkipChecker(
                MAINTENANCEDATAMODEL.TaskType.REACCOUNT_VOLUME, taskPriority)
                    .withDefaultFailedWindow()
                    .withFinishedWindow(successGracePeriod.getInMs());
    }

    /**
     * Factory for the gauge this policy reads: it selects the layout-version difference metric
     * labelled by volume and service uuid and filters it down to one value per volume uuid.
     */
    public static com.peldavik.monitoring2.MetricGauge createAttributeStore(
        com.peldavik.monitoring.EvalEngine evalEngine) {
        com.peldavik.monitoring2.MetricGauge attributeStore =
            new com.peldavik.monitoring2.MetricGauge(
                new com.peldavik.health.values.AttributeFilter(
                    evalEngine.select(layoutVersionAttribute, volumeUuidKey,
                        serviceUuidKey),
                    volumeUuidKey));
        // Registering the gauge as a consumer lets the engine fill it; the policy only reads it.
        evalEngine.addConsumer(attributeStore);
        return attributeStore;
    }

    @Override
    public String getName() {
        return taskName;
    }

    @Override
    public void fillStatus(Collection globalPools,
            Collection groupHealths, HEALTHMANAGER.HealthManagerStatus.Builder status) {
        status.setVolumesWithAccountingResetRequired(volumesNeedingReset);
    }

    @Override
    public HealthDecision evaluate(long currentTime,
            com.peldavik.systemstate.SystemState systemState,
            DeviceGroupHealth deviceGroupHealth,
            GLOBALCONFIGURATION.SystemConfiguration.HealthManagerConfig config) {
        if (!config.getResetAccountingPolicy().getEnable()) {
            log("--> Skipped: Disabled.");
            // Reset so fillStatus reports zero while the policy is off.
            volumesNeedingReset = 0;
            return null;
        }

        task.setCurrentTime(currentTime);

        List<String> volumeUuids = new ArrayList<String>();
        for (AbstractVolume vol : systemState.getVolumes()) {
            // Volumes with an erasure request are never reset; needsAccountingReset is evaluated
            // before the task checker is consulted.
            if (!vol.hasErasureRequestTimestamp() && needsAccountingReset(vol.getUuid())) {
                String reason = vol.describeCheck(task);
                if (!Strings.isNullOrEmpty(reason)) {
                    log(reason);
                } else {
                    volumeUuids.add(vol.getUuid());
                }
            }
        }
        // Set before the metadata version check, so a skip caused by mixed versions still reports
        // these volumes as needing a reset.
        volumesNeedingReset = volumeUuids.size();

        if (volumeUuids.isEmpty()) {
            log("--> Skipped: No accounting reset required for any volume.");
            return null;
        }

        String metadataReleaseVersion = "";
        for (com.peldavik.systemstate.Service service
                : systemState.getServices()) {
            // A metadata service counts if it is active or still holds devices matching
            // deviceFilter; inactive services without such devices are ignored.
            if ((!service.isInactive() || !service.getDevices(deviceFilter).isEmpty()) &&
                service.getServiceType() == DIRDATAMODEL.NetworkServiceRegistration.ServiceType.METADATA_SERVICE) {
                // The first counted service's version becomes the reference; any later counted
                // service with a different version stops the whole decision.
                if (metadataReleaseVersion.isEmpty()) {
                    metadataReleaseVersion = service.getReleaseVersion();
                } else if (!metadataReleaseVersion.equals(service.getReleaseVersion())) {
                    log("--> Skipped: Metadata service %s(%s) has version %s but we have also at least one service with version %s",
                            service.getHostname(), service.getUuid(), service.getReleaseVersion(), metadataReleaseVersion);
                    return null;
                }
            }
        }

        log("Volumes that require accounting reset: " + volumeUuids);

        // A single task covers all selected volumes, in the order systemState.getVolumes returned
        // them.
        HealthAction action =
            new HealthAction(
                MAINTENANCEDATAMODEL.TaskDescriptor
                    .newBuilder()
                    .setTaskType(MAINTENANCEDATAMODEL.TaskType.REACCOUNT_VOLUMES)
                    .addAllRestrictToVolumes(volumeUuids)
                    .setTaskPriority(taskPriority).build(),
                "Accounting layout version outdated");
        HealthDecision decision = new HealthDecision(taskName, action);
        log("--> Decision: " + decision);
        return decision;
    }

    /**
     * This checks the difference between the actual layout version and the
     * accounting layout version as exported by the metadata services.
     *
     * @param uuid The UUID of the volume.
     * @return true if the accounting layout version is less than the actual
     * layout version.
     */
    private boolean needsAccountingReset(String uuid) {
        // A volume with no gauge entry defaults to 0.0 and so needs no reset; stored values are
        // read as Double.
        double layoutVersionDifference =
            (Double) attributeStore.getOrDefault(volumeUuidPrefix + uuid, 0.0);
        // Only a negative difference triggers a reset: -1.0 returns true, while 0.0 and 2.0 return
        // false.
        return layoutVersionDifference < 0.0;
    }
}
