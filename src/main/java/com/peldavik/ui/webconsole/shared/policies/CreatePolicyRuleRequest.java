package com.peldavik.ui.webconsole.shared.policies;

import java.io.Serializable;

/** Requests the creation of the policy rule within an existing policy set. */
public class CreatePolicyRuleRequest implements Serializable {

  private static final long serialVersionUID = 1;

  /**
   * build() does not check that a rule was provided, so the request may carry a null rule.
   */
  public static class Builder {
    private PolicyRule policyRule;

    public Builder policyRule(PolicyRule policyRule) {
      this.policyRule = policyRule;
      return this;
    }

    public CreatePolicyRuleRequest build() {
      return new CreatePolicyRuleRequest(this);
    }
  }

  public CreatePolicyRuleRequest() {}

  public CreatePolicyRuleRequest(final Builder builder) {
    this.policyRule = builder.policyRule;
  }

  /** The new policy rule */
  private PolicyRule policyRule;

  /**
   * Null when the builder received no rule or the no-argument constructor was used.
   */
  public PolicyRule getPolicyRule() {
    return policyRule;
  }
}
