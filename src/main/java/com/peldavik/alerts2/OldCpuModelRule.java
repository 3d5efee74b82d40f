/*
 * Supplies the identifier and wording of the old-CPU alert and makes a new OldCpuModelCheck for
 * each condition list, all using the same metric registry. This class does not decide which models
 * count as old; the check does.
 */
package com.peldavik.alerts2;

import com.peldavik.monitoring.MetricRegistry;

import java.util.List;

/**
 * Sensor type for services running on CPU models listed in the check; no condition arguments.
 */
public class OldCpuModelRule implements SensorType {

  public static final String ID_SERVICE_OLD_CPU_MODEL = "service.old_cpu_model";
  private final MetricRegistry environment;

  public OldCpuModelRule(MetricRegistry environment) {
    this.environment = environment;
  }

  @Override
  public SensorInstance createInstance(List<String> conditions) {
    return new OldCpuModelCheck(this, environment, conditions);
  }

  @Override
  public void dispose(SensorInstance instance) {
    instance.dispose();
  }

  @Override
  public String getIdentifier() {
    return ID_SERVICE_OLD_CPU_MODEL;
  }

  @Override
  public String getDescription() {
    return "Alert on old CPU models.";
  }

  @Override
  public String getSuggestedAction() {
    return "This CPU model is not suitable to run a production cluster on.";
  }

  @Override
  public String getMessage() {
    // Only service-uuid is substituted, so the text names the service but not its host.
    return "Service %(service-uuid)s reported running on an old CPU model.";
  }

}
