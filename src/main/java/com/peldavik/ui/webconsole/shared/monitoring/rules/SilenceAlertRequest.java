/*
 * Asks for an alert, identified by its id and FiringRule, to be silenced for the duration held in
 * silenceForS, built through the Builder or left empty by the no-argument constructor.
 */
package com.peldavik.ui.webconsole.shared.monitoring.rules;

import java.io.Serializable;

public class SilenceAlertRequest implements Serializable {
  private static final long serialVersionUID = 1L;

  private String alertIdentifier;
  private FiringRule rule;
  /**
   * Boxed, so it stays null when the builder never set it, and a null here is distinct from zero.
   */
  private Long silenceForS;

  public static class Builder {
    private String alertIdentifier;
    private FiringRule rule;
    private Long silenceForS;

    public Builder alertIdentifier(String alertIdentifier) {
      this.alertIdentifier = alertIdentifier;
      return this;
    }

    public Builder rule(FiringRule rule) {
      this.rule = rule;
      return this;
    }

    public Builder silenceForS(Long silenceForS) {
      this.silenceForS = silenceForS;
      return this;
    }

    public SilenceAlertRequest build() {
      return new SilenceAlertRequest(this);
    }
  }

  public SilenceAlertRequest() {}

  public SilenceAlertRequest(Builder b) {
    alertIdentifier = b.alertIdentifier;
    rule = b.rule;
    silenceForS = b.silenceForS;
  }

  public String getAlertIdentifier() {
    return alertIdentifier;
  }

  public FiringRule getRule() {
    return rule;
  }

  public Long getSilenceForS() {
    return silenceForS;
  }
}
