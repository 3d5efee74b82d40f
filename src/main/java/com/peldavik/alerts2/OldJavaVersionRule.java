/*
 * Alert type for services whose Java version is not the recommended one. It keeps the
 * MetricRegistry, returns the identifier and texts, and creates a JavaVersionCheck for each
 * condition list, which carries out the evaluation.
 */
package com.peldavik.alerts2;

import com.peldavik.monitoring.MetricRegistry;

import java.util.List;

/**
 * A condition that fires if a service reports an old Java version.
 */
public class OldJavaVersionRule implements SensorType {
  public static final String ID_SERVICE_OLD_JAVA_VERSION = "service.old_java_version";

  /**
   * This constant is package-visible, so other classes in the package can read it. The suggested
   * action and message write 21 as literal text, so changing this value does not change them.
   */
  static final String JAVA_RECOMMENDED_VERSION = "21";
  private final MetricRegistry environment;

  public OldJavaVersionRule(MetricRegistry environment) {
    this.environment = environment;
  }

  @Override
  public String getIdentifier() {
    return ID_SERVICE_OLD_JAVA_VERSION;
  }

  @Override
  public String getDescription() {
    return "Alert if service is not running on a recommended Java version.";
  }

  @Override
  public String getSuggestedAction() {
    return "Install Java 21 on the reported host and set JAVA_HOME/alternatives appropriately. Then restart the service.";
  }

  @Override
  public String getMessage() {
    return "Service %(service-uuid)s on %(hostname)s is running on an older Java version. Examplecorp recommends using Java 21 for optimal performance and compatibility.";
  }

  @Override
  public SensorInstance createInstance(List<String> conditions) {
    // The conditions pass through unchanged; JavaVersionCheck decides what they must contain.
    return new JavaVersionCheck(this, environment, conditions);
  }

  @Override
  public void dispose(SensorInstance check) {
    check.dispose();
  }
}
