/*
 * Checks a health manager configuration against fixed range rules. It passes each condition with a
 * fixed message to ErrorResponses.checkArgument. Every maintenance window is checked first: each
 * hour, weekday and week-of-year entry must be in range, and each window must carry at least one
 * restriction. Then each optional policy is looked at only when the policy is set. Within a
 * policy, each numeric field is checked only when that field is set, so unset fields never fail.
 */
package com.peldavik.health.maintenance;

import com.peldavik.proto.GLOBALCONFIGURATION;
import com.peldavik.proto.GLOBALCONFIGURATION.SystemConfiguration.CleanupPolicy;
import com.peldavik.proto.GLOBALCONFIGURATION.SystemConfiguration.FstrimPolicy;
import com.peldavik.proto.GLOBALCONFIGURATION.SystemConfiguration.HandleDefectiveDevicesPolicy;
import com.peldavik.proto.GLOBALCONFIGURATION.SystemConfiguration.HealthManagerConfig;
import com.peldavik.proto.GLOBALCONFIGURATION.SystemConfiguration.RebalanceDataPolicy;
import com.peldavik.proto.GLOBALCONFIGURATION.SystemConfiguration.RegenerateUnavailableServicePolicy;
import com.peldavik.proto.GLOBALCONFIGURATION.SystemConfiguration.RestrictTime;
import com.peldavik.proto.GLOBALCONFIGURATION.SystemConfiguration.ScrubPolicy;
import com.peldavik.rpc.ErrorResponses;

import java.util.List;

public class MaintenanceConfigValidator {

    /**
     * The bounds in these three messages are the same inclusive bounds the loops in validate test.
     */
    private static final String HOUR_RESTRICTION_ERROR = "Maintenance window hour restriction must be in the range 0-23";
    private static final String WEEKDAY_RESTRICTION_ERROR = "Maintenance window day restriction must be in the range 0-6, where 0=sun, 1=mon, ..., 6=sat";
    private static final String WEEK_OF_YEAR_RESTRICTION_ERROR = "Maintenance window year restriction must be in the range 0-53";

    private static final String EMPTY_WINDOW_ERROR = "Maintenance window must not be empty";

    private static final String REBALANCE_BAND_FRACTION_ERROR = "rebalance_policy.keep_usage_within_band_fraction has to be a fraction between 0 and 1";
    private static final String FSTRIM_INTERVAL_ERROR = "fstrim_policy.interval_s has to be an integer > 0";
    private static final String CLEANUP_INTERVAL_ERROR = "cleanup_policy.interval_s has to be an integer > 0";
    private static final String SCRUB_INTERVAL_ERROR = "scrub_policy.interval_s has to be an integer > 0";
    private static final String DEFECTIVE_DEVICES_MAX_TASKS_ERROR = "handle_defective_devices_policy.limit_max_tasks has to be an integer > 0";
    private static final String REGENERATE_GRACE_PERIOD_ERROR = "replace_unavailable_devices_policy.device_unavailable_grace_period_s has to be an integer > 0";
    private static final String REGENERATE_MAX_TASKS_ERROR = "replace_unavailable_devices_policy.limit_max_tasks has to be an integer > 0";

    public static final int NO_VALUE = -1;

    private GLOBALCONFIGURATION.SystemConfiguration.HealthManagerConfig healthManagerConfig;
    
    public void setHealthManagerConfig(
               GLOBALCONFIGURATION.SystemConfiguration.HealthManagerConfig healthManagerConfig) {
        this.healthManagerConfig = healthManagerConfig;
    }

