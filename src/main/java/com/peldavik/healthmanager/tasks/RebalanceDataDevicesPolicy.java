/*
 * Decides which data devices should have data moved off them so that usage evens out across a
 * device group. evaluate checks the rebalance policy from the configuration, prepares the shared
 * retry checker, then walks the device groups and calls addRebalanceTasks on each until one yields
 * tasks. addRebalanceTasks picks devices filled above a small band around the group's average and
 * sorts them into expedited (nearly full) and normal sources. It builds one expedited task per
 * such device, or one normal task for the whole group. The retry checker is instance state, so its
 * windows carry over between evaluate calls.
 */
package com.peldavik.healthmanager.tasks;

import com.peldavik.proto.DIRDATAMODEL;
import com.peldavik.proto.GLOBALCONFIGURATION;
import com.peldavik.proto.MAINTENANCEDATAMODEL;
import com.google.common.base.Strings;
import com.peldavik.constants.BytesConstant;
import com.peldavik.constants.DoubleConstant;
import com.peldavik.constants.TimeConstant;
import com.peldavik.healthmanager.decisions.HealthAction;
import com.peldavik.healthmanager.decisions.HealthDecision;
import com.peldavik.health.maintenance.MaintenanceWindowEvaluator;
import com.peldavik.systemstate.DeviceView;
import com.peldavik.systemstate.SystemState;
import com.peldavik.systemstate.TaskSkipChecker;
import com.peldavik.health.capacity.DeviceAvailability;
import com.peldavik.health.capacity.DeviceGroupHealth;
import com.peldavik.health.capacity.DeviceUsageStats;
import com.peldavik.health.capacity.TagDeviceIndex;
import com.peldavik.proto.DIRDATAMODEL.DeviceContent.ContentType;
import com.peldavik.proto.DIRDATAMODEL.StorageDevice.HardwareType;
import com.peldavik.proto.GLOBALCONFIGURATION.SystemConfiguration.HealthManagerConfig;
import com.peldavik.proto.GLOBALCONFIGURATION.SystemConfiguration.RebalanceDataPolicy;
import com.peldavik.proto.MAINTENANCEDATAMODEL.RebalanceSettings;
import com.peldavik.proto.MAINTENANCEDATAMODEL.RebalanceSettings.Builder;
import com.peldavik.proto.MAINTENANCEDATAMODEL.TaskDescriptor;
import com.peldavik.proto.MAINTENANCEDATAMODEL.TaskType;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Rebalance data devices whose usage is outside of the desired percentage band relative to other devices.
 */
public class RebalanceDataDevicesPolicy extends HealthCheck {

	private static final String REBALANCE_DATA_DEVICES_NAME = "RebalanceDataDevices";

	/**
	 * Byte cap placed on each expedited task; the default is 50 GiB (50 * 1024^3 bytes).
	 */
	static final BytesConstant EXPEDITED_MAX_BYTES_TO_MOVE =
			new BytesConstant("healthManager.rebalanceDataDevices.expeditedMaxBytesToMove", 50 * 1024 * 1024 * 1024L);

	/**
	 * Retry window put into the checker while an expedited device is tested, so a recently run or
	 * failed task blocks an urgent device for only about a minute.
	 */
	private static final TimeConstant EXPEDITED_GRACE_PERIOD =
			new TimeConstant("healthManager.rebalanceDataDevices.expeditedGracePeriodOverride", 1L, TimeUnit.MINUTES);

	/** Safety margin around the average device usage, given as fraction */
	private static final DoubleConstant SAFETY_BAND_FRACTION =
			new DoubleConstant("healthManager.rebalanceDataDevices.safetyBandFraction", 0.005);

	/**
	 * Detected disk types that use the SSD fill threshold; any other type uses the HDD threshold.
	 */
	private static final Collection<DIRDATAMODEL.StorageDevice.HardwareType> SSD_DISK_TYPES = Collections
			.unmodifiableSet(EnumSet.of(DIRDATAMODEL.StorageDevice.HardwareType.SOLID_STATE_DISK,
					DIRDATAMODEL.StorageDevice.HardwareType.SOLID_STATE_DISK_NVME));

	/**
	 * Fill fraction at or above which an SSD device is handled by the expedited procedure; the
	 * default is 0.80.
	 */
	private static final DoubleConstant SSD_FILL_THRESHOLD =
			new DoubleConstant("healthManager.rebalanceDataDevices.expeditedProcedureFillThreshold", 0.80);

	/**
	 * Fill fraction at or above which a non-SSD device is handled by the expedited procedure; the
	 * default is 0.90.
	 */
	private static final DoubleConstant HDD_FILL_THRESHOLD =
			new DoubleConstant("healthManager.rebalanceDataDevices.expeditedProcedureFillThreshold", 0.90);

