/*
 * Builds a per-device condition like the short-read check, but takes the metric path as the
 * context parameter, so one class can watch any metric keyed by device-id. The windowed value over
 * 1800 seconds must be above zero, and the status must be ONLINE, DRAIN or REGENERATE. The two
 * parts are joined with AND.
 */
package com.peldavik.alerts2;

import com.google.common.base.Preconditions;
import com.peldavik.health.values.Comparison;
import com.peldavik.health.values.ComparisonOp;
import com.peldavik.health.values.CompositeCondition;
import com.peldavik.health.values.ConditionOperator;
import com.peldavik.health.values.DoubleConstant2;
import com.peldavik.health.values.MetricFilter;
import com.peldavik.health.values.MetricWindow;
import com.peldavik.monitoring.MetricRegistry;
import com.peldavik.proto.DIRDATAMODEL;

import java.util.List;

public class DeviceStaleStatusCheck extends AbstractSensor {

	/**
	 * The class is public but the constructor is package-private, so only this package can create
	 * instances. context is used directly as the path passed to lookup.select.
	 */
	DeviceStaleStatusCheck(SensorType type, MetricRegistry lookup, List<String> conditionArgs, String context) {
		super(type, lookup, conditionArgs);
		// No arguments are accepted; the metric is chosen through context instead.
		Preconditions.checkArgument(conditionArgs.isEmpty());

		Comparison noRecentHeartbeat =
				new Comparison(new MetricWindow(lookup.select(context, "device-id"),
						HEARTBEAT_TIMEOUT_SECONDS),
						DoubleConstant2.ZERO, ComparisonOp.GREATER);
		MetricFilter statusOneOfOnlineDrainRegenerate =
				MetricFilter.anyOf(lookup.select("/registry/device/status", "device-id"),
						DIRDATAMODEL.StorageDevice.Status.ONLINE.name(),
						DIRDATAMODEL.StorageDevice.Status.DRAIN.name(),
						DIRDATAMODEL.StorageDevice.Status.REGENERATE.name());

		registerExpression(new CompositeCondition(noRecentHeartbeat, statusOneOfOnlineDrainRegenerate,
				"device-id", ConditionOperator.AND));
	}

	// Threshold for the heartbeat failure. 30 minutes
	private static final double HEARTBEAT_TIMEOUT_SECONDS = 1800.0;
}
