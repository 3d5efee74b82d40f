/*
 * Builds the policy rule responses for the stream. The default message is taken from the current
 * PolicyRuleSource. Each update arrives as a PolicyRuleSet, and its version and rules are copied
 * into a response.
 */
package com.peldavik.registry.policies;

import com.peldavik.proto.POLICIES;
import com.google.protobuf.Message;
import com.peldavik.registry.policies.PolicyRuleSource;
import com.peldavik.common.streaming.UpdateSender;
import com.peldavik.proto.POLICIES.StreamPolicyRulesResponse;

import lombok.SneakyThrows;

class PolicyRulesResponder extends UpdateSender {

  final PolicyRuleSource ruleSet;

  PolicyRulesResponder(PolicyService retryTaskVisitor,
                       POLICIES.StreamPolicyRulesResponse request,
                       PolicyRuleSource ruleSet) {
    super(request);
    this.ruleSet = ruleSet;
  }

  /**
   * Lombok rethrows any checked exception from the source's getters without a throws clause.
   */
  @SneakyThrows
  public POLICIES.StreamPolicyRulesResponse buildResponse() {
    return POLICIES.StreamPolicyRulesResponse.newBuilder()
        .setPolicyRuleSetVersion(ruleSet.getVersion())
        .addAllPolicyRule(ruleSet.getAllRules()).build();
  }

  public POLICIES.StreamPolicyRulesResponse buildResponseFor(
      PolicyRuleSet ruleSet) {
    return POLICIES.StreamPolicyRulesResponse.newBuilder()
        .setPolicyRuleSetVersion(ruleSet.ruleSetVersion)
        .addAllPolicyRule(ruleSet.policyRules).build();
  }

  /**
   * Updates must be PolicyRuleSet instances. Any other type fails the cast with a
   * ClassCastException.
   */
  @Override
  public Message buildMessage(Object updatedEntity) {
    return buildResponseFor((PolicyRuleSet) updatedEntity);
  }

  @Override
  public Message buildDefaultMessage() {
    return buildResponse();
  }
}