	/**
	 * Read once when the policy is built, so later changes to the constant do not reach an
	 * existing instance.
	 */
	private final float safetyBand = (float) SAFETY_BAND_FRACTION.get();
	private final long maxBytesToMove = EXPEDITED_MAX_BYTES_TO_MOVE.get();

	/**
	 * Shared across calls and groups; its windows and minimum priority are changed for expedited
	 * devices and restored afterwards.
	 */
	private final TaskSkipChecker retryState;
	/**
	 * Field initializers run before the constructor body, so this priority is already set when
	 * retryState is created.
	 */
	private final int taskPriority = HealthAction.REBALANCE_TASK_PRIORITY.get();

	public RebalanceDataDevicesPolicy() {
		this.retryState = new TaskSkipChecker(MAINTENANCEDATAMODEL.TaskType.REBALANCE_DATA_DEVICE, this.taskPriority);
	}

	@Override
	public String getName() {
		return REBALANCE_DATA_DEVICES_NAME;
	}

	/**
	 * Returns null when the policy is off, the band is invalid or no device needs work; otherwise
	 * it returns a decision holding every task built for one group.
	 */
	@Override
	public HealthDecision evaluate(long systemTimeNow, SystemState systemState, DeviceGroupHealth deviceGroupHealth,
								 GLOBALCONFIGURATION.SystemConfiguration.HealthManagerConfig systemConfig) {
		GLOBALCONFIGURATION.SystemConfiguration.RebalanceDataPolicy globalConfig = systemConfig.getRebalanceDataPolicy();

		if (!globalConfig.getEnable()) {
			log("--> Skipped: Disabled");
			return null;
		}

		float globalBalancingBand = globalConfig.getKeepUsageWithinBandFraction();

		// globalBalancingBand has to be between 0 and 1, exclusively, and at least twice the safety band
		if (0f >= globalBalancingBand || globalBalancingBand >= 1f
				|| globalBalancingBand < 2 * this.safetyBand) {
			log("--> Skipped: Invalid balancing band value of " + globalBalancingBand * 100 + "% [safety margin: "
					+ 2 * this.safetyBand * 100 + "%]");
			return null;
		}

		long retrySuccessPeriodMs = 1000L * globalConfig.getRetrySuccessfulPeriodS();
		long retryFailedPeriodMs = 1000L * globalConfig.getRetryFailedPeriodS();

		// A period of zero or less skips the call, so the checker keeps the window it already
		// holds, which may come from an earlier evaluate call.
		if (retrySuccessPeriodMs > 0) {
			this.retryState.withFinishedWindow(retrySuccessPeriodMs);
		}

		if (retryFailedPeriodMs > 0) {
			this.retryState.withFailedWindow(retryFailedPeriodMs);
		}

		this.retryState.setCurrentTime(systemTimeNow);

		// Deferral holds back only normal tasks. Expedited devices are still submitted outside the
		// maintenance window.
		boolean submitAsDeferred = globalConfig.getRestrictToMaintenanceWindow()
				&& MaintenanceWindowEvaluator.isDeferredUntilWindow(systemConfig);

		Collection<HealthAction> actions = new ArrayList<>();

		List<TagDeviceIndex> groupsToCheck = deviceGroupHealth.getGroups();

		// With exactly one group it is checked whatever its tags. With several groups, untagged
		// ones are skipped and the loop stops at the first group that adds tasks. With no groups
		// nothing is checked and null is returned.
		if (groupsToCheck.size() != 1) {
			// Iterate over the tagged groups until a rebalancing is started or all groups have been checked
			for (TagDeviceIndex ti : groupsToCheck) {
				if (!ti.getFirstTagSet().isEmpty()) {
					if (addRebalanceTasks(deviceGroupHealth, systemState, ti, globalBalancingBand, actions,
							submitAsDeferred))
						break;
				}
			}
		}
		else {
			addRebalanceTasks(deviceGroupHealth, systemState, groupsToCheck.get(0), globalBalancingBand, actions,
					submitAsDeferred);
		}

		if (actions.isEmpty()) {
			log("--> Skipped: No data device rebalance necessary");
			return null;
		}
		else {
			HealthDecision result =
					new HealthDecision(REBALANCE_DATA_DEVICES_NAME, actions.toArray(new HealthAction[actions.size()]));

			log("--> Decision: " + result);

			return result;
		}
	}

