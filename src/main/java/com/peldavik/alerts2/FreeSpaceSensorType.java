/*
 * Describes the low-logging-space alert and builds a FreeSpaceSensor over the shared store,
 * passing through its one parameter, a byte threshold. The sensor fires for a service whose free
 * space lies strictly between zero and that threshold. For example, with a threshold of 1000000, a
 * reading of 500000 fires, while 0 or 1000000 does not.
 */
package com.peldavik.alerts2;

import com.peldavik.monitoring.MetricRegistry;

import java.util.List;

public class FreeSpaceSensorType implements SensorType {
  public static final String FREE_SPACE_ID = "service.free_space";

  private final MetricRegistry store;

  public FreeSpaceSensorType(MetricRegistry store) {
    this.store = store;
  }

  @Override
  public SensorInstance createInstance(List<String> params) {
    // A missing or non-numeric threshold makes the sensor constructor throw, so creating the
    // instance fails here.
    return new FreeSpaceSensor(this, store, params);
  }

  @Override
  public void dispose(SensorInstance alert) {
    alert.dispose();
  }

  @Override
  public String getIdentifier() {
    return FREE_SPACE_ID;
  }

  @Override
  public String getDescription() {
    // The %(0) placeholder refers to the first parameter, the threshold in bytes.
    return "Alert on services that have less than %(0)b free space for logging";
  }

  @Override
  public String getSuggestedAction() {
    return
  "Make sure that the logging partition at %(hostname)s has enough free space. If you still"
      + " log to /var/log/examplefs/.., consider only logging to journald by removing"
      + " 'logging.file_name=...' from all service configs.";
  }

  @Override
  public String getMessage() {
    return "Service %(service-uuid)s has insufficient free space for logging";
  }
}
