/*
 * Describes the alert for hosts where neither of the two accepted time daemons appears to run, and
 * creates a NoNtpDetectedCheck for each condition list, all sharing one metric registry. The
 * message names both the service and the host, so service-uuid and hostname must both be available
 * when it is filled.
 */
package com.peldavik.alerts2;

import com.peldavik.monitoring.MetricRegistry;

import java.util.List;

/**
 * Sensor type for hosts on which no time sync daemon was found; no condition arguments.
 */
public class NoNtpDetectedRule implements SensorType {

  public static final String ID_SERVICE_NO_NTP_DETECTED = "service.no_ntp_detected";
  private final MetricRegistry environment;

  public NoNtpDetectedRule(MetricRegistry environment) {
    this.environment = environment;
  }

  @Override
  public SensorInstance createInstance(List<String> conditions) {
    // Each call returns a fresh check bound to this rule.
    return new NoNtpDetectedCheck(this, environment, conditions);
  }

  @Override
  public void dispose(SensorInstance instance) {
    instance.dispose();
  }

  @Override
  public String getIdentifier() {
    return ID_SERVICE_NO_NTP_DETECTED;
  }

  @Override
  public String getDescription() {
    return "Alert if neither chrony nor ntpd seems to be running.";
  }

  @Override
  public String getSuggestedAction() {
    // The advice names both daemons, since the check accepts either one.
    return "Configure either chrony or ntpd, and verify its status with"
        + " chronyc tracking or ntpstat respectively. On some distributions"
        + " (newer RHEL) you may need to manually enable network management"
        + " for chrony (cmdport option).";
  }

  @Override
  public String getMessage() {
    // The second literal begins with a space, so the joined text reads "daemon on host".
    return "Service %(service-uuid)s could not detect NTP (ntpd or chronyd)"
        + " daemon on host %(hostname)s.";
  }

}
