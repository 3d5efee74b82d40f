/*
 * Scans every device on each evaluation, decides which defective devices need a status change or
 * inclusion in a regeneration task, and returns one HealthDecision that holds device actions, a
 * single REGENERATE_DEVICE task, or both. evaluate reads the policy and derives the task cap, then
 * calls planHandling, which first counts devices already moving data and then sorts each defective
 * device through classifyDevice into a regenerate queue, a drain queue or straight into the task
 * list. Afterwards planHandling spends what is left of the cap on REGENERATE status changes. The
 * non-empty defective count is stored in a field that fillStatus later reports, so fillStatus
 * shows the result of the most recent planHandling call.
 */
package com.peldavik.healthmanager.tasks;

import com.peldavik.proto.DIRDATAMODEL;
import com.peldavik.proto.GLOBALCONFIGURATION;
import com.peldavik.proto.HEALTHMANAGER;
import com.peldavik.proto.MAINTENANCEDATAMODEL;
import com.google.common.base.Strings;
import com.peldavik.constants.TimeConstant;
import com.peldavik.healthmanager.decisions.DeviceAction;
import com.peldavik.healthmanager.decisions.HealthAction;
import com.peldavik.healthmanager.decisions.HealthDecision;
import com.peldavik.health.capacity.DeviceGroupHealth;
import com.peldavik.mrc.scrub.TaskTypes;
import com.peldavik.proto.DIRDATAMODEL.StorageDevice.DeviceHealth;
import com.peldavik.proto.DIRDATAMODEL.StorageDevice.DeviceHealth.DeviceHealthStatus;
import com.peldavik.proto.DIRDATAMODEL.StorageDevice.Status;
import com.peldavik.proto.GLOBALCONFIGURATION.SystemConfiguration.HandleDefectiveDevicesPolicy;
import com.peldavik.proto.GLOBALCONFIGURATION.SystemConfiguration.HealthManagerConfig;
import com.peldavik.proto.HEALTHMANAGER.HealthManagerStatus.Builder;
import com.peldavik.proto.MAINTENANCEDATAMODEL.TaskDescriptor;
import com.peldavik.proto.MAINTENANCEDATAMODEL.TaskType;
import com.peldavik.systemstate.DefectTracker;
import com.peldavik.systemstate.DeviceView;
import com.peldavik.systemstate.SystemState;
import com.peldavik.systemstate.TaskSkipChecker;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Deque;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * Creates tasks to handle defective devices. Request devices to be taken
 * offline and create regenerate device tasks. Keeps set of ongoing
 * tasks to cap the load on metadata servers and data servers.
 */
public class HandleDefectiveDevicesCheck extends HealthCheck {

    private static final String TYPE_NAME = "HandleDefectiveDevices";

    /**
     * Devices already in these statuses go straight into the regeneration task list in
     * classifyDevice, without a status change and without using the task budget.
     */
    private static final Set handledStatuses = Collections
            .unmodifiableSet(EnumSet.of(
                    DIRDATAMODEL.StorageDevice.Status.REGENERATE,
                    DIRDATAMODEL.StorageDevice.Status.DECOMMISSIONED));

    /* Devices in these statuses have their data moved by a task already */
    private static final Set busyDeviceStatuses = Collections
            .unmodifiableSet(EnumSet.of(
                    DIRDATAMODEL.StorageDevice.Status.DRAIN,
                    DIRDATAMODEL.StorageDevice.Status.REGENERATE));

    /* A device unavailable for longer than this is regenerated before the others */
    private static final TimeConstant DeviceAvailabilityDelay = new TimeConstant(
            "healthManager.handleDefectiveDevices.unavailableDelay", 15L, TimeUnit.MINUTES);

    /* Used when the policy sets no positive task limit */
    private static final int DEFAULT_LIMIT = 1;

    /**
     * Queried only for devices not yet marked defective, and for the degradation check on draining
     * devices.
     */
    private final DefectTracker deviceHealthSource;

    /* Filtered for REGENERATE_DEVICE tasks */
    private final TaskSkipChecker recentTasks;

    /**
     * Read once at construction and shared by the skip checker and every task descriptor this
     * check builds.
     */
    private final int taskPriority;

    /**
     * Overwritten on every planHandling call, including when handling is disabled, and stays zero
     * until the first call.
     */
    private int defectiveDeviceCount;

