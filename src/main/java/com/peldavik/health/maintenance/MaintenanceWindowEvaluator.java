package com.peldavik.health.maintenance;

import com.peldavik.proto.GLOBALCONFIGURATION;
import com.peldavik.proto.HEALTHMANAGER;
import com.peldavik.healthmanager.decisions.HealthAction;
import com.peldavik.systemstate.TaskRecord;
import com.peldavik.foundation.Clock;
import com.peldavik.proto.GLOBALCONFIGURATION.SystemConfiguration.HealthManagerConfig;
import com.peldavik.proto.GLOBALCONFIGURATION.SystemConfiguration.RestrictTime;
import com.peldavik.proto.HEALTHMANAGER.HealthManagerStatus.MaintenanceWindowMode;

import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.temporal.IsoFields;
import java.util.Collection;

/**
 * Decides which tasks should run inside a maintenance window, plus calculates status of the maintenance window
 *
 */
public abstract class MaintenanceWindowEvaluator {

    /**
     * Read once when the class loads, so a later change to the flag has no effect on this class.
     */
    private static final int taskPriorityCutoff =
            HealthAction.maintenanceWindowPriorityCutoff.get();

    private MaintenanceWindowEvaluator() { }

    /**
     * Evaluates the mode of the MW based on the current system time.
     * @param config the config to apply.
     * @return an enum of the evaluated mode.
     */
    public static HEALTHMANAGER.HealthManagerStatus.MaintenanceWindowMode getMaintenanceWindowMode(
            GLOBALCONFIGURATION.SystemConfiguration.HealthManagerConfig config) {
        // Callers have to check getEnable first. When assertions are turned off, a disabled config
        // is still evaluated as if it were enabled.
        assert config.getEnable():
                "HM config disabled: " + config;
        // If no windows are configured, maintenance is allowed at any time.
        if (config.getMaintenanceWindowCount() == 0) {
            return HEALTHMANAGER.HealthManagerStatus.MaintenanceWindowMode.ALWAYS;
        } else {
            // Converts whole seconds from Clock into the JVM default time zone. The hour, day and
            // week used for matching therefore depend on the host's zone setting.
            ZonedDateTime zonedDateTime =
                    ZonedDateTime.ofInstant(
                            Instant.ofEpochSecond(
                                    Clock.currentTimeSeconds()),
                            ZoneId.systemDefault());
            if (isNowInWindow(zonedDateTime,
                    config.getMaintenanceWindowList())) {
                return HEALTHMANAGER.HealthManagerStatus.MaintenanceWindowMode.ACTIVE;
            } else {
                return HEALTHMANAGER.HealthManagerStatus.MaintenanceWindowMode.SCHEDULED;
            }
        }
    }

