/*
 * Defines the task.stalled_task alert for GenericAlertDefinition, using
 * ANY_GAUGE_VALUE_GREATER_ZERO_ALERT on /maintenance/task_stalled, labelled by task-id and
 * task-type.
 */
package com.peldavik.alerts2;

import com.peldavik.monitoring.MetricRegistry;

/** Alertmanager: task.stalled_task, a generic alert on /maintenance/task_stalled. */
public class TaskStuckSensorType extends GenericAlertDefinition {
  public TaskStuckSensorType(MetricRegistry store) {
    // The message names both labels; the suggested action uses no placeholder.
    super(store, "task.stalled_task",
        "Alert when maintenance tasks make no progress.",
        "Check the log of the service that runs the task; cancel the task to acknowledge.",
        "Maintenance task %(task-id)s (%(task-type)s) makes no progress.",
        AlertType.ANY_GAUGE_VALUE_GREATER_ZERO_ALERT, "/maintenance/task_stalled", new String[] {"task-id", "task-type"});
  }
}