    public HandleDefectiveDevicesCheck(DefectTracker defectTracker) {
        this.deviceHealthSource = defectTracker;
        taskPriority = HealthAction.DEVICE_TASK_PRIORITY.get();

        // The skip checker covers the task types related to REGENERATE_DEVICE, at the same
        // priority as the tasks this check creates.
        recentTasks = new TaskSkipChecker(
                TaskTypes.relatedTypes(MAINTENANCEDATAMODEL.TaskType.REGENERATE_DEVICE), taskPriority)
                        .withDefaultRules();
    }

    @Override
    public String getName() {
        return TYPE_NAME;
    }

    @Override
    public void fillStatus(Collection unhealthyVolumes,
                             Collection unhealthyDevices,
                             HEALTHMANAGER.HealthManagerStatus.Builder status) {
        // Ignores both collections and reports only the count stored by the last planHandling run.
        status.setDefectiveDevices(defectiveDeviceCount);
    }

    @Override
    public HealthDecision evaluate(long now, SystemState state,
                                   DeviceGroupHealth capacityResult,
                                   GLOBALCONFIGURATION.SystemConfiguration.HealthManagerConfig config) {
        GLOBALCONFIGURATION.SystemConfiguration.HandleDefectiveDevicesPolicy policy = config
                .getHandleDefectiveDevicesPolicy();
        // A limit of zero or less falls back to DEFAULT_LIMIT: for example, a limit of 0 gives 1
        // task and a limit of 3 gives 3.
        int maxTasks = policy.getLimitMaxTasks() > 0
                ? policy.getLimitMaxTasks() : DEFAULT_LIMIT;
        // The enable flag is passed down instead of returning early, so the defective count for
        // fillStatus is refreshed even when the policy is disabled.
        HealthDecision decision = planHandling(now, state, policy.getEnable(),
                maxTasks);
        if (decision == null) {
            return null;
        }

        log("--> " + "Decision: " + decision);
        return decision;
    }

    HealthDecision planHandling(long now, SystemState state, boolean isEnabled,
                                int maxTasks) {
        // Must run before classifyDevice asks recentTasks for presubmit messages, since those
        // checks depend on the current time.
        recentTasks.setCurrentTime(now);

        int defectiveDevices = 0;

        /* Devices that already count against the task limit */
        int nDevicesWithRecentTask = 0;

        Deque<Long> deviceRegenQueue = new ArrayDeque<>();
        Deque<Long> deviceDrainQueue = new ArrayDeque<>();
        /* For bulk task requests */
        Collection<Long> deviceIdsToOffline = new ArrayList<>();
        Map<Long, DIRDATAMODEL.StorageDevice.DeviceHealth> deviceIdToHealthInformation = new HashMap<>();

        /* Device actions to send when requesting device status changes. */
        Collection<DeviceAction> deviceActions = new ArrayList<>();

        for (DeviceView device : state.getDevices()) {

            // Any non-empty device in DRAIN or REGENERATE uses up budget, whether or not it is
            // defective.
            if (!device.isEmpty() && busyDeviceStatuses
                    .contains(device.getDeviceStatus())) {
                nDevicesWithRecentTask++;
            }

            long deviceId = device.getDeviceId();

            boolean isNewlyDefective;
            // Health is fetched only for devices not yet flagged, and only newly defective ones
            // enter the map, so later actions can carry their health details.
            if (device.isDefective()) {
                /* Already marked as defective */
                isNewlyDefective = false;
            } else {
                /* Determine whether device is defective */
                DIRDATAMODEL.StorageDevice.DeviceHealth deviceHealth = deviceHealthSource
                        .getDeviceHealth(deviceId);
                isNewlyDefective = deviceHealth
                        .getHealthStatus() == DIRDATAMODEL.StorageDevice.DeviceHealth.DeviceHealthStatus.DEFECTIVE;
                if (isNewlyDefective) {
                    deviceIdToHealthInformation.put(deviceId, deviceHealth);
                }
            }

            if (!device.isDefective() && !isNewlyDefective) {
                continue;
            }

            // Empty defective devices are left out of the reported count but still go to
            // classifyDevice, which may set them OFFLINE.
            if (!device.isEmpty()) {
                defectiveDevices++;
            }

            // When disabled, newly defective devices stay in the health map, so they still get
            // health-only actions from the loop further down.
            if (!isEnabled) {
                continue;
            }

            /* A status change to REGENERATE counts against the task limit */
            if (classifyDevice(device, isNewlyDefective, deviceActions,
                    deviceRegenQueue, deviceIdToHealthInformation,
                    deviceDrainQueue, deviceIdsToOffline, now)) {
                // True only for a draining device whose health keeps degrading and which was moved
                // straight to REGENERATE.
                nDevicesWithRecentTask++;
            }
        }
        defectiveDeviceCount = defectiveDevices;

        /* Queue device status change request or REGENERATE task, prioritize */
        int remainingTasks = maxTasks - nDevicesWithRecentTask;
        // Each device gets REGENERATE while budget remains and DRAIN after that. For example, with
        // a budget of 2 and queue [A, B, C], A and B get REGENERATE and C gets DRAIN. Removing the
        // health entry means the device gets no second, health-only action later.
        for (long deviceId : deviceRegenQueue) {
            if (remainingTasks > 0) {
                remainingTasks -= 1;
                deviceActions.add(deviceAction(deviceId,
                        DIRDATAMODEL.StorageDevice.Status.REGENERATE,
                        deviceIdToHealthInformation.remove(deviceId)));
            } else {
                deviceActions.add(deviceAction(deviceId,
                        DIRDATAMODEL.StorageDevice.Status.DRAIN,
                        deviceIdToHealthInformation.remove(deviceId)));
            }
        }
        // Every regeneration-queue device joins the task list, whether it was just given
        // REGENERATE or DRAIN.
        deviceIdsToOffline.addAll(deviceRegenQueue);
        // Already-draining devices are promoted only while budget lasts. Devices after the break
        // keep their health entries, so those are sent as health-only actions below.
        for (long deviceId : deviceDrainQueue) {
            if (remainingTasks <= 0) {
                break;
            }
            remainingTasks -= 1;
            deviceActions.add(deviceAction(deviceId,
                    DIRDATAMODEL.StorageDevice.Status.REGENERATE,
                    deviceIdToHealthInformation.remove(deviceId)));
        }
        // All drain-queue devices join the task list, including those left unpromoted after the
        // break.
        deviceIdsToOffline.addAll(deviceDrainQueue);

        /* Offline with health information */
        for (Map.Entry<Long, DIRDATAMODEL.StorageDevice.DeviceHealth> entry : deviceIdToHealthInformation
                .entrySet()) {
            deviceActions
                    .add(healthAction(entry.getKey(), entry.getValue()));
        }

        if (deviceIdsToOffline.isEmpty() && deviceActions.isEmpty()) {
            log("--> Skipped: " + "No new defective devices to handle right now");
            return null;
        }

        // The decision has one of three shapes, depending on which of the two collections is
        // non-empty; both empty was handled above.
        if (deviceIdsToOffline.isEmpty()) {
            return new HealthDecision(TYPE_NAME, deviceActions);
        } else if (deviceActions.isEmpty()) {
            return new HealthDecision(TYPE_NAME,
                    buildTaskAction(deviceIdsToOffline));
        } else {
            return new HealthDecision(TYPE_NAME,
                    buildTaskAction(deviceIdsToOffline), deviceActions);
        }
    }

