/*
 * Combines three independent signals into one traffic-light level: health manager state, number of
 * devices that need action, and alert counts. Each setter updates only its own field.
 * getOverallLevel picks the worst of the three, except that an unknown health state (GRAY)
 * overrides everything.
 */
package com.peldavik.ui.webconsole.client.ui.mainpage;

import com.peldavik.ui.webconsole.client.ui.alerts.AlertsCounter;
import com.peldavik.ui.webconsole.shared.healthmanager.HealthManagerStatus;

public class SystemStateReporter {

  public enum SystemStateLevel {
    GREEN, YELLOW, RED, GRAY
  }

  /**
   * All three levels start GREEN, so a fresh reporter reports GREEN until a setter lowers it.
   */
  private SystemStateLevel healthLevel = SystemStateLevel.GREEN;
  private SystemStateLevel deviceActionLevel = SystemStateLevel.GREEN;
  private SystemStateLevel alertsLevel = SystemStateLevel.GREEN;

  /**
   * null maps to GRAY, DEGRADED to YELLOW and HEALTHY to GREEN. Any other constant throws, so this
   * setter never produces RED.
   */
  public void setHealth(HealthManagerStatus.SystemHealth systemHealth) {
    if(systemHealth == null) {
      healthLevel = SystemStateLevel.GRAY;
    } else {
      switch (systemHealth) {
        case DEGRADED:
          healthLevel = SystemStateLevel.YELLOW;
          break;
        case HEALTHY:
          healthLevel = SystemStateLevel.GREEN;
          break;
        default:
          throw new IllegalArgumentException(
              "Unknown system health: " + systemHealth);
      }
    }
  }

  public void setActionableDevices(int numActionDevices) {
    // Zero or negative counts both count as GREEN.
    deviceActionLevel = numActionDevices > 0 ? SystemStateLevel.YELLOW
        : SystemStateLevel.GREEN;
  }

  /**
   * The checks run in order of rising severity, so the last one that matches wins. For example,
   * warn=2 and error=1 first sets YELLOW and then RED. A null counter throws NullPointerException
   * on the first call.
   */
  public void setAlerts(AlertsCounter alertsCounter) {

    if (alertsCounter.getWarnAlerts() == 0
        && alertsCounter.getErrorAlerts() == 0) {
      alertsLevel = SystemStateLevel.GREEN;
    }
    if (alertsCounter.getWarnAlerts() > 0) {
      alertsLevel = SystemStateLevel.YELLOW;
    }
    if (alertsCounter.getErrorAlerts() > 0) {
      alertsLevel = SystemStateLevel.RED;
    }
  }

  /**
   * GRAY health short-circuits. Otherwise RED beats YELLOW, which beats GREEN. For example, health
   * GREEN, devices YELLOW and alerts RED give RED.
   */
  public SystemStateLevel getOverallLevel() {
    if (healthLevel == SystemStateLevel.GRAY)
      return SystemStateLevel.GRAY;
    
    SystemStateLevel overall = SystemStateLevel.GREEN;

    if (healthLevel == SystemStateLevel.RED
        || deviceActionLevel == SystemStateLevel.RED
        || alertsLevel == SystemStateLevel.RED) {
      overall = SystemStateLevel.RED;
    } else if (healthLevel == SystemStateLevel.YELLOW
        || deviceActionLevel == SystemStateLevel.YELLOW
        || alertsLevel == SystemStateLevel.YELLOW) {
      overall = SystemStateLevel.YELLOW;
    }

    return overall;
  }

  public SystemStateLevel getHealthLevel() {
    return healthLevel;
  }

  public SystemStateLevel getDeviceActionLevel() {
    return deviceActionLevel;
  }

  public SystemStateLevel getAlertsLevel() {
    return alertsLevel;
  }
}
