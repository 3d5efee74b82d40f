/*
 * Tallies alerts in five separate int counters. Callers either start from zero and increment one
 * alert at a time, or seed every value through the full constructor. Only the three active
 * severities make up the combined active count; silenced and acknowledged alerts are kept apart
 * from it.
 */
package com.peldavik.ui.webconsole.client.ui.alerts;

public class AlertsCounter {
  private int activeInfoAlerts;
  private int activeWarnAlerts;
  private int activeErrorAlerts;
  private int silencedAlerts;
  private int acknowledgedAlerts;

  /**
   * Leaves every counter at zero, ready for the increment methods.
   */
  public AlertsCounter() {
    super();
  }

  public AlertsCounter(int activeInfoAlerts, int activeWarnAlerts, int activeErrorAlerts,
                       int silencedAlerts, int acknowledgedAlerts) {
    this.activeInfoAlerts = activeInfoAlerts;
    this.activeWarnAlerts = activeWarnAlerts;
    this.activeErrorAlerts = activeErrorAlerts;
    this.silencedAlerts = silencedAlerts;
    this.acknowledgedAlerts = acknowledgedAlerts;
  }

  public void incrementActiveInfoAlert() {
    activeInfoAlerts++;
  }

  public void incrementActiveWarnAlert() {
    activeWarnAlerts++;
  }

  public void incrementActiveErrorAlert() {
    activeErrorAlerts++;
  }
  
  public void incrementSilencedAlert() {
    silencedAlerts++;
  }
  
  public void incrementAcknowledgedAlert() {
    acknowledgedAlerts++;
  }

  public int getInfoAlerts() {
    return activeInfoAlerts;
  }

  public int getWarnAlerts() {
    return activeWarnAlerts;
  }

  public int getErrorAlerts() {
    return activeErrorAlerts;
  }
  
  public int getSilencedAlerts() {
    return silencedAlerts;
  }

  public int getAcknowledgedAlerts() {
    return acknowledgedAlerts;
  }

  /**
   * Counts only active info, warn and error alerts. With 2 info, 1 warn and 0 error plus 5
   * silenced, the result is 3.
   */
  public int getAllActiveAlertsCount() {
    return activeInfoAlerts + activeWarnAlerts + activeErrorAlerts;
  }
}
