/*
 * Serves the automation RPCs over a rule store and an alert store. Each handler first authorizes
 * the caller. Four of the five handlers then call refreshDatabaseStatus on the registry before
 * reading; configureRule does not. Each handler then builds a proto response and sends it through
 * the RpcContext. Rules are found by the identifier that an alert or request carries. Alerts are
 * grouped per rule with per-entity entries built from SignalSilence objects, counted by severity
 * and silence state, or silenced on behalf of the calling user.
 */
package com.peldavik.alerting.rules;

import com.peldavik.proto.AUTOMATION;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.peldavik.alerting.AlertManager;
import com.peldavik.alerting.ManagedAlert;
import com.peldavik.alerting.SignalSilence;
import com.peldavik.alerts.AlertMessageFormatter;
import com.peldavik.authorization.ServiceAccessControl;
import com.peldavik.common.authorization.AccessControl;
import com.peldavik.common.authorization.AuthorizedPrincipal;
import com.peldavik.common.authorization.Permission;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.proto.AUTOMATION.ActiveAlert;
import com.peldavik.proto.AUTOMATION.AlertState;
import com.peldavik.proto.AUTOMATION.ConfigureRuleRequest;
import com.peldavik.proto.AUTOMATION.ConfigureRuleResponse;
import com.peldavik.proto.AUTOMATION.GetActiveAlertsRequest;
import com.peldavik.proto.AUTOMATION.GetActiveAlertsResponse;
import com.peldavik.proto.AUTOMATION.GetAlertStatsRequest;
import com.peldavik.proto.AUTOMATION.GetAlertStatsResponse;
import com.peldavik.proto.AUTOMATION.GetRulesRequest;
import com.peldavik.proto.AUTOMATION.GetRulesResponse;
import com.peldavik.proto.AUTOMATION.RuleDescriptor.Severity;
import com.peldavik.proto.AUTOMATION.SignalingEntity;
import com.peldavik.proto.AUTOMATION.SilenceAlertRequest;
import com.peldavik.proto.AUTOMATIONServiceSkeleton;
import com.peldavik.registry.database.ReplicaStatus;
import com.peldavik.rpc.ErrorResponses;
import com.peldavik.rpc.RpcContext;

import java.util.List;

public class AutomationService extends AUTOMATIONServiceSkeleton {
    private final AlertReporter ruleStore;
    private final AlertManager alertStore;
    private final ReplicaStatus registry;
    private final AccessControl accessControl;

    public AutomationService(AlertReporter ruleStore, AlertManager alertStore, ReplicaStatus registry, AccessControl
            accessControl) {
        this.ruleStore = ruleStore;
        this.alertStore = alertStore;
        this.registry = registry;
        this.accessControl = accessControl;
    }

    @Override
    public void getRules(AUTOMATION.GetRulesRequest request, RpcContext ctx) {
        AuthorizedPrincipal principal = accessControl.authorize(ctx);
        // A null principal is not rejected outright; the call falls through to a service-only
        // check instead of a permission check.
        if (principal != null) {
            principal.checkPermission(Permission.ALERTS_GET);
        } else {
            // Without a principal only services may call
            ServiceAccessControl.allowOnlyServices(ctx);
        }

        registry.refreshDatabaseStatus();
        List<AlertRule> rules = ruleStore.getRules();
        AUTOMATION.GetRulesResponse.Builder response = AUTOMATION.GetRulesResponse.newBuilder();
        for (AlertRule rule : rules) {
            response.addRule(rule.toDescriptor());
        }
        ctx.sendResponse(response.build(), null);
    }

    /**
     * Same mapping as the private helper in AlertRule; the trailing ERROR return only satisfies
     * the compiler, since all three values are handled.
     */
    private AUTOMATION.RuleDescriptor.Severity toProtoSeverity(AlertSeverity severity) {
        switch (severity) {
            case INFO:
                return AUTOMATION.RuleDescriptor.Severity.INFO;
            case WARNING:
                return AUTOMATION.RuleDescriptor.Severity.WARNING;
            case ERROR:
                return AUTOMATION.RuleDescriptor.Severity.ERROR;
        }
        return AUTOMATION.RuleDescriptor.Severity.ERROR;
    }