    /**
     * Returns true, if now matches one of the maintenance windows.
     * @param now the current date and time
     * @param maintenanceWindows a collection of listed maintenance windows.
     * @return true if we are in one of the maintenance windows.
     */
    private static boolean isNowInWindow(ZonedDateTime now,
                                         Collection<GLOBALCONFIGURATION.SystemConfiguration.RestrictTime> maintenanceWindows) {
        // getValue returns ISO values from 1 (Monday) to 7 (Sunday).
        int weekDay = now.getDayOfWeek().getValue();
        // week 1-7 day 1 == monday, we normalize to sunday 0
        int sundayReferenceWeekDay = weekDay % 7;
        int hour = now.getHour();
        // Uses the ISO week number. Around New Year, a date can fall in week 52 or 53 of the
        // previous year, or in week 1 of the next year.
        int weekOfYear = now.get(IsoFields.WEEK_OF_WEEK_BASED_YEAR);

        for (GLOBALCONFIGURATION.SystemConfiguration.RestrictTime window : maintenanceWindows) {
            // an empty window ends the check without a match
            int restrictionCount = window.getRestrictToWeekOfYearCount() + window.getRestrictToWeekdaysCount() + window.getRestrictToHoursCount();
            // This check returns right away, so windows listed after an empty one are never
            // tested. The validator rejects empty windows so that this case does not arise.
            if (restrictionCount == 0) {
                return false;
            }
            // A list with no entries matches any value, so a window restricts only the fields it
            // actually lists. For example, hours [2,3] with no other lists matches 02:00-03:59 on
            // every day.
            boolean weekMatch = window.getRestrictToWeekOfYearCount() == 0 || window.getRestrictToWeekOfYearList().contains(weekOfYear);
            boolean dayMatch = window.getRestrictToWeekdaysCount() == 0 || window.getRestrictToWeekdaysList().contains(sundayReferenceWeekDay);
            boolean hourMatch = window.getRestrictToHoursCount() == 0 || window.getRestrictToHoursList().contains(hour);

            if (weekMatch && dayMatch && hourMatch) {
                return true;
            }
        }
        return false;
    }
    /**
     * @param task the task to check
     * @param currentConfig the current HM config
     * @return true, if the health manager is enabled and the task may run in the current maintenance window mode
     */
    public static boolean mayRunNow(TaskRecord task, GLOBALCONFIGURATION.SystemConfiguration.HealthManagerConfig currentConfig) {
        // If the health manager is disabled, no task may run, and getMaintenanceWindowMode is
        // skipped so its enable assertion is never hit.
        if (!currentConfig.getEnable()) {
            return false;
        }
        HEALTHMANAGER.HealthManagerStatus.MaintenanceWindowMode modeNow = getMaintenanceWindowMode(currentConfig);
        boolean isRestricted = isRestrictedToMaintenanceWindow(task, currentConfig);
        return isModeAllowed(modeNow, isRestricted);
    }

    /**
     * @param currentConfig current HM config
     * @return true if tasks restricted to the maintenance window must currently wait for it to open
     */
    public static boolean isDeferredUntilWindow(GLOBALCONFIGURATION.SystemConfiguration.HealthManagerConfig currentConfig) {
        assert currentConfig.getEnable();

        HEALTHMANAGER.HealthManagerStatus.MaintenanceWindowMode modeNow = getMaintenanceWindowMode(currentConfig);
        // Asks whether a task that is restricted to the window is allowed right now. That is false
        // only in SCHEDULED mode.
        return !isModeAllowed(modeNow, true);
    }

    static boolean isModeAllowed(HEALTHMANAGER.HealthManagerStatus.MaintenanceWindowMode mode,
            boolean isTaskRestricted) {
        // Callers have to rule out a disabled health manager before calling this method. It never
        // returns false for that mode itself.
        assert mode != HEALTHMANAGER.HealthManagerStatus.MaintenanceWindowMode.HEALTH_MANAGER_DISABLED;
        // ALWAYS and ACTIVE allow every task; otherwise only tasks that are
        // not restricted to the maintenance window may run.
        return (mode == HEALTHMANAGER.HealthManagerStatus.MaintenanceWindowMode.ALWAYS ||
                        mode == HEALTHMANAGER.HealthManagerStatus.MaintenanceWindowMode.ACTIVE ||
                       !isTaskRestricted);
    }

