/*
 * Describes the volume.has_too_many_checkpoint_scheduled alert and creates its sensors.
 * createInstance hands this type, the shared registry and the params to a new VolumeSensor, and
 * dispose delegates to the sensor. METRIC exposes CheckpointQueue.ENQUEUED_COUNT within the
 * package. The texts name each alert by its %(db)s and %(device-id)s placeholders.
 */
package com.peldavik.alerts2;

import com.peldavik.checkpoint.CheckpointQueue;
import com.peldavik.metrics.Metric;
import com.peldavik.monitoring.MetricRegistry;

import java.util.List;

/**
 * Sensor type for databases that have more checkpoints enqueued than the one being written; the
 * check itself is done by VolumeSensor.
 */
public class TooManyCheckpointsRule implements SensorType {
  /**
   * Returned by getIdentifier and public so the type can be referenced by identifier.
   */
  public static final String TOO_MANY_CHECKPOINTS_ID = "volume.has_too_many_checkpoint_scheduled";
  /** The checkpoints enqueued per database. */
  static final Metric METRIC = CheckpointQueue.ENQUEUED_COUNT;
  /**
   * A single registry shared by every VolumeSensor this type creates.
   */
  private final MetricRegistry store;

  public TooManyCheckpointsRule(MetricRegistry store) {
    this.store = store;
  }

  @Override
  public SensorInstance createInstance(List<String> params) {
    // params are not checked here; VolumeSensor receives them as given.
    return new VolumeSensor(this, store, params);
  }

  @Override
  public void dispose(SensorInstance sensor) {
    // Cleanup is left to the sensor instance.
    sensor.dispose();
  }

  @Override
  public String getIdentifier() {
    return TOO_MANY_CHECKPOINTS_ID;
  }

  @Override
  public String getDescription() {
    return "Alert on databases that have more than one checkpoint scheduled.";
  }

  @Override
  public String getSuggestedAction() {
    return "Check the load and health of the device and the service log for checkpoint errors.";
  }

  @Override
  public String getMessage() {
    // db and device-id are the placeholders the message expects to be filled.
    return "Database %(db)s on device %(device-id)s has more than one checkpoint scheduled.";
  }
}
