/*
 * Chooses at most one host per evaluation to receive a release-rollout maintenance task. Hosts
 * reporting a non-zero package-update metric are candidates. evaluate gates on the config flag, on
 * HEALTHY system health and on the task skip checker, then createRolloutDecision walks the
 * candidates. For each candidate it parses the hostname from the metric's label, picks a reachable
 * service on that host to run the task, and confirms the host's devices may go offline. The first
 * host passing all checks yields the decision. The count of outdated hosts is kept between calls
 * for fillStatus.
 */
package com.peldavik.healthmanager.tasks;

import com.peldavik.proto.DIRDATAMODEL;
import com.peldavik.proto.GLOBALCONFIGURATION;
import com.peldavik.proto.HEALTHMANAGER;
import com.peldavik.proto.MAINTENANCEDATAMODEL;
import com.google.common.base.Strings;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.monitoring.MetricSample;
import com.peldavik.health.values.ComparisonOp;
import com.peldavik.healthmanager.decisions.HealthAction;
import com.peldavik.healthmanager.decisions.HealthDecision;
import com.peldavik.health.capacity.DeviceGroupHealth;
import com.peldavik.proto.DIRDATAMODEL.StorageDevice.Status;
import com.peldavik.proto.GLOBALCONFIGURATION.SystemConfiguration.HealthManagerConfig;
import com.peldavik.proto.HEALTHMANAGER.HealthManagerStatus.SystemHealth;
import com.peldavik.proto.MAINTENANCEDATAMODEL.ReleaseRolloutSettings;
import com.peldavik.proto.MAINTENANCEDATAMODEL.TaskDescriptor;
import com.peldavik.proto.MAINTENANCEDATAMODEL.TaskType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Assigns tasks to registered Services to do the version update on their hosts
 *
 */
public class ReleaseRolloutPolicy extends HealthCheck {

    private static final String taskName = "AutomaticReleaseRolloutPolicy";

    /**
     * Label key used both to group the update metric when it is selected and to find the host
     * label on each sample.
     */
    static final String hostnameKey = "hostname";

    private final com.peldavik.monitoring.AttributeSelection updateAvailableSelection;
    private final com.peldavik.health.values.Comparison outdatedHostFilter;

    private final com.peldavik.systemstate.HealthManagerState healthSource;
    private final com.peldavik.systemstate.TaskSkipChecker rolloutTask;

    /**
     * Written by evaluate and createRolloutDecision, read by fillStatus; it counts every host
     * reporting an update, including hosts skipped later for lack of a service or device
     * availability.
     */
    private int hostsNeedingUpdate;

    public ReleaseRolloutPolicy(com.peldavik.monitoring.EvalEngine evalEngine,
            com.peldavik.systemstate.HealthManagerState healthSource) {
        this.healthSource = healthSource;
        // Selects the update-availability metric keyed by hostname; each matching sample becomes a
        // candidate host below.
        this.updateAvailableSelection = evalEngine.select(
                "/service/package_update_is_available", hostnameKey);
        // Keeps only samples whose value is not equal to 0.0, so a host is outdated whenever its
        // metric is non-zero.
        this.outdatedHostFilter =
            new com.peldavik.health.values.Comparison(updateAvailableSelection,
                    new com.peldavik.health.values.DoubleConstant2(new String[0], 0.0), ComparisonOp.NOT_EQUAL);
        // Rollout tasks are scheduled with the scrub priority, both here and in the descriptor
        // built below.
        this.rolloutTask =
                new com.peldavik.systemstate.TaskSkipChecker(MAINTENANCEDATAMODEL.TaskType.RELEASE_ROLLOUTS,
                        HealthAction.scrubPriority.get())
                        .withDefaultFailedWindow();
    }

    @Override
    public String getName() {
        return taskName;
    }

    @Override
    public void fillStatus(Collection globalPools, Collection groupHealths,
            HEALTHMANAGER.HealthManagerStatus.Builder status) {
        // Reports the count from the last evaluation; it is not recomputed here.
        status.setHostsWithVersionUpdateDue(this.hostsNeedingUpdate);
    }

    @Override
    public HealthDecision evaluate(long currentTime,
                                    com.peldavik.systemstate.SystemState systemState,
                                    DeviceGroupHealth deviceGroupHealth,
                                    GLOBALCONFIGURATION.SystemConfiguration.HealthManagerConfig config) {
        if (!config.getAutomaticReleaseRolloutPolicy().getEnable()) {
            log("--> Skipped: Disabled");
            // Reset so that fillStatus stops reporting hosts while the policy is off.
            this.hostsNeedingUpdate = 0;
            return null;
        }

        // Unlike the disabled case, this skip leaves the previous hostsNeedingUpdate value in
        // place.
        if (healthSource.getHealthManagerStatus().getSystemHealth() !=
                HEALTHMANAGER.HealthManagerStatus.SystemHealth.HEALTHY) {
            log("--> Skipped: System not HEALTHY");
            return null;
        }

        this.rolloutTask.setCurrentTime(currentTime);
        // A non-empty string from the task checker is a reason to hold off, for example because of
        // an existing rollout task; it is logged instead of scheduling.
        String reason = systemState.describeTasks(this.rolloutTask);
        if (!Strings.isNullOrEmpty(reason)) {
            log(reason);
            return null;
        }
        return createRolloutDecision(systemState);
    }