	/**
	 * Returns true only when it added at least one task to actions, which ends the group loop in
	 * evaluate.
	 */
	private boolean addRebalanceTasks(DeviceGroupHealth deviceGroupHealth,
									  SystemState systemState,
									  TagDeviceIndex ti,
									  float globalBalancingBand,
									  Collection<HealthAction> actions,
									  boolean submitAsDeferred) {
        DeviceUsageStats deviceStats = ti.statsByAvailability.get(DeviceAvailability.ONLINE_AVAILABLE);
        if (deviceStats == null) {
            log("No ONLINE and available devices for tags '" + ti.getFirstTagSet() + "'");
            return false;
        }

		// A single device has nothing to balance against.
		if (deviceStats.getDeviceCount() < 2) {
			log("No rebalance advised for tags'" + ti.getFirstTagSet() + ", not enough devices");
			return false;
		}

        // The average is computed from whole gigabytes, so any remainder below 1 GiB is dropped
        // before the ratio is taken.
        long usedCapacityGB = deviceStats.getUsedCapacity() / 1073741824L;
        long totalCapacityGB = deviceStats.getTotalCapacity() / 1073741824L;

		float minUsage = deviceStats.minUsage;
		float maxUsage = deviceStats.maxUsage;

		// true if no rebalancing is necessary
		boolean isBalanced = maxUsage - globalBalancingBand < 0f || minUsage + globalBalancingBand > 1f
				|| maxUsage - minUsage < globalBalancingBand;

		float avgUsage = ratio(usedCapacityGB, totalCapacityGB);

		// Restrict data rebalancing to the safety band around the average device usage of this group.
		float upperBand = clampFraction(roundFraction(avgUsage + this.safetyBand));
		float lowerBand = clampFraction(roundFraction(avgUsage - this.safetyBand));

		assert upperBand > lowerBand;

		Collection<Long> normalTaskRestrictToDevices = new ArrayList<>();
		Collection<Long> expeditedTaskRestrictToDevices = new ArrayList<>();

		BitSet deviceIds = ti.getDeviceIds();

		for (int nextDeviceId = deviceIds.nextSetBit(0);
			 nextDeviceId >= 0;
			 nextDeviceId = deviceIds.nextSetBit(nextDeviceId + 1)) {

			DeviceView dv = systemState.getDevice(nextDeviceId);

			boolean usable = dv.isOnlineContentUsable(DIRDATAMODEL.DeviceContent.ContentType.DATA_DEVICE);

			// We don't want to pull data of devices that don't have data
			boolean inUse = dv.hasContentInUse(DIRDATAMODEL.DeviceContent.ContentType.DATA_DEVICE);

			// Devices that are unusable, empty of data or defective are never chosen as sources.
			if (!usable || !inUse || dv.isDefective()) {
				continue;
			}

			float fillRate = ratio(dv.getTotalUsedBytes(), dv.getDeviceCapacity());

			// Only devices filled above the upper band become sources. Devices at or below the
			// average plus the margin are left alone.
			if (fillRate <= upperBand) {
				continue;
			}

			boolean expeditedProcedure = fillRate >= (SSD_DISK_TYPES.contains(dv.getDetectedDiskType())
					? SSD_FILL_THRESHOLD.get()
					: HDD_FILL_THRESHOLD.get());

			long previousFinishedWindow = 0L;
			long previousFailedWindow = 0L;
			int previousMinPriority = 0;
			// A continue inside try still runs the finally block, so the expedited overrides are
			// undone on every path out of an iteration.
			try {
				if (expeditedProcedure) {
					previousFinishedWindow = this.retryState.swapFinishedWindow(EXPEDITED_GRACE_PERIOD.getInMs());
					previousFailedWindow = this.retryState.swapFailedWindow(EXPEDITED_GRACE_PERIOD.getInMs());
					previousMinPriority = this.retryState.swapMinPriority(HealthAction.EXPEDITED_TASK_PRIORITY.get());
					log("Device %d at %.2f%% usage. Expedited procedure advised.", dv.getDeviceId(), fillRate * 100);
				} else if (submitAsDeferred) {
					// Do not submit yet, but wait for the next maintenance window
					continue;
				}

				// A non-empty message means the checker rules this device out for now, for example
				// because of a recent task, and the device is skipped.
				String presubmitMsg = dv.getPresubmitMessage(this.retryState);
				if (!Strings.isNullOrEmpty(presubmitMsg)) {
					log(presubmitMsg);
					continue;
				}
			} finally {
				if (expeditedProcedure) {
					// Restore the regular retry windows and priority
					this.retryState.swapFinishedWindow(previousFinishedWindow);
					this.retryState.swapFailedWindow(previousFailedWindow);
					this.retryState.swapMinPriority(previousMinPriority);
				}
			}

			if (expeditedProcedure) {
				expeditedTaskRestrictToDevices.add(dv.getDeviceId());
			} else {
				normalTaskRestrictToDevices.add(dv.getDeviceId());
			}
		}

		MAINTENANCEDATAMODEL.RebalanceSettings.Builder reb = MAINTENANCEDATAMODEL.RebalanceSettings.newBuilder();

		// Usage bands become free-space bounds. For bands 0.6284 and 0.6184 this gives a lower
		// free-space bound of 0.3716 and an upper bound of 0.3816.
		reb.setFreeSpaceLowerBoundaryFraction(roundFraction(1 - upperBand));
		reb.setFreeSpaceUpperBoundaryFraction(roundFraction(1 - lowerBand));

		// Expedited devices are handled before the balance test, so they get tasks even when the
		// group counts as balanced.
		if (!expeditedTaskRestrictToDevices.isEmpty()) {
			reb.setMaxBytesToMove(this.maxBytesToMove);

			// Each expedited device gets its own task restricted to that one device, each carrying
			// the byte cap.
			for (long deviceId : expeditedTaskRestrictToDevices) {
				MAINTENANCEDATAMODEL.TaskDescriptor expeditedRebalanceTask =
						MAINTENANCEDATAMODEL.TaskDescriptor.newBuilder()
								.setTaskType(MAINTENANCEDATAMODEL.TaskType.REBALANCE_DATA_DEVICES)
								.setTaskPriority(HealthAction.EXPEDITED_TASK_PRIORITY.get())
								.setRebalanceSettings(reb)
								.addRestrictToDevices(deviceId)
								.build();
				String expeditedTaskDescription = String.format("REBALANCE on tags %s for %d devices under expedited procedure", ti.getFirstTagSet(),
						expeditedTaskRestrictToDevices.size());

				actions.add(new HealthAction(expeditedRebalanceTask, expeditedTaskDescription));
			}
			log("Starting expedited rebalance task on tags %s: min: %.2f%%, width: %.2f%%, max: %.2f%%", ti.getFirstTagSet(),
					minUsage * 100, globalBalancingBand * 100, maxUsage * 100);
			return true;
		}

		// A balanced group gets no normal task, even if some devices sit above the upper band.
		if (isBalanced) {
			log(String.format("Devices with tags %s are balanced: min: %.2f%%, width: %.2f%%, max: %.2f%%", ti.getFirstTagSet(),
					minUsage * 100, globalBalancingBand * 100, maxUsage * 100));
			return false;
		}

		if (!normalTaskRestrictToDevices.isEmpty()) {
			// The settings builder is shared, so the cap is cleared to make sure the single normal
			// task carries no byte limit.
			reb.clearMaxBytesToMove();

			MAINTENANCEDATAMODEL.TaskDescriptor normalRebalanceTask = MAINTENANCEDATAMODEL.TaskDescriptor
					.newBuilder()
					.setTaskType(MAINTENANCEDATAMODEL.TaskType.REBALANCE_DATA_DEVICES)
					.setTaskPriority(this.taskPriority)
					.setRebalanceSettings(reb)
					.addAllRestrictToDevices(normalTaskRestrictToDevices)
					.build();

			String normalDescription = String.format("REBALANCE on tags %s for %d devices", ti.getFirstTagSet(),
					normalTaskRestrictToDevices.size());

			actions.add(new HealthAction(normalRebalanceTask, normalDescription));
			log("Starting normal rebalance task on tags %s: min: %.2f%%, width: %.2f%%, max: %.2f%%", ti.getFirstTagSet(),
					minUsage * 100, globalBalancingBand * 100, maxUsage * 100);
			return true;
		}
		return false;
	}

	/**
	 * Returns a ratio as float rounded to 4 decimal places
	 */
  private static float ratio(float dividend, float divisor) {
	  // The float arguments take longs from callers; a zero divisor gives NaN or infinity before
	  // rounding.
	  return roundFraction(dividend / divisor);
  }

	/**
	 * Returns the given floating point {@code fraction} rounded to 4 decimal places,
	 * e.g. 0.915236f -> 0.9152f
	 */
  private static float roundFraction(float fraction) {
	  // Math.round on a float returns an int, so values above roughly 214748 overflow; fractions
	  // in the 0 to 1 range are well within that limit.
	  return Math.round(fraction * 10000.0f) / 10000.0f;
  }

	/**
	 * Returns the given floating point {@code bounded} clamped to [0.0, 1.0]
	 */
  private static float clampFraction(float bounded) {
	  // Keeps the band limits inside the valid fraction range when the average sits within the
	  // safety band of 0 or 1.
	  return Math.min(1f, Math.max(0f, bounded));
  }
}
