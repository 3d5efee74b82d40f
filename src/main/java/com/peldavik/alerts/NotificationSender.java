package com.peldavik.alerts;

import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.peldavik.alerting.AlertNotifier;
import com.peldavik.alerts.model.AbstractNotification;
import com.peldavik.common.MailSender;
import com.peldavik.constants.StringConstant;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.http.HttpClient2;
import com.peldavik.proto.GLOBALCONFIGURATION.SystemConfiguration.SmtpServerConfig;
import com.peldavik.proto.NOTIFICATIONSDATAMODEL;
import com.peldavik.registry.certificate.AuditLogService;
import com.peldavik.registry.configuration.ConfigurationSource;
import com.peldavik.registry.database.Table2;
import com.peldavik.registry.database.accounting.NotificationRuleComparator;

import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Sends the notifications of the alert and quota managers through the notification rules that
 * match them (by source and severity, in the order of {@link NotificationRuleComparator}): a mail
 * to each e-mail target of those rules through the SMTP server of the configuration, and one
 * PagerDuty incident if the PagerDuty settings are set. Without an SMTP server no mail is sent.
 * A rule with an audit log target writes the notification (its title, its details as the comment)
 * into the registry's audit log, once.
 * Each notification is also written to the service log at its severity; before {@link #connect}
 * that is all it does.
 */
public class NotificationSender {
    /**
     * Both default to empty; an incident goes out only when token and service ID are both set.
     */
    private static final StringConstant PAGERDUTY_TOKEN =
            new StringConstant("alerts.pagerDuty.token", "");
    private static final StringConstant PAGERDUTY_SERVICE_ID =
            new StringConstant("alerts.pagerDuty.serviceId", "");

    private final MailSender mailSender = new MailSender();
    private volatile Table2 rules;
    private volatile ConfigurationSource configuration;
    private volatile AuditLogService auditLog;
    /** Null when the PagerDuty incidents URL is not set. */
    private volatile PagerDutyNotifier pagerDuty;

    public NotificationSender() {
    }

    /**
     * Joins the sender to the registry's notification rule table, configuration and audit log
     * (and an HTTP client for PagerDuty, or null); until then notifications are only logged.
     */
    public void connect(Table2 rules, ConfigurationSource configuration, HttpClient2 http,
            AuditLogService auditLog) {
        // Left null when http is null or no incidents URL is set; connect then also drops any
        // earlier notifier.
        PagerDutyNotifier notifier = null;
        if (http != null) {
            try {
                notifier = new PagerDutyNotifier(http);
            } catch (MalformedURLException unset) {
                // no incidents URL configured: nothing goes to PagerDuty
            }
        }
        this.pagerDuty = notifier;
        this.configuration = configuration;
        this.auditLog = auditLog;
        // Written last: send() reads the volatile rules first, so once it sees them it also sees
        // the three fields set above.
        this.rules = rules;
    }

    public void send(AbstractNotification notification) throws ErrorResponseException {
        String text = String.format("%s notification (%s) for %s %s: %s. %s Entities: %s",
                notification.getSourceLabel() == null ? notification.getSource()
                        : notification.getSourceLabel().toStringUtf8(),
                notification.getState(), notification.getTargetType(), notification.getTargetId(),
                notification.getTitle(), notification.getDetails(), notification.getEntities());
        // Logged before any check, so every notification reaches the service log, also before
        // connect and when no rule matches.
        Logging.logMessage(logLevel(notification.getSeverity()), this, "%s", text);

        Table2 rules = this.rules;
        if (rules == null) {
            return;
        }
        List<NOTIFICATIONSDATAMODEL.NotificationRule> matching = new ArrayList<>();
        rules.forEach((key, record) -> {
            if (matches((NOTIFICATIONSDATAMODEL.NotificationRule) record, notification)) {
                matching.add((NOTIFICATIONSDATAMODEL.NotificationRule) record);
            }
            return false;
        });
        if (matching.isEmpty()) {
            return;
        }
        // Rules are walked in comparator order; the LinkedHashSet below keeps each address at its
        // first place and mails it once.
        matching.sort(NotificationRuleComparator.getInstance());

        // The mail tells the notification in the formatter's text: the title and each entity's
        // message and suggested action with their placeholders filled.
        Map<String, String> mailQualifiers = new HashMap<>(notification.getQualifiers());
        // These keys overwrite notification qualifiers of the same name, so %(target-id)s and the
        // like always come from the notification itself.
        mailQualifiers.put("target-type", notification.getTargetType());
        mailQualifiers.put("target-id", notification.getTargetId());
        mailQualifiers.put("timestamp-iso", notification.getTimestampIso());
        // Null parameters become an empty list for the mail text; the audit event below gets them
        // as they are, possibly null.
        List<String> parameters = notification.getParameters() == null ? ImmutableList.of()
                : notification.getParameters();
        String body = AlertMessageFormatter.buildNotificationText(notification.getTitle(), notification.getDetails(),
                notification.getSuggestedAction(), "%(" + AlertNotifier.autoActionDescriptionKey + ")s",
                notification.getEntities(), notification.getActions(), ImmutableMap.copyOf(mailQualifiers), parameters,
                notification.getState());
        // E.g. severity WARN, title "Alert %(target-id)s" and target a1 give the subject "[WARN]
        // Alert a1".
        String subject = "[" + notification.getSeverity() + "] "
                + AlertMessageFormatter.substitutePlaceholders(notification.getTitle(), mailQualifiers, parameters);
        Set<String> recipients = new LinkedHashSet<>();
        boolean toAuditLog = false;
        for (NOTIFICATIONSDATAMODEL.NotificationRule rule : matching) {
            for (NOTIFICATIONSDATAMODEL.NotificationTarget target : rule.getNotificationTargetList()) {
                if (target.getTargetType() == NOTIFICATIONSDATAMODEL.NotificationTarget.TargetType.EMAIL
                        && !Strings.isNullOrEmpty(target.getEmailAddress())) {
                    recipients.add(target.getEmailAddress());
                }
                // One AUDIT_LOG target in any matching rule is enough; the event is stored once
                // however many rules ask for it.
                toAuditLog |= target.getTargetType()
                        == NOTIFICATIONSDATAMODEL.NotificationTarget.TargetType.AUDIT_LOG;
            }
        }
        SmtpServerConfig smtp = recipients.isEmpty() ? null : configuration.getSmtpConfiguration();
        if (smtp == null && !recipients.isEmpty()) {
            Logging.logMessage(Logging.LEVEL_WARN, this, "no SMTP server configured, notification not mailed to %s", recipients);
        }
        for (String to : smtp == null ? new ArrayList<String>() : recipients) {
            try {
                // Each address gets its own mail; a failure is logged and the remaining addresses
                // are still tried.
                mailSender.sendMail(to, subject, body, null, null, null, null, null, smtp, null, false);
            } catch (Exception e) {
                Logging.logMessage(Logging.LEVEL_WARN, this, "could not mail notification to %s: %s", to, e);
            }
        }
        PagerDutyNotifier pagerDuty = this.pagerDuty;
        // Not tied to a rule target: any notification that matched at least one rule raises an
        // incident.
        if (pagerDuty != null && !PAGERDUTY_TOKEN.get().isEmpty() && !PAGERDUTY_SERVICE_ID.get().isEmpty()) {
            pagerDuty.sendIncident(PAGERDUTY_TOKEN.get(), subject, body, PAGERDUTY_SERVICE_ID.get());
        }
        AuditLogService auditLog = this.auditLog;
        if (toAuditLog && auditLog != null) {
            ImmutableMap.Builder<String, String> qualifiers = ImmutableMap.<String, String>builder()
                    .putAll(notification.getQualifiers());
            // Details become the audit comment only when non-empty; otherwise the event carries
            // the notification's qualifiers alone.
            if (!Strings.isNullOrEmpty(notification.getDetails())) {
                AlertMessageFormatter.putAuditComment(qualifiers, notification.getDetails());
            }
            auditLog.store(AlertMessageFormatter.buildAuditEvent(notification.getParameters(), qualifiers.build(),
                    notification.getSubjectType(), notification.getTargetId(), notification.getTitle(),
                    notification.getSourceLabel()));
        }
    }

    /** A rule without sources takes every source; its severity is the lowest it lets through. */
    private static boolean matches(NOTIFICATIONSDATAMODEL.NotificationRule rule, AbstractNotification notification) {
        // A null severity matches no rule. Severities compare by enum number: a rule of number 2
        // takes notifications of number 2 and above.
        return (rule.getFilterSourceCount() == 0 || rule.getFilterSourceList().contains(notification.getSource()))
                && notification.getSeverity() != null
                && notification.getSeverity().getNumber() >= rule.getSeverity().getNumber();
    }

    /**
     * Only ERROR and WARN get levels of their own; null and every other severity log at level 6.
     */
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
