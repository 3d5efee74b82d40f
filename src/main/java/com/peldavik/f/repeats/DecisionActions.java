package com.peldavik.f.repeats;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.peldavik.alerts.NotificationSender;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.healthmanager.decisions.DeviceAction;
import com.peldavik.healthmanager.decisions.HealthDecision;
import com.peldavik.proto.DIRDATAMODEL.AuditEvent.SubjectType;
import com.peldavik.proto.NOTIFICATIONSDATAMODEL.Severity;
import com.peldavik.systemstate.DeviceView;
import com.peldavik.systemstate.TaskRecord;

import java.util.Collection;
import java.util.List;

/**
 * What the health manager tells the administrators after its changes are committed: devices that
 * became defective, defective or unusable devices that are now empty, and maintenance tasks that
 * found files with errors. Each goes out as one notification of the health manager through the
 * notification rules.
 */
public class DecisionActions {

    private final NotificationSender notifications;

    public DecisionActions(NotificationSender notifications) {
        this.notifications = notifications;
    }

    /** Defective devices that are now empty: they can be replaced. */
    void applyDefectiveDevices(List<DeviceView> devices) {
        // A warning: the devices are empty but still need replacing.
        send(Severity.WARN, "Defective devices are empty", "Replace the devices.", SubjectType.DEVICE,
                devices(devices, "defective and empty, status "));
    }

    /** Drained, decommissioned or regenerated devices that are now empty: they can be removed. */
    void applyUnusableDevices(List<DeviceView> devices) {
        // Only informational, unlike the defective case: the devices are empty and just unused.
        send(Severity.INFO, "Unused devices are empty", "Remove the devices or put them back in use.",
                SubjectType.DEVICE, devices(devices, "empty, status "));
    }

    /** Tasks of the last round that found files with errors. */
    void applyErroredRecords(Collection<TaskRecord> records) {
        // An empty collection is still sent, as a notification without subjects.
        ImmutableList.Builder<ImmutableMap<String, String>> entities = ImmutableList.builder();
        for (TaskRecord record : records) {
            // The entity id is the task id, e.g. details "<type> found 3 files with errors".
            entities.add(HealthManagerNotification.entity("task", String.valueOf(record.getId()),
                    record.getTaskType() + " found " + record.getNewFileWithErrorCount() + " files with errors"));
        }
        send(Severity.WARN, "Maintenance tasks found files with errors", "Check the tasks' file errors.",
                SubjectType.TASK, entities.build());
    }

    /** Devices the decision marked defective. */
    void applyDeviceDefects(List<DeviceAction> actions, HealthDecision decision) {
        ImmutableList.Builder<ImmutableMap<String, String>> entities = ImmutableList.builder();
        for (DeviceAction action : actions) {
            // The audit details are bytes, read here as UTF-8 text.
            entities.add(HealthManagerNotification.entity("device", Long.toString(action.getDeviceId()),
                    "defective: " + action.getAuditDetails().toStringUtf8()));
        }
        // The decision name is part of the title, so each decision gives its own target id.
        send(Severity.ERROR, "Devices are defective (" + decision.getName() + ")",
                "Check the devices; the health manager moves their data away.", SubjectType.DEVICE,
                entities.build());
    }

    /**
     * One entity per device; its details are the given prefix followed by the device's current
     * status.
     */
    private static ImmutableList<ImmutableMap<String, String>> devices(List<DeviceView> devices, String details) {
        ImmutableList.Builder<ImmutableMap<String, String>> entities = ImmutableList.builder();
        for (DeviceView device : devices) {
            entities.add(HealthManagerNotification.entity("device", Long.toString(device.getDeviceId()),
                    details + device.getDeviceStatus()));
        }
        return entities.build();
    }

    private void send(Severity severity, String title, String action, SubjectType subjectType,
            ImmutableList<ImmutableMap<String, String>> entities) {
        try {
            notifications.send(new HealthManagerNotification(severity, title, action, subjectType, entities));
        } catch (ErrorResponseException | RuntimeException e) {
            Logging.logError(Logging.LEVEL_WARN, this, "Could not send the notification \"" + title + "\"", e);
        }
    }
}