    @Override
    public void configureRule(AUTOMATION.ConfigureRuleRequest request, RpcContext ctx) {
        // Unlike the read handlers, there is no service-only fallback here, and the authorized
        // principal is used directly.
        accessControl.authorize(ctx).checkPermission(Permission.ALERTS_CONFIGURE);

        // An empty identifier throws IllegalArgumentException from Guava's checkArgument before
        // any lookup.
        Preconditions.checkArgument(!request.getRuleIdentifier().isEmpty(),
                "Please provide rule identifier");

        AlertRule rule = ruleStore.getRule(request.getRuleIdentifier());
        if (rule == null) {
            // A missing rule ends the call with an entity-not-found error, and nothing is changed
            // or persisted.
            ctx.sendErrorResponse(ErrorResponses.entityNotFound("Rule not found"));
            return;
        }

        // The configuration is applied before the sensor parameters, and both changes land on the
        // in-memory rule before persistRule writes it.
        if (request.hasSetAlertConfig()) {
            rule.setAlertConfig(request.getSetAlertConfig());
        }

        // An empty parameter list leaves the sensor alone, because a repeated proto field cannot
        // tell unset apart from empty.
        if (request.getSetSensorParametersCount() > 0) {
            rule.setSensorParameters(request.getSetSensorParametersList());
        }

        // The rule is persisted even when the request carried neither change.
        ruleStore.persistRule(request.getRuleIdentifier());

        ctx.sendResponse(AUTOMATION.ConfigureRuleResponse.newBuilder().build(), null);
    }

    @Override
    public void getAlertStats(AUTOMATION.GetAlertStatsRequest request, RpcContext ctx) {
        accessControl.authorize(ctx).checkPermission(Permission.ALERTS_GET);

        registry.refreshDatabaseStatus();
        AUTOMATION.GetAlertStatsResponse.Builder stats = AUTOMATION.GetAlertStatsResponse.newBuilder();
        for (ManagedAlert alert : alertStore.getAlerts()) {
            // Alerts whose rule no longer exists are skipped here, not deleted as in
            // getActiveAlerts.
            AlertRule rule = ruleStore.getRule(alert.getRuleIdentifier());
            if (rule == null) {
                continue;
            }

            // Only FIRING and SILENCED alerts contribute; any other state is ignored.
            if (alert.getAlertState() != AUTOMATION.AlertState.FIRING
                    && alert.getAlertState() != AUTOMATION.AlertState.SILENCED) {
                continue;
            }

            // Counts are per SignalSilence entry, not per alert. For example, an alert whose
            // entries have silenced-until values of 0, Long.MAX_VALUE and 500 adds one active
            // count under the rule's severity, one acknowledged and one silenced. The false
            // argument is the same flag that getActiveAlerts takes from the request's
            // filter-out-silenced field.
            for (SignalSilence silence : alert.getSilences(false)) {
                if (silence.getSilencedUntilTimestampS() > 0) {
                    // a silence without end counts as acknowledged
                    if (silence.getSilencedUntilTimestampS() == Long.MAX_VALUE) {
                        stats.setAcknowledgedAlertCount(stats.getAcknowledgedAlertCount() + 1);
                    } else {
                        stats.setSilencedAlertCount(stats.getSilencedAlertCount() + 1);
                    }
                } else {
                    // A zero or negative silenced-until value puts the entry in the active count
                    // for the rule's severity.
                    switch (rule.getSeverity()) {
                        case INFO:
                            stats.setActiveInfoAlertCount(stats.getActiveInfoAlertCount() + 1);
                            break;
                        case WARNING:
                            stats.setActiveWarnAlertCount(stats.getActiveWarnAlertCount() + 1);
                            break;
                        case ERROR:
                            stats.setActiveErrorAlertCount(stats.getActiveErrorAlertCount() + 1);
                            break;
                    }
                }
            }
        }
        // Counters that were never incremented stay at their proto default of zero.
        ctx.sendResponse(stats.build(), null);
    }

