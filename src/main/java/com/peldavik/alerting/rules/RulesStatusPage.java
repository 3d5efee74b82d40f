/*
 * Renders an HTML page at /rules with two tables: the alerts currently held by the AlertManager
 * and the rules registered in the AlertReporter. For each alert it shows the identifier, the state
 * with seconds spent in it and the rule identifier, plus a message per entity built from the
 * rule's sensor type text. Each rule row shows its identifier, sensor type, description, whether
 * the sensor has violations and the full descriptor. Both sources are read on every request, so
 * the page reflects the state at render time.
 */
package com.peldavik.alerting.rules;

import com.google.common.collect.Maps;
import com.peldavik.alerting.AlertManager;
import com.peldavik.alerting.ManagedAlert;
import com.peldavik.alerts.AlertMessageFormatter;
import com.peldavik.statusserver.StatusPage;
import com.peldavik.statusserver.StatusPageTemplate;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class RulesStatusPage extends StatusPage {

    /**
     * Source of the rules table and of the rule looked up for each alert row.
     */
    private final AlertReporter ruleManager;
	/**
	 * Source of the active alerts table.
	 */
	private final AlertManager alertEngine;

    public RulesStatusPage(AlertReporter ruleManager, AlertManager alertEngine) {
        super();
        this.ruleManager = ruleManager;
		this.alertEngine = alertEngine;
    }

    /**
     * The rule list is copied before the alerts are read; the whole page is built in memory and
     * only sent in a single call at the end.
     */
    @Override
    public void render(String url, HttpServletRequest request, HttpServletResponse response) {
        List rules = ruleManager.getRules();

        StringBuilder responseBuilder = new StringBuilder();
        StatusPageTemplate.renderHeaderWithTitle(responseBuilder, getTitle());
        responseBuilder.append("<h2>Active Alerts</h2>");
        responseBuilder.append("<table class=\"mainTable\">\n");
        for (ManagedAlert alert : alertEngine.getAlerts()) {
            responseBuilder.append("<tr class=\"mainTable\" align=\"top\"><td>");
            responseBuilder.append(alert.getAlertIdentifier());
            responseBuilder.append("</td><td>");
            responseBuilder.append(alert.getAlertState() + " for " + alert.getSecondsInState() + " secs");
            responseBuilder.append("</td><td>");
            responseBuilder.append(alert.getRuleIdentifier());
            responseBuilder.append("</td><td>");
            // This is null if the alert names a rule that is not registered, and its entities are
            // then not listed.
            AlertRule alertRule = ruleManager.getRule(alert.getRuleIdentifier());
            if (alertRule != null) {
                for (Object entity : alert.getEntities(false)) {
                    // Each entity is cast to Map and passed with the sensor parameters for
                    // placeholder substitution; the message and the suggested action are joined
                    // with no separator between them.
                    responseBuilder.append(AlertMessageFormatter.substitutePlaceholders(
                            alertRule.getSensor().getType().getMessage() + alertRule.getSensor().getType().getSuggestedAction(), (Map) entity,
                            alertRule.getSensor().getParams()));
                }
            }
            responseBuilder.append("</td></tr>\n");
        }
        responseBuilder.append("</table>");

        responseBuilder.append("<h2>Rules</h2>");
        responseBuilder.append("<table class=\"mainTable\">\n");
        for (Iterator i = rules.iterator(); i.hasNext();) {
            AlertRule alertRule = (AlertRule) i.next();

            responseBuilder.append("<tr class=\"mainTable\" align=\"top\"><td>");
            responseBuilder.append(alertRule.getIdentifier());
            responseBuilder.append("</td><td>");
            responseBuilder.append(alertRule.getSensor().getType().getIdentifier());
            responseBuilder.append("</td><td>");
            // Descriptions are filled from the sensor parameters with an empty entity map, since
            // no single entity applies to a rule row.
            responseBuilder.append(AlertMessageFormatter.substitutePlaceholders(
                    alertRule.getSensor().getType().getDescription(),
                    Maps.newHashMap(),
                    alertRule.getSensor().getParams()));
            responseBuilder.append("</td><td>");
            // Prints "Sensor: true" when the sensor reports at least one violation and "Sensor:
            // false" when its violation collection is empty.
            responseBuilder.append("Sensor: " + !alertRule.getSensor().getViolations().isEmpty());
            responseBuilder.append("</td><td>\n");
            responseBuilder.append("<pre>\n");
            // Appends the descriptor's toString output, the protobuf text format, inside the pre
            // block.
            responseBuilder.append(alertRule.toDescriptor());
            responseBuilder.append("</pre>\n");
            responseBuilder.append("</td></tr>");
        }
        responseBuilder.append("</table>");
        StatusPageTemplate.renderFooter(responseBuilder);
        // Nothing reaches the response before this call.
        StatusPageTemplate.sendHtmlOrTextResponse(response, responseBuilder.toString());
    }

    @Override
    public String getTitle() {
        return "Monitoring Rules";
    }

    @Override
    public String getPath() {
        return "/rules";
    }

    @Override
    public boolean isHidden() {
        return true;
    }
}
