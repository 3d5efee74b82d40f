/*
 * Serializable request holding the creator, a comment and the rule list for a new policy set,
 * assembled with the nested Builder and read back through getters. The constructor copies the
 * Builder's references, so the list object is the same one handed to the Builder, and any field
 * never set on the Builder stays null.
 */
package com.peldavik.ui.webconsole.shared.policies;

import java.io.Serializable;
import java.util.List;

/** Request that a new policy set is added. */
public class CreatePolicyRuleSetRequest implements Serializable {

  private static final long serialVersionUID = 1;

  public static class Builder {
    private String creator;
    private String comment;
    private List<PolicyRule> policyRules;

    public Builder creator(String creator) {
      this.creator = creator;
      return this;
    }

    public Builder comment(String comment) {
      this.comment = comment;
      return this;
    }

    public Builder policyRules(List<PolicyRule> policyRules) {
      this.policyRules = policyRules;
      return this;
    }

    public CreatePolicyRuleSetRequest build() {
      return new CreatePolicyRuleSetRequest(this);
    }
  }

  /**
   * Leaves every field null; only the Builder path sets values.
   */
  public CreatePolicyRuleSetRequest() {}

  public CreatePolicyRuleSetRequest(final Builder builder) {
    this.creator = builder.creator;
    this.comment = builder.comment;
    this.policyRules = builder.policyRules;
  }

  private String creator;
  private String comment;
  /** List of some policy rules for the new policy set. */
  private List<PolicyRule> policyRules;

  public String getCreator() {
    return creator;
  }

  public String getComment() {
    return comment;
  }

  public List<PolicyRule> getPolicyRules() {
    return policyRules;
  }
}