    /**
     * @param task the task to check
     * @param currentConfig the current HM config
     * @return true, if any task with the same type should ONLY run within a maintenance window.
     * tasks without a policy are never restricted to a maintenance window.
     */
    static boolean isRestrictedToMaintenanceWindow(TaskRecord task,
                                                   GLOBALCONFIGURATION.SystemConfiguration.HealthManagerConfig currentConfig) {
        // Don't restrict to maintenance window, if the priority is high enough
        if (task.getTaskPriority() >= taskPriorityCutoff) {
            // Tasks at or above the priority cutoff skip the maintenance window whatever their
            // policy says.
            return false;
        } else {
            // Unknown task types fail loudly
            switch (task.getTaskType()) {
                case CLEANUP_REGISTRY_DEVICE:
                case CLEANUP_METADATA_DEVICE:
                case CLEANUP_DATA_DEVICE:
                case CLEANUP:
                case CLEANUP_VOLUME:
                    // If a policy message is unset, protobuf getters return the default instance,
                    // so restrictToMaintenanceWindow reads as false and the task is not
                    // restricted.
                    return currentConfig.getCleanupPolicy().getRestrictToMaintenanceWindow();
                case ENFORCE_VOLUME_FILE_PLACEMENT:
                case ENFORCE_VOLUME_PLACEMENT:
                case ENFORCE_FILE_PLACEMENT:
                case ENFORCE_REGISTRY_PLACEMENT:
                case ENFORCE_PLACEMENT:
                    // Placement tasks that only do tiering follow the tiering policy, and all
                    // other placement tasks follow the placement policy.
                    if (task.getEnforcePlacementSettings().getTieringOnly()) {
                        return currentConfig.getTieringPolicy().getRestrictToMaintenanceWindow();
                    } else {
                        return currentConfig.getEnforcePlacementPolicy().getRestrictToMaintenanceWindow();
                    }
                case ERASE_SNAPSHOT:
                case ERASE_SNAPSHOTS:
                    return currentConfig.getEraseSnapshotPolicy().getRestrictToMaintenanceWindow();
                case ERASE_VOLUME:
                case ERASE_VOLUMES:
                    return currentConfig.getEraseVolumePolicy().getRestrictToMaintenanceWindow();
                case REBALANCE_DATA_DEVICE:
                case REBALANCE_DATA_DEVICES:
                    return currentConfig.getRebalanceDataPolicy().getRestrictToMaintenanceWindow();
                case REBALANCE_METADATA_DEVICES:
                case REBALANCE_METADATA:
                    return currentConfig.getRebalanceMetadataPolicy().getRestrictToMaintenanceWindow();
                case RETENTION_CLEANUP_VOLUME:
                case RETENTION_CLEANUP_VOLUMES:
                    return currentConfig.getRetentionCleanupPolicy().getRestrictToMaintenanceWindow();
                case SCRUB:
                case SCRUB_VOLUME:
                    return currentConfig.getScrubPolicy().getRestrictToMaintenanceWindow();
                case COPY_FILES:
                case COPY_FILES_BATCH:
                    return currentConfig.getRecodePolicy().getRestrictToMaintenanceWindow();

                // These task types have no restriction setting, so they are never held back for a
                // window.
                case MAKE_DEVICE:
                case MAKE_DEVICES:
                case RELEASE_ROLLOUTS:
                case RELEASE_ROLLOUT:
                case FSTRIM_DEVICE:
                case FSTRIM:
                case DRAIN_REGISTRY_DEVICE:
                case DRAIN_METADATA_DEVICE:
                case DRAIN_DATA_DEVICE:
                case DRAIN_DEVICE:
                case REGENERATE_REGISTRY_DEVICE:
                case REGENERATE_METADATA_DEVICE:
                case REGENERATE_DATA_DEVICE:
                case REGENERATE_DEVICE:
                case CATCH_UP:
                case CATCH_UP_DATA:
                case CATCH_UP_DATA_DEVICE:
                case CATCH_UP_METADATA:
                case CATCH_UP_METADATA_DEVICE:
                case REACCOUNT_VOLUMES:
                case REACCOUNT_VOLUME:
                case UPDATE_VOLUME:
                case UPDATE_VOLUMES:
                case DELETE_FILES_IN_VOLUME:
                case DELETE_FILES_IN_VOLUMES:
                case CHECK_FILES_IN_VOLUME:
                case CHECK_FILES_IN_VOLUMES:
                case CONVERT_FILES_IN_VOLUME:
                case CONVERT_FILES_IN_VOLUMES:
                    return false; // no config to control that behaviour
                // A task type that is not listed here throws an exception instead of picking a
                // default. Any new task type has to be added to one of the groups above.
                default:
                    throw new UnsupportedOperationException(
                            "Undecided whether task type '" +
                            task.getTaskType() + "' should run only inside maintenance window.");
            }
        }
    }



}
