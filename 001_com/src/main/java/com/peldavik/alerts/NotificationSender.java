package com.peldavik.alerts;

import com.peldavik.alerts.model.AbstractNotification;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.proto.NOTIFICATIONSDATAMODEL;

/**
 * Sends the notifications of the alert and quota managers. Delivery here is the service log, at
 * the notification's severity: source, state, target, title, details and the affected entities.
 */
public class NotificationSender {

    public NotificationSender() {
    }

    public void send(AbstractNotification notification) throws ErrorResponseException {
        Logging.logMessage(logLevel(notification.getSeverity()), this,
                "%s notification (%s) for %s %s: %s. %s Entities: %s",
                notification.getSourceLabel() == null ? notification.getSource()
                        : notification.getSourceLabel().toStringUtf8(),
                notification.getState(), notification.getTargetType(), notification.getTargetId(),
                notification.getTitle(), notification.getDetails(), notification.getEntities());
    }

    private static int logLevel(NOTIFICATIONSDATAMODEL.Severity severity) {
        if (severity == null) {
            return 6;
        }
        switch (severity) {
            case ERROR:
                return 3;
            case WARN:
                return 4;
            default:
                return 6;
        }
    }
}
