/*
 * Carries the identifier of an alert together with its FiringRule as one serializable request,
 * filled either through the Builder or left empty by the public no-argument constructor.
 */
package com.peldavik.ui.webconsole.shared.monitoring.rules;

import java.io.Serializable;

public class AcknowledgeAlertRequest implements Serializable {
  private static final long serialVersionUID = 1L;

  private String alertIdentifier;
  private FiringRule rule;

  public static class Builder {
    private String alertIdentifier;
    private FiringRule rule;

    public Builder alertIdentifier(String alertIdentifier) {
      this.alertIdentifier = alertIdentifier;
      return this;
    }

    public Builder rule(FiringRule rule) {
      this.rule = rule;
      return this;
    }

    public AcknowledgeAlertRequest build() {
      return new AcknowledgeAlertRequest(this);
    }
  }

  public AcknowledgeAlertRequest() {}

  /**
   * Copies both fields from the builder as they are; any field the builder never set stays null.
   */
  public AcknowledgeAlertRequest(Builder b) {
    alertIdentifier = b.alertIdentifier;
    rule = b.rule;
  }

  public String getAlertIdentifier() {
    return alertIdentifier;
  }

  public FiringRule getRule() {
    return rule;
  }
}