    @Override
    public void getActiveAlerts(AUTOMATION.GetActiveAlertsRequest request, RpcContext ctx) {
        AuthorizedPrincipal principal = accessControl.authorize(ctx);
        if (principal != null) {
            principal.checkPermission(Permission.ALERTS_GET);
        } else {
            // Without a principal only services may call
            ServiceAccessControl.allowOnlyServices(ctx);
        }

        registry.refreshDatabaseStatus();
        AUTOMATION.GetActiveAlertsResponse.Builder response = AUTOMATION.GetActiveAlertsResponse.newBuilder();
        for (ManagedAlert alert : alertStore.getAlerts()) {
            List<AUTOMATION.SignalingEntity> entityresponses = Lists.newArrayList();
            // This read call also cleans up: an alert whose rule is gone is logged, removed from
            // the alert store and left out of the response.
            AlertRule rule = ruleStore.getRule(alert.getRuleIdentifier());
            if (rule == null) {
                Logging.logMessage(Logging.LEVEL_INFO, this, "Rule %s for alert %s not found. Deleting alert",
                        alert.getRuleIdentifier(), alert.getAlertIdentifier());
                alertStore.removeAlert(alert.getAlertIdentifier());
                continue;
            }
            // The request's filter flag is passed straight to getSilences, which decides which
            // entries come back.
            for (SignalSilence extendedAlert : alert.getSilences(request.getFilterOutSilenced())) {
                AUTOMATION.SignalingEntity.Builder entity = extendedAlert.toEntityBuilder();
                // The message and suggested-action templates come from the sensor type. Their
                // placeholders are filled from the entry's labels and the sensor's current
                // parameters, so new parameters set through configureRule show up here.
                entity.setUserMessage(AlertMessageFormatter.substitutePlaceholders(
                        rule.getSensor().getType().getMessage(),
                        extendedAlert.getLabels(), rule.getSensor().getParams()));
                entity.setUserSuggestedAction(AlertMessageFormatter.substitutePlaceholders(
                        rule.getSensor().getType().getSuggestedAction(), extendedAlert.getLabels(),
                        rule.getSensor().getParams()));
                entityresponses.add(entity.build());
            }
            // An alert for which getSilences returned no entries is omitted rather than sent with
            // an empty entity list.
            if (!entityresponses.isEmpty()) {
                response.addRule(AUTOMATION.ActiveAlert.newBuilder()
                        .setRuleIdentifier(rule.getIdentifier())
                        .setSeverity(toProtoSeverity(rule.getSeverity()))
                        .setFiringSinceTimestampS(alert.getStateSinceTimestampS())
                        .setAlertState(alert.getAlertState())
                        .setAlertIdentifier(alert.getAlertIdentifier())
                        .addAllEntity((entityresponses)));
            }
        }
        ctx.sendResponse(response.build(), null);
    }

    @Override
    public void silenceAlert(AUTOMATION.SilenceAlertRequest request, RpcContext ctx) {
        AuthorizedPrincipal principal = accessControl.authorize(ctx);
        principal.checkPermission(Permission.ALERTS_SILENCE);
        registry.refreshDatabaseStatus();

        // The silencing user is recorded by the principal's user name, decoded as UTF-8.
        String userName = principal.getUserNameBytes().toStringUtf8();
        // Only a present, positive duration gives a time-limited silence; a missing or zero value
        // takes the silenceEntity path, which gets no duration.
        if (request.hasSilenceForS() && request.getSilenceForS() > 0) {
            // Labels are null when the request names no entity.
            alertStore.silenceEntityFor(request.getAlertIdentifier(),
                    request.hasEntity() ? SignalSilence.entityToLabels(request.getEntity()) : null,
                    request.getSilenceForS(), userName);
        } else {
            alertStore.silenceEntity(request.getAlertIdentifier(),
                    request.hasEntity() ? SignalSilence.entityToLabels(request.getEntity()) : null, userName);
        }
        ctx.sendResponse(AUTOMATION.SilenceAlertRequest.getDefaultInstance(), null);
    }
}
