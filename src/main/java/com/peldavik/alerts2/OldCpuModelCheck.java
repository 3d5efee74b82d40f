/*
 * Builds a per-service condition with no arguments. It matches the reported CPU model name against
 * four AMD model strings with MetricFilter.anyOf, and registers that filter directly as the alert
 * expression.
 */
package com.peldavik.alerts2;

import com.google.common.base.Preconditions;
import com.peldavik.health.values.MetricFilter;
import com.peldavik.monitoring.AttributeSelection;
import com.peldavik.monitoring.MetricRegistry;

import java.util.List;

class OldCpuModelCheck extends AbstractSensor {
  OldCpuModelCheck(SensorType type, MetricRegistry lookup, List<String> conditionArgs) {
    super(type, lookup, conditionArgs);
    // Any argument makes checkArgument throw. The model list is fixed in code, so covering another
    // model means adding a string to the anyOf call.
    Preconditions.checkArgument(conditionArgs.isEmpty());
    AttributeSelection cpuModel = lookup.select("/server/cpuinfo/model_name", "service-uuid");

    // Look for following models/prefixes:
    // - AMD Phenom(tm)
    // - AMD Athlon(tm)
    // - AMD Opteron(TM)
    // - AMD FX(tm)

    registerExpression(
        MetricFilter.anyOf(cpuModel,
            "AMD Phenom(tm)",
            "AMD Athlon(tm)",
            "AMD Opteron(TM)",
            "AMD FX(tm)"
            ));
  }

}
