/*
 * Serves an HTML page at /sensors. It builds one table row per alert rule from the reporter,
 * showing the rule's sensor identifier and letting the sensor write its own description into the
 * second cell. The page is rendered into one builder, framed by the template's header and footer,
 * and sent in a single response.
 */
package com.peldavik.alerts2;

import com.peldavik.alerting.rules.AlertReporter;
import com.peldavik.alerting.rules.AlertRule;
import com.peldavik.statusserver.StatusPage;
import com.peldavik.statusserver.StatusPageTemplate;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.List;

/** Provides status pages for registry alerts. */
public class SensorStatusPage extends StatusPage {
  private final AlertReporter sensorSource;

  public SensorStatusPage(AlertReporter sensorSource) {
    this.sensorSource = sensorSource;
  }

  @Override
  public void render(
      String path, HttpServletRequest request, HttpServletResponse response) {
    StringBuilder content = new StringBuilder();
    StatusPageTemplate.renderHeaderWithTitle(content, getTitle());

    // Rules are read fresh on each render, so the page reflects the reporter's list at request
    // time.
    List<AlertRule> rules = sensorSource.getRules();

    content.append("<table class=\"mainTable\">\n");
    // Rows follow the order of the returned list; an empty list yields an empty table.
    for (AlertRule rule : rules) {
      content.append("<tr class=\"mainTable\"><td>" + rule.getSensor().getType().getIdentifier());
      content.append("</td><td>");
      // The sensor appends its description directly into the shared builder, between the opening
      // and closing cell tags.
      rule.getSensor().appendDescription(content);
      content.append("</td></tr>");
    }
    content.append("</table>\n");

    StatusPageTemplate.renderFooter(content);
    StatusPageTemplate.sendHtmlOrTextResponse(response, content.toString());
  }

  @Override
  public String getTitle() {
    return "Monitoring Sensors";
  }

  @Override
  public String getPath() {
    return "/sensors";
  }

  @Override
  public boolean isProtected() {
    // Returning false marks the page as not protected.
    return false;
  }
}