    /**
     * Works on the passed config alone and reads no instance state, so it can be called without an
     * instance. Entries are checked in list order, window by window, before any policy is looked
     * at.
     */
    public static void validate(GLOBALCONFIGURATION.SystemConfiguration.HealthManagerConfig config) {
        for (GLOBALCONFIGURATION.SystemConfiguration.RestrictTime window : (List<GLOBALCONFIGURATION.SystemConfiguration.RestrictTime>) config.getMaintenanceWindowList()) {
            // Each entry is unboxed and tested against the inclusive range 0..23, so 0 and 23 pass
            // and 24 or -1 fail.
            for (Integer hour : (List<Integer>) window.getRestrictToHoursList()) {
                int hourValue = hour;
                ErrorResponses.checkArgument(hourValue >= 0 && hourValue <= 23, HOUR_RESTRICTION_ERROR);
            }

            // Weekdays count from Sunday as 0, so Saturday is 6; 7 fails even though it is a valid
            // day in some other numberings.
            for (Integer day : (List<Integer>) window.getRestrictToWeekdaysList()) {
                int dayValue = day;
                ErrorResponses.checkArgument(dayValue >= 0 && dayValue <= 6, WEEKDAY_RESTRICTION_ERROR);
            }

            // Up to 53 is allowed because some ISO week-based years have a 53rd week.
            for (Integer week : (List<Integer>) window.getRestrictToWeekOfYearList()) {
                int weekValue = week;
                ErrorResponses.checkArgument(weekValue >= 0 && weekValue <= 53, WEEK_OF_YEAR_RESTRICTION_ERROR);
            }

            // A window is empty only when all three lists are empty. Any single entry, such as one
            // hour, makes the count non-zero and the window valid.
            int restrictionCount = window.getRestrictToHoursCount()
                    + window.getRestrictToWeekdaysCount()
                    + window.getRestrictToWeekOfYearCount();

            // isNowInWindow returns false as soon as it meets a window with no restrictions, and
            // skips any windows after it. Rejecting empty windows here keeps that from hiding
            // later windows.
            ErrorResponses.checkArgument(restrictionCount != 0,
                    EMPTY_WINDOW_ERROR);
        }

        if (config.hasRebalanceDataPolicy()) {
            GLOBALCONFIGURATION.SystemConfiguration.RebalanceDataPolicy policy = config.getRebalanceDataPolicy();
            if (policy.hasKeepUsageWithinBandFraction()) {
                float fraction = policy.getKeepUsageWithinBandFraction();
                // The range is open at 0 and closed at 1, so 0.0 fails, 1.0 passes, and 0.25
                // passes.
                ErrorResponses.checkArgument(
                 (fraction > 0.0) && (fraction <= 1.0),
                 REBALANCE_BAND_FRACTION_ERROR);
            }
        }

        if (config.hasFstrimPolicy()) {
            GLOBALCONFIGURATION.SystemConfiguration.FstrimPolicy policy = config.getFstrimPolicy();
            if (policy.hasIntervalS()) {
                // The interval is a long compared with 0L, so 0 and negative values fail and 1
                // passes.
                ErrorResponses.checkArgument(
                    policy.getIntervalS() > 0L, 
                    FSTRIM_INTERVAL_ERROR);
            }
        }

        if (config.hasCleanupPolicy()) {
            GLOBALCONFIGURATION.SystemConfiguration.CleanupPolicy policy = config.getCleanupPolicy();
            if (policy.hasIntervalS()) {
                ErrorResponses.checkArgument(
                    policy.getIntervalS() > 0L, 
                    CLEANUP_INTERVAL_ERROR);
            }
        }
        if (config.hasScrubPolicy()) {
            GLOBALCONFIGURATION.SystemConfiguration.ScrubPolicy policy = config.getScrubPolicy();
            if (policy.hasIntervalS()) {
                ErrorResponses.checkArgument(
                    policy.getIntervalS() > 0L, 
                    SCRUB_INTERVAL_ERROR);
            }
        }
        // limit_max_tasks here is compared as an int and must be at least 1.
        if (config.hasHandleDefectiveDevicesPolicy()) {
            GLOBALCONFIGURATION.SystemConfiguration.HandleDefectiveDevicesPolicy policy =
                    config.getHandleDefectiveDevicesPolicy();
            if (policy.hasLimitMaxTasks()) {
                ErrorResponses.checkArgument(
                        policy.getLimitMaxTasks() > 0,
                        DEFECTIVE_DEVICES_MAX_TASKS_ERROR);
            }
        }
        // Grace period and task limit are checked on their own, so a policy may set either one,
        // both, or neither.
        if (config.hasRegenerateUnavailableServicePolicy()) {
            GLOBALCONFIGURATION.SystemConfiguration.RegenerateUnavailableServicePolicy policy =
                    config.getRegenerateUnavailableServicePolicy();
            if (policy.hasUnavailableGracePeriodS()) {
                ErrorResponses.checkArgument(
                        policy.getUnavailableGracePeriodS() > 0L,
                        REGENERATE_GRACE_PERIOD_ERROR);
            }
            if (policy.hasLimitMaxTasks()) {
                ErrorResponses.checkArgument(
                        policy.getLimitMaxTasks() > 0,
                        REGENERATE_MAX_TASKS_ERROR);
            }
        }
    }
}
