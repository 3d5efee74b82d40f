/*
 * Describes the deprecated-preset alert kind: its identifier, human-readable texts, and a factory
 * that builds one DeprecatedPresetSensor over the shared metric registry for each createInstance
 * call.
 */
package com.peldavik.alerts2;

import com.peldavik.constants.TimeConstant;
import com.peldavik.monitoring.MetricRegistry;

import java.util.List;
import java.util.concurrent.TimeUnit;

/** Alertmanager: using a deprecated policy preset in a policy rule. */
public class DeprecatedPresetSensorType implements SensorType {
  public static final String DEPRECATED_PRESET_ID = "policies.rules_with_deprecated_presets";

  /**
   * Three minutes, under the named key. DeprecatedPresetSensor uses it as the MetricAge bound.
   */
  static final TimeConstant DEPRECATED_PRESET_TIMEOUT =
      new TimeConstant("policies.deprecatedPresetSensorExpirationTimeout",
          3, TimeUnit.MINUTES);

  private final MetricRegistry store;

  public DeprecatedPresetSensorType(MetricRegistry store) {
    this.store = store;
  }

  @Override
  public SensorInstance createInstance(List<String> params) {
    // The params are passed through unchanged; the sensor rejects any non-empty list.
    return new DeprecatedPresetSensor(this, store, params);
  }

  @Override
  public void dispose(SensorInstance alert) {
    // Disposal is delegated entirely to the instance itself.
    alert.dispose();
  }

  @Override
  public String getIdentifier() {
    return DEPRECATED_PRESET_ID;
  }

  @Override
  public String getDescription() {
    return "Alert on policy rules using a deprecated preset.";
  }

  @Override
  public String getSuggestedAction() {
    // The %(name)s markers match the label names the sensor selects on, policy-rule and preset.
    return "Please update the policy rule with UUID %(policy-rule)s to make it use a different," +
      " non-deprecated preset or customized policies. The currently used preset with ID" +
      " %(preset)s will be removed in the future.";
  }

  @Override
  public String getMessage() {
    return "Policy rule with UUID %(policy-rule)s uses the deprecated preset with ID %(preset)s.";
  }
}