    private HealthDecision createRolloutDecision(com.peldavik.systemstate.SystemState systemState) {
        Map outdatedHosts =
                outdatedHostFilter.evaluate();

        // Counted before any host is filtered, so the reported number can exceed the hosts that
        // are actually actionable.
        hostsNeedingUpdate = outdatedHosts.keySet().size();
        if (hostsNeedingUpdate == 0) {
            log("--> Skipped: No host requires version update");
            return null;
        }

        // Returns on the first host that passes every check, so one evaluation schedules at most
        // one host.
        for (Map.Entry metric : (Set<Map.Entry>) outdatedHosts.entrySet()) {
            // Attempt to find the update target host
            String hostname;
            try {
                // The label is expected in key=value form: "hostname=node7" splits into "hostname"
                // and "node7", and index 1 yields "node7". A missing label (null) or one without
                // "=" throws, and that sample is skipped.
                String hostAttr = ((MetricSample) metric.getValue()).findLabelWithPrefix(hostnameKey);
                hostname = hostAttr.split("=")[1];
            } catch (NullPointerException | IndexOutOfBoundsException e) {
                continue;
            }

            // Figure out how to execute the update on the host
            Collection servicesOnHost = new ArrayList();
            com.peldavik.systemstate.Service serviceToRunOn = null;
            for (com.peldavik.systemstate.Service service
                    : systemState.getServices()) {
                // Every service on the host is collected, whether reachable or not, because all of
                // their devices count in the availability check below.
                if (!service.getHostname().contentEquals(hostname)) {
                    continue;
                }
                servicesOnHost.add(service);
                // The first reachable service of one of the five listed types becomes the
                // executor; services of other types fall through the switch and leave it unset.
                if (serviceToRunOn == null && service.isReachable()) {
                    switch (service.getServiceType()) {
                        case DIRECTORY_SERVICE:
                        case METADATA_SERVICE:
                        case STORAGE_SERVICE:
                        case WEBCONSOLE:
                        case API_PROXY:
                            serviceToRunOn = service;
                            break;
                    }
                }
            }

            // With no reachable service of a suitable type there is nothing to run the task on, so
            // the next candidate host is tried.
            if (serviceToRunOn == null) {
                log("--> Decision: would like to update " + hostname +
                    " but no service available to run the update on");
                continue;
            }

            // Check whether the host's devices may become unavailable
            Collection devicesOfHost = new HashSet();
            // A HashSet removes device ids reported by more than one service on the same host.
            for (com.peldavik.systemstate.Service service
                    : (Collection<com.peldavik.systemstate.Service>) servicesOnHost) {
                devicesOfHost.addAll(service.getDeviceIds());
            }

            try {
                // The check treats the host's devices as OFFLINE and throws ErrorResponseException
                // when that would leave too many devices unavailable; the host is then skipped and
                // logged at INFO level.
                com.peldavik.f.repeats.ServiceAvailability.checkAvailability(systemState, DIRDATAMODEL.StorageDevice.Status.OFFLINE, devicesOfHost);
            } catch (ErrorResponseException e) {
                Logging.logMessage(Logging.LEVEL_INFO, this,
                        "Skip host %s for automatic update: %s / %s",
                        hostname, e.getErrorType(), e.getMessage());
                log("--> Decision: would like to update " + hostname +
                    " but too many OFFLINE devices to take a service unavailable temporarily");
                continue;
            }

            // Update task is ready to execute
            MAINTENANCEDATAMODEL.ReleaseRolloutSettings.Builder updateTask = MAINTENANCEDATAMODEL.ReleaseRolloutSettings.newBuilder()
                    .setServiceUuid(serviceToRunOn.getUuid());

            // The descriptor carries only the executing service's uuid; the target host is not
            // stored in it.
            HealthDecision decision = new HealthDecision(taskName,
                new HealthAction(MAINTENANCEDATAMODEL.TaskDescriptor
                    .newBuilder()
                    .setTaskType(MAINTENANCEDATAMODEL.TaskType.RELEASE_ROLLOUTS)
                    .setReleaseRolloutSettings(updateTask)
                    .setTaskPriority(HealthAction.scrubPriority.get())
                    .build(), "A new release is available"));
            log("--> Decision: " + decision);
            return decision;
        }
        // Reached when candidates existed but every one was skipped.
        log("--> Skipped: No host is ready for version update");
        return null;
    }
}