    /*
     * Determine whether the device qualifies for offlining and assign to queue
     * - or whether offlining should not be attempted because a drain task is
     * already running, REGENERATE task is scheduled or the device isEmpty.
     * 
     * @return true if a REGENERATE status change was requested
     */
    private boolean classifyDevice(DeviceView device, boolean isNewlyDefective,
                                   Collection<DeviceAction> deviceActions,
                                   Deque<Long> deviceRegenQueue,
                                   Map<Long, DIRDATAMODEL.StorageDevice.DeviceHealth> deviceIdToHealthInformation,
                                   Deque<Long> deviceDrainQueue,
                                   Collection<Long> deviceIdsToOffline, long now) {

        // Each call adds to exactly one outcome: a device action, a queue, the task list, or
        // nothing. Only the degrading-drain path returns true.
        long deviceId = device.getDeviceId();

        if (device.isEmpty()) {

            // Only ONLINE empty devices are acted on, by setting them OFFLINE. Removing their
            // health entry lets the OFFLINE action carry it and keeps the device from getting a
            // duplicate health-only action.
            if (device.getDeviceStatus() != DIRDATAMODEL.StorageDevice.Status.ONLINE) {
                return false;
            }

            /* An empty defective device must not stay ONLINE */
            DIRDATAMODEL.StorageDevice.DeviceHealth health = deviceIdToHealthInformation.remove(device.getDeviceId());
            if (health == null) {
                deviceActions.add(new DeviceAction(deviceId,
                    DIRDATAMODEL.StorageDevice.Status.OFFLINE,
                    "Set to OFFLINE to prevent storing data on an empty defective device"));
            } else {
                deviceActions.add(new DeviceAction(deviceId,
                    DIRDATAMODEL.StorageDevice.Status.OFFLINE, health));
            }
            return false;
        }

        assert !device.isEmpty();

        // Applies only to devices already flagged as defective that are in DRAIN and whose tracker
        // reports worse metrics. Such a device skips the presubmit check and queues, and goes
        // straight to REGENERATE.
        if (!isNewlyDefective
                && device.getDeviceStatus() == DIRDATAMODEL.StorageDevice.Status.DRAIN
                && deviceHealthSource.isHealthDegrading(deviceId,
                        device.getDeviceHealthMetricSample())) {
            /*
             * Device is in DRAIN mode but health metrics show that the device
             * is continuing to degrade.
             */
            deviceActions.add(new DeviceAction(deviceId,
                    DIRDATAMODEL.StorageDevice.Status.REGENERATE,
                    "Set to REGENERATE due to degrading device health metrics"));
            return true;
        }

        if (handledStatuses.contains(device.getDeviceStatus())
                && device.hasOnlyFailedFiles()) {
            log("--> Skipped: Device %d only has references to lost files left",
                    deviceId);
            return false;
        }

        /* Search for any tasks that are or have been run on this device */
        String reason = device.getPresubmitMessage(recentTasks);
        // A non-empty message means a related regeneration task is running or recent for this
        // device, so nothing is queued. A newly defective device keeps its health entry and so
        // still gets a health-only action.
        if (!Strings.isNullOrEmpty(reason)) {
            log(reason);
            return false;
        }

        // REGENERATE and DECOMMISSIONED devices need no status change. Non-empty REGENERATE ones
        // were already counted against the budget in planHandling, while DECOMMISSIONED ones never
        // are.
        if (handledStatuses.contains(device.getDeviceStatus())) {
            deviceIdsToOffline.add(deviceId);
        } else if (device.getDeviceStatus() == DIRDATAMODEL.StorageDevice.Status.DRAIN) {
            /* Device is already drained, regenerate data directly. */
            if (hasBeenUnavailable(device, now)) {
                deviceDrainQueue.addFirst(deviceId);
            } else {
                deviceDrainQueue.addLast(deviceId);
            }
        } else {
            // Any other status, such as ONLINE, goes to the regeneration queue, where budget
            // decides between REGENERATE and DRAIN.
            if (hasBeenUnavailable(device, now)) {
                deviceRegenQueue.addFirst(deviceId);
            } else {
                deviceRegenQueue.addLast(deviceId);
            }
        }
        return false;
    }

