/*
 * Describes a monitoring rule: the sensor it reads, texts shown to the user, time restrictions,
 * severity, parameters, supported actions, whether it is enabled and how long a condition must
 * hold before alerting. It is built through the nested Builder or copied into a new one by
 * toBuilder, and it classifies rules by the subject named in the identifier's first '/'-separated
 * segment, which FiringRule also uses for its alerts. extractGroupIdByGroupType turns that subject
 * into a group key, or UNGROUPED_ID when no grouping is asked for.
 */
package com.peldavik.ui.webconsole.shared.monitoring.rules;

import com.google.common.base.Strings;

import java.io.Serializable;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class RuleDescriptor implements Serializable {
  public static final String UNGROUPED_ID = "ungroupedRulesForUI";

  private static final long serialVersionUID = 2L;

  public enum RuleGroupType {
    SUBJECT,
    NONE
  }

  public enum AlertState {
    DISABLED, // The rule is disabled, i.e. user deactivated it.
    // Evaluation state

    DORMANT, // The rule does not hit any elements.

    SIGNALLED, // The rule hits elements but the time period
    // for which the error must exist before an alarm is
    // issued is not yet reached.

    FIRING, // The rule has fired.

    // Manual state
    SILENCED, // The alarm is muted manually by the user for
    // a preset duration of time.

    /**
     * The rule is inhibited by another rule firing at the moment
     */
    INHIBITED
  }

  /**
   * determineRuleSubject matches these names against the upper-cased identifier prefix, so
   * renaming a constant changes which rule identifiers map to it, and unmatched prefixes fall to
   * MISC.
   */
  public enum RuleSubject {
    VOLUME,
    CLIENT,
    DB,
    CONFIGURATION,
    SERVICE,
    DEVICE,
    // Refers to the Webconsole server
    SERVER,
    // Refers to the Peldavik system in general.
    SYSTEM,
    NETWORK,
    // If there are rules that don't fit into any of the groups above
    MISC,
  }

  /**
   * Fields not set keep Java defaults: null references, enabled false and alertAfterSeconds 0.
   */
  public static class Builder {
    private String ruleIdentifier;
    private String sensorIdentifier;
    private String sensorDescription;
    private String sensorMessage;
    private String sensorSuggestedAction;
    private RestrictTime restrictTime;
    private FiringRule.Severity severity;
    private List<String> sensorParameters;
    private List<RuleAction> supportedActions;
    private boolean enabled;
    private int alertAfterSeconds;

    public Builder ruleIdentifier(String ruleIdentifier) {
      this.ruleIdentifier = ruleIdentifier;
      return this;
    }

    public Builder sensorIdentifier(String sensorIdentifier) {
      this.sensorIdentifier = sensorIdentifier;
      return this;
    }

    public Builder sensorDescription(String sensorDescription) {
      this.sensorDescription = sensorDescription;
      return this;
    }

    public Builder sensorMessage(String sensorMessage) {
      this.sensorMessage = sensorMessage;
      return this;
    }

    public Builder sensorSuggestedAction(String sensorSuggestedAction) {
      this.sensorSuggestedAction = sensorSuggestedAction;
      return this;
    }

    public Builder restrictTime(RestrictTime restrictTime) {
      this.restrictTime = restrictTime;
      return this;
    }

    public Builder severity(FiringRule.Severity severity) {
      this.severity = severity;
      return this;
    }

    public Builder sensorParameters(List<String> sensorParameters) {
      this.sensorParameters = sensorParameters;
      return this;
    }

    public Builder supportedActions(List<RuleAction> supportedActions) {
      this.supportedActions = supportedActions;
      return this;
    }

    public Builder enabled(boolean enabled) {
      this.enabled = enabled;
      return this;
    }

    public Builder alertAfterSeconds(int alertAfterSeconds) {
      this.alertAfterSeconds = alertAfterSeconds;
      return this;
    }

    public RuleDescriptor build() {
      return new RuleDescriptor(this);
    }
  }

  public RuleDescriptor() {}

  /**
   * Assigns references directly, so the lists and the RestrictTime are shared with the builder
   * rather than copied.
   */
  public RuleDescriptor(Builder b) {
    ruleIdentifier = b.ruleIdentifier;
    sensorIdentifier = b.sensorIdentifier;
    sensorDescription = b.sensorDescription;
    sensorMessage = b.sensorMessage;
    sensorSuggestedAction = b.sensorSuggestedAction;
    this.restrictTime = b.restrictTime;
    this.severity = b.severity;
    sensorParameters = b.sensorParameters;
    supportedActions = b.supportedActions;
    enabled = b.enabled;
    alertAfterSeconds = b.alertAfterSeconds;
  }

  private String ruleIdentifier;

  private String sensorIdentifier;
  private String sensorDescription;
  private String sensorMessage;
  private String sensorSuggestedAction;
  private RestrictTime restrictTime;
  private FiringRule.Severity severity;
  private List<String> sensorParameters;
  private List<RuleAction> supportedActions;
  private boolean enabled;
  private int alertAfterSeconds;

  public String getRuleIdentifier() {
    return ruleIdentifier;
  }

  public boolean isEnabled() {
    return enabled;
  }

  public int getAlertAfterSeconds() {
    return alertAfterSeconds;
  }

  public String getSensorIdentifier() {
    return sensorIdentifier;
  }

  public List<String> getSensorParameters() {
    return sensorParameters;
  }

  public String getSensorDescription() {
    return sensorDescription;
  }

  public String getSensorMessage() {
    return sensorMessage;
  }

  public String getSensorSuggestedAction() {
    return sensorSuggestedAction;
  }

  public List<RuleAction> getSupportedActions() {
    return supportedActions;
  }

  public FiringRule.Severity getSeverity() {
    return severity;
  }

  public RestrictTime getRestrictTime() {
    return restrictTime;
  }

  /**
   * Recomputed from ruleIdentifier on each call rather than stored.
   */
  public RuleSubject getRuleSubject() {
    return determineRuleSubject(ruleIdentifier);
  }

  /**
   * A null type makes the switch throw NullPointerException; the final throw is reached only for a
   * RuleGroupType constant added without a case here.
   */
  @Nonnull
  public String extractGroupIdByGroupType(RuleGroupType type) {
    switch (type) {
      case SUBJECT:
        return getRuleSubject().name();
      case NONE:
        return UNGROUPED_ID;
    }

    throw new IllegalStateException("Unknown rule group type: " + type.name());
  }

  /**
   * Returns a builder preset with every field of this descriptor, so a changed copy can be built;
   * lists and the RestrictTime are passed by reference, so the copy and this descriptor share
   * them.
   */
  public Builder toBuilder() {
    return new Builder()
      .ruleIdentifier(this.ruleIdentifier)
      .sensorIdentifier(this.sensorIdentifier)
      .sensorDescription(this.sensorDescription)
      .sensorMessage(this.sensorMessage)
      .sensorSuggestedAction(this.sensorSuggestedAction)
      .restrictTime(this.restrictTime)
      .severity(this.severity)
      .sensorParameters(this.sensorParameters)
      .supportedActions(this.supportedActions)
      .enabled(this.enabled)
      .alertAfterSeconds(this.alertAfterSeconds);
  }

  /**
   * Takes the text before the first '/', upper-cases it and looks it up by constant name:
   * "volume/full" gives VOLUME and "client" gives CLIENT.
   */
  public static RuleSubject determineRuleSubject(@Nullable  String identifier) {
    if (Strings.isNullOrEmpty(identifier)) {
      return RuleSubject.MISC;
    }

    try {
      return RuleSubject.valueOf(identifier.split("\\/")[0].toUpperCase());
    } catch (Exception e) {
      return RuleSubject.MISC;
    }
  }
}
