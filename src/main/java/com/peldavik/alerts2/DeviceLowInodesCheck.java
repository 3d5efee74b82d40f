/*
 * Builds a per-device alert condition that fires when the share of free inodes falls below a
 * percentage given as the single condition argument. The constructor assembles the expression once
 * and hands it to registerExpression. Two sanity comparisons require free inodes to be zero or
 * more and the total to be above zero. These are joined by AND with the ratio test, all keyed by
 * device-id.
 */
package com.peldavik.alerts2;

import com.google.common.base.Preconditions;
import com.peldavik.health.values.Comparison;
import com.peldavik.health.values.ComparisonOp;
import com.peldavik.health.values.CompositeCondition;
import com.peldavik.health.values.ConditionOperator;
import com.peldavik.health.values.ArithmeticOp;
import com.peldavik.health.values.DoubleConstant2;
import com.peldavik.health.values.MetricArithmetic;
import com.peldavik.monitoring.MetricRegistry;

import java.util.List;

class DeviceLowInodesCheck extends AbstractSensor {

	DeviceLowInodesCheck(SensorType type, MetricRegistry lookup, List<String> conditionArgs) {
		super(type, lookup, conditionArgs);
		Preconditions.checkArgument(conditionArgs.size() == 1);

		// The argument is a percentage turned into a ratio, so "10" becomes 0.1 and a device with
		// 50 free of 1000 total inodes (0.05) matches. A non-numeric argument makes parseDouble
		// throw NumberFormatException.
		double freeInodesThreshold = Double.parseDouble(
				conditionArgs.get(0)) / 100.0;
		Comparison freeInodesRatioBelowThreshold = new Comparison(
				new MetricArithmetic(lookup.select("/device/free_inodes", "device-id"),
						lookup.select("/device/total_inodes", "device-id"), ArithmeticOp.DIVIDE),
				new DoubleConstant2(freeInodesThreshold), ComparisonOp.SMALLER);
		Comparison sanityCheckFreeInodes = new Comparison(lookup.select("/device/free_inodes", "device-id"),
				DoubleConstant2.ZERO, ComparisonOp.GREATER_OR_EQUAL);
		Comparison sanityCheckTotalInodes = new Comparison(lookup.select("/device/total_inodes", "device-id"),
				DoubleConstant2.ZERO, ComparisonOp.GREATER);

		CompositeCondition putInodeCheckStuffTogether =
				new CompositeCondition(sanityCheckFreeInodes, sanityCheckTotalInodes,
						"device-id", ConditionOperator.AND);
		CompositeCondition moreStuffTogether =
				new CompositeCondition(putInodeCheckStuffTogether, freeInodesRatioBelowThreshold,
						"device-id", ConditionOperator.AND);
		registerExpression(moreStuffTogether);

	}

}
