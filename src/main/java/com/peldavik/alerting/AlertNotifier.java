/*
 * Turns alert state changes into firing and resolved notifications. Each send method looks up the
 * rule in the registry given through setRuleRegistry and builds a notification from the rule's
 * sensor type texts, severity and sensor parameters. It then hands the notification to the
 * NotificationSender. A missing rule, or an ErrorResponseException from the sender, is logged as a
 * warning and not thrown.
 */
package com.peldavik.alerting;

import com.peldavik.proto.NOTIFICATIONSDATAMODEL;
import com.google.common.collect.ImmutableList;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.alerts.NotificationSender;
import com.peldavik.alerts.model.FiringNotification;
import com.peldavik.alerts.model.ResolvedNotification;
import com.peldavik.alerting.rules.AlertReporter;
import com.peldavik.alerting.rules.AlertRule;
import com.peldavik.alerting.rules.AlertSeverity;
import com.peldavik.proto.NOTIFICATIONSDATAMODEL.Severity;

public class AlertNotifier {

    public static final String ruleIdKey = "rule-id";
    public static final String autoActionDescriptionKey = "auto-action-desc";

    private final NotificationSender notificationSender;

    /**
     * This is null until setRuleRegistry is called. Both send methods dereference it, so it must
     * be set before the first notification.
     */
    private AlertReporter ruleRegistry;

    public AlertNotifier(NotificationSender notificationSender) {
        this.notificationSender = notificationSender;
    }

    public void setRuleRegistry(AlertReporter ruleRegistry) {
        this.ruleRegistry = ruleRegistry;
    }

    public void sendFiringNotification(String alertIdentifier,
                                       String ruleIdentifier,
                                       ImmutableList entities,
                                       long timestamp) {
        // The rule is looked up at send time, so a rule no longer in the registry yields only a
        // warning and no notification.
        final AlertRule alertRule = ruleRegistry.getRule(ruleIdentifier);
        if (alertRule == null) {
            Logging.logMessage(Logging.LEVEL_WARN, this,
                    "Could not send alert notification for alert %s, rule %s not found",
                    alertIdentifier, ruleIdentifier);
            return;
        }
        // The firing notification carries the sensor's suggested action and the transition
        // timestamp passed in by the caller. The resolved notification below carries neither and
        // passes the rule identifier as its last argument.
        FiringNotification notification = new FiringNotification(
                entities,
                null,
                alertRule.getSensor().getType().getDescription(),
                alertRule.getSensor().getType().getMessage(),
                alertRule.getSensor().getType().getSuggestedAction(),
                toNotificationSeverity(alertRule.getSeverity()),
                alertRule.getIdentifier(),
                alertIdentifier,
                alertRule.getSensor().getParams(),
                timestamp);
        try {
            // Send failures are logged with both identifiers and dropped; nothing is retried here.
            notificationSender.send(notification);
        } catch (ErrorResponseException e) {
            Logging.logMessage(Logging.LEVEL_WARN, this,
                    "Failed to send alerting notification (alertId=%s, ruleId=%s): %s",
                    alertIdentifier, ruleIdentifier, e.getMessage());
        }
    }

    public void sendResolvedNotification(String alertIdentifier, String ruleIdentifier, ImmutableList entities) {
        final AlertRule alertRule = ruleRegistry.getRule(ruleIdentifier);
        if (alertRule == null) {
            Logging.logMessage(Logging.LEVEL_WARN, this,
                    "Could not send resolved notification for alert %s, rule %s not found",
                    alertIdentifier, ruleIdentifier);
            return;
        }
        ResolvedNotification notification = new ResolvedNotification(
                entities,
                alertRule.getSensor().getType().getDescription(),
                alertRule.getSensor().getType().getMessage(),
                toNotificationSeverity(alertRule.getSeverity()),
                alertIdentifier,
                alertRule.getSensor().getParams(),
                ruleIdentifier);
        try {
            // Same failure handling as the firing path: a warning with both identifiers and no
            // retry.
            notificationSender.send(notification);
        } catch (ErrorResponseException e) {
            Logging.logMessage(Logging.LEVEL_WARN, this,
                    "Failed to send alerting resolved notification (alertId=%s, ruleId=%s): %s",
                    alertIdentifier, ruleIdentifier, e.getMessage());
        }
    }

    /**
     * Maps the three alert severities one to one, with WARNING becoming WARN. Any other value
     * throws IllegalArgumentException, which propagates out of the send method.
     */
    private static NOTIFICATIONSDATAMODEL.Severity toNotificationSeverity(AlertSeverity severity) {
        switch (severity) {
            case INFO: return NOTIFICATIONSDATAMODEL.Severity.INFO;
            case WARNING: return NOTIFICATIONSDATAMODEL.Severity.WARN;
            case ERROR: return NOTIFICATIONSDATAMODEL.Severity.ERROR;
            default:
                throw new IllegalArgumentException("Severity not supported: " + severity.name());
        }
    }
}