    /**
     * Builds one REGENERATE_DEVICE task limited to all listed devices, at the priority read at
     * construction, with a reason that counts those devices.
     */
    private HealthAction buildTaskAction(Collection<Long> deviceIdsToOffline) {
        return new HealthAction(MAINTENANCEDATAMODEL.TaskDescriptor.newBuilder()
                .setTaskType(MAINTENANCEDATAMODEL.TaskType.REGENERATE_DEVICE)
                .setTaskPriority(taskPriority)
                .addAllRestrictToDevices(deviceIdsToOffline).build(),
                String.format("%d devices are considered defective",
                        deviceIdsToOffline.size()));
    }

    private static DeviceAction healthAction(long deviceId,
                                             DIRDATAMODEL.StorageDevice.DeviceHealth healthInformation) {
        assert healthInformation
                .getHealthStatus() != DIRDATAMODEL.StorageDevice.DeviceHealth.DeviceHealthStatus.HEALTHY : "Unexpected healthy device";

        // A null status sends only the health information and leaves the device mode unchanged.
        return deviceAction(deviceId, null, healthInformation);
    }

    private static DeviceAction deviceAction(long deviceId,
                                             DIRDATAMODEL.StorageDevice.Status status,
                                             DIRDATAMODEL.StorageDevice.DeviceHealth healthInformation) {
        // Without health information a status is required and a fixed reason is used; with it, the
        // health record travels with the action.
        if (healthInformation == null) {
            assert status != null;
            return new DeviceAction(deviceId, status,
                    "Device mode updated by Health Manager defective device handling");
        }
        assert healthInformation
                .getHealthStatus() != DIRDATAMODEL.StorageDevice.DeviceHealth.DeviceHealthStatus.HEALTHY : "Unexpected healthy device";
        return new DeviceAction(deviceId, status, healthInformation);
    }

    private static boolean hasBeenUnavailable(DeviceView device, long now) {
        // A last-available time of zero or less never qualifies, and the comparison is strict.
        // With the default 15 minutes (900000 ms) and a last-available time of 1000000, now
        // 1900001 qualifies but 1900000 does not.
        return device.getLastDeviceAvailableMs() > 0
                && device.getLastDeviceAvailableMs()
                        + DeviceAvailabilityDelay.getInMs() < now;
    }
}
