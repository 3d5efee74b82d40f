/*
 * Builds a per-service condition with no arguments from three metrics read by service-uuid. It
 * fires when encryption is enabled and the keystore unlocked value is below the reported replica
 * count. The two comparisons are joined with AND.
 */
package com.peldavik.alerts2;

import com.google.common.base.Preconditions;
import com.peldavik.health.values.Comparison;
import com.peldavik.health.values.ComparisonOp;
import com.peldavik.health.values.CompositeCondition;
import com.peldavik.health.values.ConditionOperator;
import com.peldavik.health.values.DoubleConstant2;
import com.peldavik.health.values.Metric;
import com.peldavik.monitoring.MetricRegistry;

import java.util.List;

class UnlockedKeystoreRule extends AbstractSensor {

  UnlockedKeystoreRule(SensorType type, MetricRegistry lookup,
      List<String> conditionArgs) {
    super(type, lookup, conditionArgs);
    Preconditions.checkArgument(conditionArgs.isEmpty());

    Metric keyStoreUnlocked = new Metric(lookup.select("/keystore/unlocked", "service-uuid"));
    Metric reportedReplicas = new Metric(lookup.select("/registry/replica_count", "service-uuid"));
    Metric encryptionEnabled = new Metric(lookup.select("/keystore/encryption_enabled", "service-uuid"));

    // The value must be strictly above zero, so a value of 0 keeps the condition false whatever
    // the unlocked count.
    Comparison volumeEncryption =
        new Comparison(encryptionEnabled, DoubleConstant2.ZERO, ComparisonOp.GREATER);

    // With 3 replicas reported and 2 unlocked, 2 < 3 holds; once all 3 are unlocked the comparison
    // is false.
    Comparison tooFewUnlockedReplicas =
        new Comparison(keyStoreUnlocked, reportedReplicas, ComparisonOp.SMALLER);

    registerExpression(new CompositeCondition(tooFewUnlockedReplicas, volumeEncryption, "",
        ConditionOperator.AND));
  }


}
