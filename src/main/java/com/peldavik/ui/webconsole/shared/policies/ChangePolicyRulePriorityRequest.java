package com.peldavik.ui.webconsole.shared.policies;

import java.io.Serializable;

/** Requests that a policy rule's priority will be changed. */
public class ChangePolicyRulePriorityRequest implements Serializable {

  private static final long serialVersionUID = 1;

  /**
   * Defines how to change the priority of a policy rule.
   */
  public enum PriorityChange {

    /**
     * The priority gets increased, i.e. the policy will be considered earlier in the list of all
     * policies.
     */
    INCREASE,

    /**
     * The priority gets decreased, i.e. the policy will be considered later in the list of all
     * policies.
     */
    DECREASE;
  }

  /**
   * Both fields stay null unless set; build() does not check that either was given.
   */
  public static class Builder {
    private String policyRuleUuid;
    private PriorityChange priorityChange;

    public Builder policyRuleUuid(String policyRuleUuid) {
      this.policyRuleUuid = policyRuleUuid;
      return this;
    }

    public Builder priorityChange(PriorityChange priorityChange) {
      this.priorityChange = priorityChange;
      return this;
    }

    public ChangePolicyRulePriorityRequest build() {
      return new ChangePolicyRulePriorityRequest(this);
    }
  }

  /**
   * The no-argument constructor leaves both fields null and serves frameworks that create
   * instances reflectively.
   */
  public ChangePolicyRulePriorityRequest() {}

  public ChangePolicyRulePriorityRequest(final Builder builder) {
    this.policyRuleUuid = builder.policyRuleUuid;
    this.priorityChange = builder.priorityChange;
  }

  private String policyRuleUuid;
  private PriorityChange priorityChange;

  /** @return Id of the policy rule for which the priority will be changed. */
  public String getPolicyRuleUuid() {
    // May be null if the builder never received an id.
    return policyRuleUuid;
  }

  /** @return Specifies how the priority of the rule gets changed. */
  public PriorityChange getPriorityChange() {
    // Null means no direction was set; neither INCREASE nor DECREASE is assumed.
    return priorityChange;
  }
}
