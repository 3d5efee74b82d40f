package com.peldavik.registry.policies;

import com.peldavik.proto.POLICIES;
import com.google.protobuf.Message;
import com.peldavik.common.policies.OwnTasksFilter;
import com.peldavik.common.streaming.UpdateSender;
import com.peldavik.proto.POLICIES.StreamPolicyRulesResponse;

/**
 * Streams policy rule sets. The default message uses the stored filter, while updates carry a
 * PolicyRuleSet.
 */
class PolicyRulesResponder extends UpdateSender {

  final OwnTasksFilter ruleSet;

  PolicyRulesResponder(RetryTaskVisitor retryTaskVisitor,
                       POLICIES.StreamPolicyRulesResponse request,
                       OwnTasksFilter ruleSet) {
    // retryTaskVisitor is accepted but not stored.
    super(request);
    this.ruleSet = ruleSet;
  }

  public POLICIES.StreamPolicyRulesResponse buildResponse() {
    return POLICIES.StreamPolicyRulesResponse.newBuilder()
        .setPolicyRuleSetVersion(ruleSet.getVersion())
        .addAllPolicyRule(ruleSet.getPolicyRules()).build();
  }

  public POLICIES.StreamPolicyRulesResponse buildResponseFor(
      PolicyRuleSet ruleSet) {
    return POLICIES.StreamPolicyRulesResponse.newBuilder()
        .setPolicyRuleSetVersion(ruleSet.ruleSetVersion)
        .addAllPolicyRule(ruleSet.policyRules).build();
  }

  @Override
  public Message buildMessage(Object updatedEntity) {
    // Every update pushed to this sender has to be a PolicyRuleSet, or the cast throws.
    return buildResponseFor((PolicyRuleSet) updatedEntity);
  }

  @Override
  public Message buildDefaultMessage() {
    return buildResponse();
  }
}
