/*
 * Builds a per-device sensor that counts SMART failure indicators and fires when the count reaches
 * a threshold. The constructor selects five SMART metrics by device-id and wraps them in an
 * IndicatorCount. It then compares that count with the single argument using GREATER_OR_EQUAL. For
 * each evaluation, IndicatorCount rebuilds a shared map with one entry per device, counting how
 * many indicators are above zero.
 */
package com.peldavik.alerts2;

import com.google.common.base.Preconditions;
import com.peldavik.health.values.Comparison;
import com.peldavik.health.values.ComparisonOp;
import com.peldavik.health.values.DoubleConstant2;
import com.peldavik.health.values.ValueFilter;
import com.peldavik.monitoring.AttributeSelection;
import com.peldavik.monitoring.MetricRegistry;
import com.peldavik.monitoring.MetricSample;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Fires per device whose number of nonzero SMART failure indicators reaches the threshold (the
 * one argument).
 */
class SmartFailureSensor extends AbstractSensor {

    /**
     * Every indicator is selected by this label, so the five selections are keyed by device-id.
     */
    private static final String DEVICE_ID = "device-id";

    /**
     * Order does not matter: each indicator adds at most one to a device's count, so the count
     * ranges from 0 to 5.
     */
    private static final String[] INDICATORS = {
        "/device/smart/reallocated_sector_ct",
        "/device/smart/reported_uncorrect",
        "/device/smart/command_timeout",
        "/device/smart/current_pending_sector",
        "/device/smart/offline_uncorrectable"};

    SmartFailureSensor(SensorType type, MetricRegistry registry, List<String> arguments) {
        super(type, registry, arguments);
        // Exactly one argument is required, the threshold; any other count throws
        // IllegalArgumentException.
        Preconditions.checkArgument(arguments.size() == 1);
        List<AttributeSelection> indicators = new ArrayList<>();
        for (String metric : INDICATORS) {
            // One selection per metric, all made with the same device-id label.
            indicators.add(registry.select(metric, DEVICE_ID));
        }
        // Long.parseLong throws NumberFormatException for a non-integer threshold. Example: with
        // threshold 2 and a device showing reallocated 3, timeouts 1 and the rest 0, the count is
        // 2 and 2 >= 2 fires.
        registerExpression(new Comparison(new IndicatorCount(indicators),
                new DoubleConstant2(Long.parseLong(arguments.get(0))), ComparisonOp.GREATER_OR_EQUAL));
    }

    /** Per device, the number of the given selections whose value is above zero. */
    static class IndicatorCount extends ValueFilter {
        /**
         * The five device-id selections from the constructor, evaluated in list order.
         */
        private final List<AttributeSelection> indicators;

        IndicatorCount(List<AttributeSelection> indicators) {
            // There is no wrapped input; the counts come only from the selections held here.
            super(null);
            this.indicators = indicators;
        }

        @SuppressWarnings("unchecked")
        @Override
        public synchronized Map evaluate() {
            // latestData is reused across calls, so clearing it drops devices that no indicator
            // reports any more. Together with synchronized, this keeps two callers from mixing
            // their counts.
            latestData.clear();
            for (AttributeSelection indicator : indicators) {
                for (Object o : indicator.evaluate().entrySet()) {
                    Map.Entry<String, MetricSample> entry = (Map.Entry<String, MetricSample>) o;
                    Object value = entry.getValue().getValue();
                    // Non-numeric samples are skipped entirely, so they neither create a device
                    // entry nor count.
                    if (!(value instanceof Number)) {
                        continue;
                    }
                    // Counts are merged by the map key of each selection's result.
                    MetricSample count = latestData.get(entry.getKey());
                    if (count == null) {
                        // The first numeric sample for a device seeds its entry through copy() and
                        // is then set to 0, so a device whose indicators are all zero still gets
                        // an entry with count 0.
                        count = entry.getValue().copy();
                        count.setValue(0d);
                        latestData.put(entry.getKey(), count);
                    }
                    // Only strictly positive values count; a 0 or a negative reading adds nothing.
                    if (((Number) value).doubleValue() > 0) {
                        count.setValue(((Number) count.getValue()).doubleValue() + 1);
                    }
                }
            }
            // Returns the shared map itself, which the next evaluate call clears and refills.
            return latestData;
        }

        @Override
        public String describe() {
            // Describes the count rule for display; it does not include the threshold.
            return "IndicatorCount[>0]";
        }
    }
}
